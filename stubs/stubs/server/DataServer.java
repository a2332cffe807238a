// Stand-in for the cartridge data server (see README).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the cartridge data server behind the app's server URL. It serves device/idchip_info
 * (the chips that match a search) and device/idchip_data (one chip's text) on a loopback port,
 * from the chip files that it keeps as CHIPS/cartridge type/item/lot name/lot version.txt. A
 * request's form fields cartridge_type, item_name, lot_name and lot_version filter the chips, and
 * "ALL" matches any value. The answers are the JSON that NfcServerDataThread parses.
 *
 * Start: java stubs/stubs/server/DataServer.java PORT CHIPS
 */
public class DataServer {
    private static final String[] FIELDS = {"cartridge_type", "item_name", "lot_name", "lot_version"};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Data server on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    public static HttpServer start(int port, Path chips) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, chips));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path chips) throws IOException {
        Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        List<Map<String, String>> found = find(chips, request);
        String json;
        if (path.endsWith("device/idchip_info")) {
            json = "{\"result\":\"true\",\"api_ver\":" + quote(request.get("api_ver"))
                    + ",\"cartridge_type\":" + quote(request.get("cartridge_type")) + ",\"datas\":["
                    + found.stream().map(chip -> "{\"item_name\":" + quote(chip.get("item_name"))
                            + ",\"lot_name\":" + quote(chip.get("lot_name"))
                            + ",\"lot_version\":" + quote(chip.get("lot_version")) + "}").collect(Collectors.joining(","))
                    + "]}";
        } else if (path.endsWith("device/idchip_data")) {
            Map<String, String> chip = found.isEmpty() ? null : found.get(0);
            json = "{\"result\":\"" + (chip != null) + "\",\"api_ver\":" + quote(request.get("api_ver"));
            if (chip != null) {
                for (String field : FIELDS) json += ",\"" + field + "\":" + quote(chip.get(field));
                json += ",\"data\":" + quote(chip.get("data"));
            }
            json += "}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The chips whose cartridge type, item, lot name and lot version match the request.
    private static List<Map<String, String>> find(Path chips, Map<String, String> request) throws IOException {
        List<Map<String, String>> found = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(chips)) {
            files = walk.filter(f -> f.toString().endsWith(".txt") && chips.relativize(f).getNameCount() == 4)
                    .sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            Path name = chips.relativize(file);
            Map<String, String> chip = new HashMap<>();
            for (int i = 0; i < 4; i++) {
                String value = name.getName(i).toString();
                chip.put(FIELDS[i], i == 3 ? value.substring(0, value.length() - 4) : value);
            }
            boolean match = true;
            for (String field : FIELDS) {
                String wanted = request.get(field);
                match &= "ALL".equals(wanted) || chip.get(field).equalsIgnoreCase(wanted);
            }
            if (match) {
                chip.put("data", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                found.add(chip);
            }
        }
        return found;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String quote(String text) {
        if (text == null) return "\"\"";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
