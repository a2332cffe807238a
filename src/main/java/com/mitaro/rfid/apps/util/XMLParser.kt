package com.mitaro.rfid.apps.util

import android.util.Log
import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Asks the data server and parses its answer.
 */
class XMLParser {
    private val TAG = "NFC_XMLParser"

    /**
     * Posts the search fields, form-encoded under SettingData's KEY_ names with api_ver, and
     * returns the answer's body, or null when the request fails.
     */
    fun getXmlFromUrl(url: String, cartridge_type: String?, item_name: String?, lot_name: String?, lot_version: String?): String? {
        val fields = linkedMapOf(
            SettingData.KEY_API_VER to SettingData.API_VER,
            SettingData.KEY_CARTRIDGE_TYPE to cartridge_type,
            SettingData.KEY_ITEM_NAME to item_name,
            SettingData.KEY_LOT_NAME to lot_name,
            SettingData.KEY_LOT_VER to lot_version
        )
        val body = fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            Log.d(TAG, "getXmlFromUrl $url : $e")
            return null
        }
    }

    // The DOM of an XML text, or null when the text is not XML.
    fun getDomElement(xml: String?): Document? {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        } catch (e: Exception) {
            Log.d(TAG, "getDomElement : $e")
            return null
        }
    }
}
