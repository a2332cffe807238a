package com.mitaro.rfid.apps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.mitaro.rfid.apps.activity.NfcSearchActivity
import com.mitaro.rfid.apps.activity.NfcServerListActivity
import com.mitaro.rfid.apps.activity.NfcWriteActivity
import com.mitaro.rfid.apps.info.ServerItemInfo
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import com.mitaro.rfid.apps.thread.NfcServerDataThread
import com.mitaro.rfid.apps.util.ImageLoader
import com.mitaro.rfid.apps.util.SettingData
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.DataServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Paths

class ServerTest : AppHost() {
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    // The stand-in serves stubs/chips: CRP lots CRPAB01 (1.0) and CRPAB02 (1.1), PSA lot PSAAC01.
    private fun startServer() {
        server = DataServer.start(0, Paths.get("stubs/chips"))
        useServerAt(server!!.address.port)
    }

    private fun openWrite(): Activity {
        val menu = launch()
        click(menu, R.id.btn_main_write)
        return next(menu)
    }

    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    private fun rowTexts(row: View) = listOf(R.id.tv_list_item_name, R.id.tv_list_lot_name, R.id.tv_list_lot_version,
        R.id.tv_list_cartridge_type).map { row.findViewById<TextView>(it).text.toString() }

    private fun iconOf(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun serverOpensTheSearchOnlyWithANetwork() {
        val write = openWrite()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(false)
        click(write, R.id.btn_write_server)
        assertEquals("Please try connecting to the network.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(write).nextStartedActivity)

        shadowOf(connectivity).setDefaultNetworkActive(true)
        click(write, R.id.btn_write_server)
        assertTrue(next(write) is NfcSearchActivity)
    }

    @Test
    fun searchShowsTheStoredChoicesAndOkSavesThemAndOpensTheList() {
        NfcPreferenceManager.SetCartridgeType(app, 1)
        NfcPreferenceManager.SetItemName(app, 1)
        NfcPreferenceManager.SetCheckLotName(app, 1)
        NfcPreferenceManager.SetServerLotName(app, "PSAAC01")
        NfcPreferenceManager.SetServerLotVersion(app, "2.0")
        val write = openWrite()
        click(write, R.id.btn_write_server)
        val search = next(write)
        val types = search.findViewById<RadioGroup>(R.id.rg_cartridge_type)
        val spinner = search.findViewById<Spinner>(R.id.spinner_items)
        assertTrue((types.getChildAt(1) as RadioButton).isChecked)
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals(R.drawable.item_psa, iconOf(spinner.adapter.getView(1, null, spinner), R.id.imageView))
        assertEquals("PSA", spinner.adapter.getView(1, null, spinner).findViewById<TextView>(R.id.textView).text)
        assertFalse(search.findViewById<EditText>(R.id.et_lot_name).isEnabled)
        assertEquals("PSAAC01", text(search, R.id.et_lot_name))
        assertTrue(search.findViewById<EditText>(R.id.et_lot_version).isEnabled)
        assertEquals("2.0", text(search, R.id.et_lot_version))

        // ichroma, CRP, lot name and version ALL
        click(search, R.id.rb_ichroma_cartridge)
        spinner.setSelection(3)
        click(search, R.id.cb_lot_version)
        assertTrue(search.findViewById<CheckBox>(R.id.cb_lot_version).isChecked)
        assertFalse(search.findViewById<EditText>(R.id.et_lot_version).isEnabled)
        click(search, R.id.btn_settings_ok)

        assertEquals(listOf(0, 3, 1, 1), listOf(NfcPreferenceManager.GetCartridgeType(app), NfcPreferenceManager.GetItemName(app),
            NfcPreferenceManager.GetCheckLotName(app), NfcPreferenceManager.GetCheckLotVersion(app)))
        val list = shadowOf(search).nextStartedActivity
        assertEquals(NfcServerListActivity::class.java.name, list.component!!.className)
        val request = list.getSerializableExtra("ObjectData") as ServerItemInfo
        assertEquals(listOf("ichroma", "CRP", "ALL", "ALL"), listOf(request.str_cartridge_type, request.str_item_name, request.str_lot_name, request.str_lot_ver))
        // Back from the list, the search screen is still there with its choices.
        assertFalse(search.isFinishing)
        assertEquals(3, spinner.selectedItemPosition)
    }

    @Test
    fun listShowsTheMatchingChipsAndARowOpensTheWriteScreen() {
        startServer()
        NfcPreferenceManager.SetItemName(app, 3)
        NfcPreferenceManager.SetCheckLotName(app, 1)
        NfcPreferenceManager.SetCheckLotVersion(app, 1)
        val write = openWrite()
        click(write, R.id.btn_write_server)
        val search = next(write)
        click(search, R.id.btn_settings_ok)
        val screen = next(search)
        val list = screen.findViewById<ListView>(R.id.list)
        waitFor("the server's list") { list.adapter != null }
        assertEquals(2, list.adapter.count)
        assertEquals(listOf("CRP", "CRPAB01", "1.0", "ichroma"), rowTexts(row(list, 0)))
        assertEquals(listOf("CRP", "CRPAB02", "1.1", "ichroma"), rowTexts(row(list, 1)))
        assertEquals(R.drawable.item_crp, iconOf(row(list, 1), R.id.iv_list_item_icon))

        list.performItemClick(row(list, 1), 1, 1)
        waitFor("the chip's data") { shadowOf(screen).peekNextStartedActivity() != null }
        val chip = next(screen)
        assertTrue(chip is NfcWriteActivity)
        assertEquals(listOf("ichroma", "CRP", "CRPAB02"),
            listOf(R.id.tv_write_info_type, R.id.tv_write_info_item_name, R.id.tv_write_info_lot_name).map { text(chip, it) })
        val image = bytesOf(text(chip, R.id.ev_write_nfc_data))
        assertArrayEquals("CRPAB02".toByteArray() + 0xFF.toByte(), image.copyOfRange(0xD8, 0xD8 + 8))
        assertArrayEquals(byteArrayOf(1, 0, 8, 0, 0), image.copyOfRange(0x701, 0x706))
    }

    @Test
    fun everyItemsRowIconIsItsSearchIcon() {
        val loader = ImageLoader(app)
        val icon = ImageView(app)
        for (i in 1 until SettingData.m_str_search_items.size) {
            loader.SetItemDisplayImage(SettingData.m_str_search_items[i], icon)
            assertEquals(SettingData.m_str_search_items[i], SettingData.m_n_search_item_icons[i], shadowOf(icon.drawable).createdFromResId)
        }
    }

    // The list screen as the search starts it, for a search of lot lotName of any CRP chip.
    private fun openList(lotName: String): Activity {
        val request = ServerItemInfo()
        request.str_cartridge_type = "ichroma"
        request.str_item_name = "CRP"
        request.str_lot_name = lotName
        request.str_lot_ver = "ALL"
        return start(Intent(app, NfcServerListActivity::class.java).putExtra("ObjectData", request))
    }

    @Test
    fun noMatchShowsTheEmptyRowAndNoServerShowsEmptyData() {
        startServer()
        val list = listedBy(openList("NOPE"))
        assertEquals(1, list.adapter.count)
        assertEquals(listOf("None", "", "", "Empty data"), rowTexts(row(list, 0)))

        useServerAt(ServerSocket(0).use { it.localPort })
        assertEquals(0, listedBy(openList("ALL")).adapter.count)
        assertEquals("Server data is empty.", ShadowToast.getTextOfLatestToast())
    }

    // The screen's list, once the server's answer has filled it.
    private fun listedBy(screen: Activity): ListView {
        val list = screen.findViewById<ListView>(R.id.list)
        waitFor("the server's list") { list.adapter != null }
        return list
    }

    private fun serverThreads() = Thread.getAllStackTraces().keys.filter { it is NfcServerDataThread && it.isAlive }

    private fun useServerAt(port: Int) = NfcPreferenceManager.SetPrefServerURL(app, "http://127.0.0.1:$port/api/")

    @Test
    fun aReplyThatIsNotJsonGivesOneEmptyList() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server!!.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("<html></html>".toByteArray()) }
        }
        server!!.start()
        useServerAt(server!!.address.port)
        openList("ALL")
        waitFor("the reply") { serverThreads().isEmpty() }
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun aRowTapWithTheServerGoneStillEndsTheWait() {
        startServer()
        val screen = openList("ALL")
        val list = listedBy(screen)
        server!!.stop(0)
        list.performItemClick(row(list, 0), 0, 0)
        waitFor("the row's reply") { shadowOf(screen).peekNextStartedActivity() != null }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun closingTheListWhileItWaitsDropsTheDialogAndTheLateReply() {
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        useServerAt(silent.localPort)
        val screen = openList("ALL")
        waitFor("the progress dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        close(screen)
        assertFalse(dialog.isShowing)
        silent.close()
        waitFor("the request to end") { serverThreads().isEmpty() }
        idle()
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
