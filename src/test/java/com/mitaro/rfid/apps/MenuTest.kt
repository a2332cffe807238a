package com.mitaro.rfid.apps

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.mitaro.rfid.apps.activity.MainActivity
import com.mitaro.rfid.apps.activity.NfcReadActivity
import com.mitaro.rfid.apps.activity.NfcSettingsActivity
import com.mitaro.rfid.apps.activity.NfcWriteActivity
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MenuTest : AppHost() {

    @Test
    fun startShowsTheMenuAndOpensEachScreen() {
        val menu = launch()
        assertTrue(menu is MainActivity)
        assertEquals(listOf("Read", "Write", "Settings", "Exit"),
            listOf(R.id.btn_main_read, R.id.btn_main_write, R.id.btn_main_settings, R.id.btn_main_exit).map { text(menu, it) })
        for ((button, screen) in listOf(R.id.btn_main_read to NfcReadActivity::class.java,
                R.id.btn_main_write to NfcWriteActivity::class.java, R.id.btn_main_settings to NfcSettingsActivity::class.java)) {
            click(menu, button)
            assertEquals(screen, next(menu).javaClass)
        }
    }

    @Test
    fun exitAsksAndOkEndsTheApp() {
        val menu = launch()
        click(menu, R.id.btn_main_exit)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Exit", dialogText(dialog, R.id.tv_confirm_title))
        assertEquals("Do you want to exit the app?", dialogText(dialog, R.id.tv_confirm_content))
        // A second tap while the dialog shows opens no second one.
        click(menu, R.id.btn_main_exit)
        assertSame(dialog, ShadowDialog.getLatestDialog())
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        assertTrue(menu.isFinishing)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun exitCancelKeepsTheApp() {
        val menu = launch()
        click(menu, R.id.btn_main_exit)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        assertFalse(menu.isFinishing)
        assertFalse(dialog.isShowing)
    }

    private fun dialogText(dialog: android.app.Dialog, id: Int) = dialog.findViewById<android.widget.TextView>(id).text.toString()

    private fun openSettings(): Activity {
        val menu = launch()
        click(menu, R.id.btn_main_settings)
        return next(menu)
    }

    private fun field(screen: Activity, id: Int) = screen.findViewById<EditText>(id)

    @Test
    fun settingsShowVersionUrlAndWaitsAndOkStoresThem() {
        var settings = openSettings()
        assertEquals("Ver 1.0.4", text(settings, R.id.tv_settings_ver))
        assertEquals("http://data.vendor.example/api/", text(settings, R.id.et_server_url))
        assertEquals("5", text(settings, R.id.et_read_wait_time))
        assertEquals("5", text(settings, R.id.et_write_wait_time))
        field(settings, R.id.et_server_url).setText("http://127.0.0.1:8181/api/")
        field(settings, R.id.et_read_wait_time).setText("4")
        field(settings, R.id.et_write_wait_time).setText("9")
        click(settings, R.id.btn_settings_ok)
        assertTrue(settings.isFinishing)
        assertEquals(4, NfcPreferenceManager.GetPrefReadWait(app))
        assertEquals(9, NfcPreferenceManager.GetPrefWriteWait(app))

        settings = openSettings()
        assertEquals("http://127.0.0.1:8181/api/", text(settings, R.id.et_server_url))
        assertEquals("4", text(settings, R.id.et_read_wait_time))
        assertEquals("9", text(settings, R.id.et_write_wait_time))

        // An emptied URL field keeps the stored URL.
        field(settings, R.id.et_server_url).setText("")
        click(settings, R.id.btn_settings_ok)
        assertEquals("http://127.0.0.1:8181/api/", NfcPreferenceManager.GetPrefServerURL(app))
    }

    @Test
    fun waitsOutsideThreeToTenCannotBeEntered() {
        val settings = openSettings()
        val wait = field(settings, R.id.et_read_wait_time)
        wait.text.append("1")
        assertEquals("5", wait.text.toString())
        // The field may be emptied, but neither 1 nor 20 can be typed into it.
        wait.text.clear()
        assertEquals("", wait.text.toString())
        wait.text.append("1")
        assertEquals("", wait.text.toString())
        wait.setText("20")
        assertEquals("", wait.text.toString())
        wait.text.append("7")
        assertEquals("7", wait.text.toString())
    }

    @Test
    fun settingsCancelStoresNothing() {
        val settings = openSettings()
        field(settings, R.id.et_server_url).setText("http://127.0.0.1:9/api/")
        field(settings, R.id.et_read_wait_time).setText("8")
        click(settings, R.id.btn_settings_cancel)
        assertTrue(settings.isFinishing)
        assertEquals("http://data.vendor.example/api/", NfcPreferenceManager.GetPrefServerURL(app))
        assertEquals(5, NfcPreferenceManager.GetPrefReadWait(app))
    }
}
