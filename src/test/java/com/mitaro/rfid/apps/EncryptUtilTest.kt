package com.mitaro.rfid.apps

import com.mitaro.rfid.apps.util.EncryptUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptUtilTest {

    @Test
    fun encryptGivesOneLineOfBase64ThatDecryptTurnsBack() {
        val text = "ichroma CRP lot CRPAB01 — 검사 카트리지 ".repeat(8)
        val encrypted = EncryptUtil.encrypt(text)!!
        assertFalse(encrypted.contains('\n') || encrypted.contains('\r'))
        assertNotEquals(text, encrypted)
        assertEquals(text, EncryptUtil.decrypt(encrypted))
    }

    @Test
    fun emptyAndForeignTextsGiveEmptyText() {
        assertEquals("", EncryptUtil.encrypt(null))
        assertEquals("", EncryptUtil.encrypt(""))
        assertEquals("", EncryptUtil.decrypt("not encrypted"))
        assertEquals("", EncryptUtil.decrypt("QUJDREVGR0g="))
    }
}
