package com.mitaro.rfid.apps

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.mitaro.rfid.apps.activity.NfcReadActivity
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.nfc.St25dv16Tag

class ReadTest : AppHost() {

    private fun openRead(): Activity {
        NfcPreferenceManager.SetPrefReadWait(app, 3)
        val menu = launch()
        click(menu, R.id.btn_main_read)
        return next(menu)
    }

    private val labels = listOf(R.id.tv_read_uid, R.id.tv_read_manufacturer, R.id.tv_read_product, R.id.tv_read_protocol)

    @Test
    fun presentedTagShowsItsInformationUntilTakenAway() {
        val read = openRead()
        val tag = St25dv16Tag()
        present(read, tag)
        assertEquals(listOf("E0 02 50 01 23 45 67 89 ", "STMicroelectronics", "ST25DV16", "ISO 15693"), labels.map { text(read, it) })
        assertEquals("Success tag information", text(read, R.id.tv_read_status))
        assertTrue(app.isBasedOnTwoBytesAddress)

        tag.takeAway()
        waitFor("the poll to miss the tag") { text(read, R.id.tv_read_status) == "Not detect tag" }
        assertEquals(listOf("Ready", "Ready", "Ready", "Ready"), labels.map { text(read, it) })
    }

    @Test
    fun pollingAsksTheTagOffTheMainThread() {
        val read = openRead()
        assertEquals(0, mainThreadPolls(read))
        assertEquals("Success tag information", text(read, R.id.tv_read_status))
    }

    @Test
    fun aShortAnswerIsAReadErrorAndTheRunGoesOn() {
        val read = openRead()
        // Each Read Multiple Blocks frame gets one block back instead of 32.
        present(read, tagThat { if (it[1].toInt() == 0x23) byteArrayOf(0, 1, 2, 3, 4) else null })
        click(read, R.id.btn_read_start)
        waitFor("the read error") { ShadowToast.getTextOfLatestToast() == "Error read" }
        assertEquals(1, nfcThreads().size)
    }

    @Test
    fun startReadsAllBlocksAndStopEndsTheRun() {
        val read = openRead()
        val tag = St25dv16Tag()
        ichromaImage().copyInto(tag.memory)
        present(read, tag)
        click(read, R.id.btn_read_start)
        assertFalse(read.findViewById<android.view.View>(R.id.btn_read_start).isEnabled)
        waitFor("the chip data") { text(read, R.id.tv_read_info_lot_name) == "CRPAB01" }
        val dump = text(read, R.id.tv_nfc_data)
        assertEquals(410, dump.lines().count { it.startsWith("IDW 0x") })
        assertTrue(dump.startsWith("IDW 0x000:  03 0A 11 18 1F\r\n"))
        assertArrayEquals(tag.memory, bytesOf(dump))
        assertEquals("ichroma", text(read, R.id.tv_read_info_type))
        assertEquals("CRP", text(read, R.id.tv_read_info_item_name))

        click(read, R.id.btn_read_stop)
        assertTrue(read.findViewById<android.view.View>(R.id.btn_read_start).isEnabled)
        waitFor("the read thread to end") { nfcThreads().isEmpty() }
    }

    @Test
    fun copyAndShareTheDump() {
        val read = openRead() as NfcReadActivity
        read.SetNfcData("01 02 03")
        val dump = text(read, R.id.tv_nfc_data)
        click(read, R.id.btn_read_copy)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(dump, clipboard.primaryClip!!.getItemAt(0).text.toString())

        click(read, R.id.btn_read_share)
        val chooser = shadowOf(read).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(dump, send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }
}
