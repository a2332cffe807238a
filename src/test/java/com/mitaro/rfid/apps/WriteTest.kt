/*
 * Tests of the write screen, run under Robolectric through the helpers inherited from AppHost.
 * Chip text reaches the screen by clipboard paste or through the file browser activity and a
 * document picker. The tests then check the parsed 2048-byte image and the three labels, write
 * that image to a simulated ST25DV16 tag, and read it back on the read screen. They also check
 * that bad text and failed write passes are refused or reported. Every test starts with openWrite,
 * which also stores the main menu in menu so a later test step can go on to the read screen.
 */
package com.mitaro.rfid.apps

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.mitaro.rfid.apps.dialog.CustomProgressDialog
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.nfc.St25dv16Tag
import java.io.ByteArrayInputStream

class WriteTest : AppHost() {
    /**
     * Lines end in CRLF; idname and idlotname fill the name fields, and the IDW lines write bytes
     * at 0x000, 0x0D8 (the ASCII of CRPAB01 then 0xFF) and 0x701.
     */
    private val chipText = "# CRP chip\r\nidname CRP\r\nidlotname CRP AB01\r\nIDW 0x000:  00\r\n" +
        "IDW 0x0D8:  43 52 50 41 42 30 31 FF\r\nIDW 0x701:  01 00 08 00 00\r\n"

    // What chipText parses into: 0xFF where no line writes.
    private val chipImage = ByteArray(2048) { 0xFF.toByte() }.also {
        // Byte 0 comes from the IDW 0x000 line; the name takes bytes 1 to 15 and the lot name
        // bytes 16 to 35, each padded with spaces to the field's width.
        it[0] = 0
        "CRP".padEnd(15).toByteArray().copyInto(it, 1)
        "CRPAB01".padEnd(20).toByteArray().copyInto(it, 16)
        ("CRPAB01".toByteArray() + 0xFF.toByte()).copyInto(it, 0xD8)
        byteArrayOf(1, 0, 8, 0, 0).copyInto(it, 0x701)
    }

    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private lateinit var menu: Activity

    private fun openWrite(): Activity {
        // A wait of 3 gives the "Wait 3 sec" status texts that the write tests wait for.
        NfcPreferenceManager.SetPrefWriteWait(app, 3)
        NfcPreferenceManager.SetPrefReadWait(app, 3)
        // The menu is kept so startWritesTheImageThatTheReadScreenReadsBack can open the read
        // screen from it after writing.
        menu = launch()
        click(menu, R.id.btn_main_write)
        return next(menu)
    }

    // Paste with the cartridge-type dialog's OK.
    private fun paste(write: Activity, text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("chip", text))
        click(write, R.id.btn_idchip_txt_paste)
        // Pasting opens a dialog first, and nothing is parsed until its OK is clicked.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bt_ok).performClick()
        idle()
    }

    private fun assertChipShown(write: Activity) {
        val dump = text(write, R.id.ev_write_nfc_data)
        // The dump must have exactly 410 IDW lines and, parsed back with bytesOf, equal chipImage
        // byte for byte.
        assertEquals(410, dump.lines().count { it.startsWith("IDW 0x") })
        assertArrayEquals(chipImage, bytesOf(dump))
        // "ichroma" is the label for cartridge type 0, the type that chooseFile selects.
        assertEquals(listOf("ichroma", "CRP", "CRPAB01"),
            listOf(R.id.tv_write_info_type, R.id.tv_write_info_item_name, R.id.tv_write_info_lot_name).map { text(write, it) })
    }

    // File, then a document picked through "Select file", then OK.
    private fun chooseFile(write: Activity, text: String) {
        click(write, R.id.btn_write_file)
        val request = shadowOf(write).nextStartedActivityForResult
        // The write screen asks the browser for a result with request code 2000.
        assertEquals(2000, request.requestCode)
        val browser = start(request.intent)
        // It opens with the stored cartridge type; the chips here are ichroma.
        val types = browser.findViewById<RadioGroup>(R.id.rg_cartridge_file_type)
        // fileChosenInTheBrowserIsParsedIntoTheImage stores type 1 first, so this checks that the
        // second radio starts checked before child 0 switches the type to ichroma.
        assertTrue((types.getChildAt(NfcPreferenceManager.GetCartridgeType(app)) as RadioButton).isChecked)
        types.getChildAt(0).performClick()
        click(browser, R.id.bt_select_idchip_file)
        val pick = shadowOf(browser).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertEquals("text/plain", pick.intent.type)
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/CRPAB01.txt")
        // The picked document's content is served from memory, so the browser reads this text when
        // it opens the uri.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The browser shows only the document's last path segment.
        assertEquals("CRPAB01.txt", text(browser, R.id.tv_idchihp_filePath))
        click(browser, R.id.btnFileOK)
        assertTrue(browser.isFinishing)
        // Robolectric does not pass the browser's result back by itself, so its result code and
        // intent are fed into the write screen here.
        shadowOf(write).receiveResult(request.intent, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
        idle()
    }

    @Test
    fun fileChosenInTheBrowserIsParsedIntoTheImage() {
        NfcPreferenceManager.SetCartridgeType(app, 1)
        val write = openWrite()
        chooseFile(write, chipText)
        // Choosing the first radio in the browser also stores cartridge type 0.
        assertEquals(0, NfcPreferenceManager.GetCartridgeType(app))
        assertChipShown(write)
    }

    @Test
    fun fileBrowserCancelReturnsNothing() {
        val write = openWrite()
        click(write, R.id.btn_write_file)
        val browser = next(write)
        click(browser, R.id.btnFileCancel)
        assertTrue(browser.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).resultCode)
        assertNull(shadowOf(browser).resultIntent)
    }

    @Test
    fun clipboardPasteCopyShareAndClear() {
        val write = openWrite()
        paste(write, chipText)
        assertChipShown(write)
        val shown = text(write, R.id.ev_write_nfc_data)

        // Something else is put on the clipboard first, so the check below proves that the copy
        // button replaced it.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "other"))
        click(write, R.id.btn_idchip_txt_copy)
        assertEquals(shown, clipboard.primaryClip!!.getItemAt(0).text.toString())

        click(write, R.id.btn_write_share)
        // Share starts a chooser, and the ACTION_SEND intent with the dump travels inside it as
        // EXTRA_INTENT.
        val send = shadowOf(write).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT))

        click(write, R.id.btn_idchip_txt_clear)
        assertEquals("", text(write, R.id.ev_write_nfc_data))
        assertEquals("-", text(write, R.id.tv_write_info_type))
    }

    @Test
    fun aBadChipTextIsRefused() {
        val write = openWrite()
        // The address ZZ1 is not hexadecimal, so the whole text is refused with a toast and the
        // dump keeps its placeholder text.
        chooseFile(write, "IDW 0x0D8:  43 52\r\nIDW 0xZZ1:  01 02\r\n")
        assertEquals("Please check IDCHIP text file.", ShadowToast.getTextOfLatestToast())
        assertEquals("RFID Write data", text(write, R.id.ev_write_nfc_data))
        assertNoLabels(write)

        // A name of 16 characters, one more than its field holds
        chooseFile(write, "IDW 0x000:  00\r\nidname ABCDEFGHIJKLMNOP\r\n")
        // An over-long name is refused like a bad address, leaving the placeholder and no labels.
        assertEquals("RFID Write data", text(write, R.id.ev_write_nfc_data))
        assertNoLabels(write)

        // Text that arrives by paste is refused the same way as text from a file.
        paste(write, "IDW 0xZZ1:  01 02\r\n")
        assertNoLabels(write)
    }

    private fun assertNoLabels(write: Activity) = assertEquals(listOf("-", "-", "-"),
        listOf(R.id.tv_write_info_type, R.id.tv_write_info_item_name, R.id.tv_write_info_lot_name).map { text(write, it) })

    @Test
    fun startWritesTheImageThatTheReadScreenReadsBack() {
        val write = openWrite()
        paste(write, chipText)
        val tag = St25dv16Tag()
        present(write, tag)
        // The product name comes from polling the presented tag, before any write starts.
        assertEquals("ST25DV16", text(write, R.id.tv_write_product))
        click(write, R.id.btn_write_start)
        // The wait ends on the success status, which uses the wait of 3 set in openWrite.
        waitFor("the write") { text(write, R.id.tv_write_status) == "Success Writing ,,, Wait 3 sec" }
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress is CustomProgressDialog)
        // The progress text counts blocks as four digits out of 2048.
        assertTrue(progress.findViewById<TextView>(R.id.tv_write_block).text.matches(Regex("Writing block \\d{4}/2048")))
        // The tag's 512 four-byte blocks must hold the whole image.
        assertArrayEquals(chipImage, tag.memory)
        click(write, R.id.btn_write_stop)
        // The write thread has to end before the read screen polls the same tag.
        waitFor("the write thread to end") { nfcThreads().isEmpty() }

        click(menu, R.id.btn_main_read)
        val read = next(menu)
        present(read, tag)
        click(read, R.id.btn_read_start)
        waitFor("the chip data") { text(read, R.id.tv_read_info_lot_name) == "CRPAB01" }
        assertArrayEquals(chipImage, bytesOf(text(read, R.id.tv_nfc_data)))
    }

    @Test
    fun pollingAsksTheTagOffTheMainThread() {
        val write = openWrite()
        // No tag polling may run on the main thread.
        assertEquals(0, mainThreadPolls(write))
        assertEquals("ST25DV16", text(write, R.id.tv_write_product))
    }

    // A failed pass starts the next one at once, so its status shows only for a moment.
    private fun statusesOf(write: Activity): List<String> {
        val statuses = ArrayList<String>()
        write.findViewById<TextView>(R.id.tv_write_status).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { statuses += s.toString() }
        })
        return statuses
    }

    @Test
    fun aWriteAnswerWithAnUnknownFlagFailsThePass() {
        val write = openWrite()
        paste(write, chipText)
        // The second request byte is the command: every Write Single Block (0x21) gets the lone
        // byte 0x80 as its answer, which has a flag set but not the error flag 0x01.
        present(write, tagThat { if (it[1].toInt() == 0x21) byteArrayOf(0x80.toByte()) else null })
        val statuses = statusesOf(write)
        click(write, R.id.btn_write_start)
        waitFor("the failed pass") { "Fail Writing ... Wait 3 sec" in statuses }
    }

    @Test
    fun cancelInTheProgressDialogFailsThePass() {
        val write = openWrite()
        paste(write, chipText)
        present(write, St25dv16Tag())
        val statuses = statusesOf(write)
        click(write, R.id.btn_write_start)
        waitFor("the progress dialog") { ShadowDialog.getLatestDialog() is CustomProgressDialog }
        // Cancelling while blocks are being written must end the pass with the fail status.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bt_progress_cancel).performClick()
        waitFor("the failed pass") { "Fail Writing ... Wait 3 sec" in statuses }
    }
}
