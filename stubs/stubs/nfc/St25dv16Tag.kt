// Stand-in for the NFC tag: an ST25DV16 behind the framework's tag service (see README).
package stubs.nfc

import android.nfc.ErrorCodes
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle

/**
 * Stand-in for an ST25DV16 NFC-V tag (ISO 15693, 512 blocks of 4 bytes) as the framework's tag
 * service sees it: an INfcTag behind an android.nfc.Tag, the way NFC dispatch hands a tag to an
 * activity. It answers Get System Info (0x2B), Read Single Block (0x20), Read Multiple Blocks
 * (0x23) and Write Single Block (0x21) from its memory and keeps what is written. Block numbers
 * take two bytes, low byte first, when the request has the protocol extension flag (0x08). Once
 * taken away it answers as a lost tag.
 */
open class St25dv16Tag(serial: Long = 0x0123456789L) : INfcTag.Stub() {
    // The UID, most significant byte first: E0 (ISO 15693), 02 (STMicroelectronics), 50 (ST25DV16).
    val uid: ByteArray = byteArrayOf(0xE0.toByte(), 0x02, 0x50) + ByteArray(5) { (serial shr (32 - 8 * it)).toByte() }
    val memory = ByteArray(BLOCKS * 4)

    @Volatile
    var present = true

    // The tag as an ACTION_TAG_DISCOVERED intent carries it in EXTRA_TAG.
    fun tag(): Tag {
        val extras = Bundle()
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, 0)
        extras.putByte(NfcV.EXTRA_DSFID, 0)
        return Tag(uid.reversedArray(), intArrayOf(TagTechnology.NFC_V), arrayOf(extras), 1, 1L, this)
    }

    fun takeAway() {
        present = false
    }

    @Synchronized
    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (!present) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(data))
    }

    private fun answer(request: ByteArray): ByteArray {
        val twoBytes = request[0].toInt() and 0x08 != 0
        val addressSize = if (twoBytes) 2 else 1
        val block = if (request.size < 2 + addressSize) -1
            else if (twoBytes) (request[2].toInt() and 0xFF) or ((request[3].toInt() and 0xFF) shl 8)
            else request[2].toInt() and 0xFF
        val next = 2 + addressSize
        return when (request[1].toInt()) {
            0x2B -> systemInfo(twoBytes)
            0x20 -> read(block, 1)
            0x23 -> if (request.size > next) read(block, (request[next].toInt() and 0xFF) + 1) else ERROR_FORMAT
            0x21 -> if (request.size >= next + 4 && block in 0 until BLOCKS) {
                System.arraycopy(request, next, memory, block * 4, 4)
                byteArrayOf(0x00)
            } else ERROR_BLOCK
            else -> ERROR_NOT_SUPPORTED
        }
    }

    // Flags, info flags (DSFID, AFI, memory size and IC reference follow), UID low byte first,
    // DSFID, AFI, number of blocks less one (two bytes, low first, with the extension flag), block
    // size less one and the IC reference.
    private fun systemInfo(twoBytes: Boolean): ByteArray {
        val blocks = if (twoBytes) byteArrayOf((BLOCKS - 1).toByte(), ((BLOCKS - 1) shr 8).toByte()) else byteArrayOf(0xFF.toByte())
        return byteArrayOf(0x00, 0x0F) + uid.reversedArray() + byteArrayOf(0x00, 0x00) + blocks + byteArrayOf(0x03, IC_REFERENCE)
    }

    private fun read(block: Int, count: Int): ByteArray {
        if (block < 0 || block + count > BLOCKS) return ERROR_BLOCK
        return byteArrayOf(0x00) + memory.copyOfRange(block * 4, (block + count) * 4)
    }

    override fun connect(handle: Int, technology: Int): Int = if (present) ErrorCodes.SUCCESS else ErrorCodes.ERROR_CONNECT
    override fun reconnect(handle: Int): Int = connect(handle, TagTechnology.NFC_V)
    override fun getTechList(handle: Int): IntArray = intArrayOf(TagTechnology.NFC_V)
    override fun isNdef(handle: Int): Boolean = false
    override fun isPresent(handle: Int): Boolean = present
    override fun ndefRead(handle: Int): NdefMessage? = null
    override fun ndefWrite(handle: Int, msg: NdefMessage?): Int = ErrorCodes.ERROR_NOT_SUPPORTED
    override fun ndefMakeReadOnly(handle: Int): Int = ErrorCodes.ERROR_NOT_SUPPORTED
    override fun ndefIsWritable(handle: Int): Boolean = false
    override fun formatNdef(handle: Int, key: ByteArray?): Int = ErrorCodes.ERROR_NOT_SUPPORTED
    override fun rediscover(handle: Int): Tag? = if (present) tag() else null
    override fun setTimeout(technology: Int, timeout: Int): Int = ErrorCodes.SUCCESS
    override fun getTimeout(technology: Int): Int = 1000
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int): Boolean = false
    override fun getMaxTransceiveLength(technology: Int): Int = 253
    override fun getExtendedLengthApdusSupported(): Boolean = false
    override fun isTagUpToDate(cookie: Long): Boolean = true

    companion object {
        const val BLOCKS = 512
        const val IC_REFERENCE: Byte = 0x26
        // ISO 15693 error answers: the error flag, then the error code.
        private val ERROR_NOT_SUPPORTED = byteArrayOf(0x01, 0x01)
        private val ERROR_FORMAT = byteArrayOf(0x01, 0x02)
        private val ERROR_BLOCK = byteArrayOf(0x01, 0x10)
    }
}
