package com.mitaro.rfid.apps.run

import android.nfc.Tag
import android.nfc.tech.NfcV
import android.util.Log
import com.mitaro.rfid.apps.DataDevice
import com.mitaro.rfid.apps.Helper

/**
 * ISO 15693 commands sent through NfcV. Every answer starts with the tag's flag byte: 0 for
 * success, 1 when the tag reports an error. Block addresses go out low byte first, in two bytes
 * with the protocol extension flag (0x08) when the tag is based on two-byte addresses.
 */
object NFCCommand {
    private val TAG = "NFC_NFCCommand"

    // Blocks asked for in one Read Multiple Blocks frame by SendReadMultipleBlockCommandCustom2.
    private const val READ_MULTIPLE_CHUNK = 32

    /**
     * Get System Info (0x2B), first with the protocol extension flag. The form the tag answers
     * decides dataDevice.isBasedOnTwoBytesAddress. With no tag or no answer the result is the one
     * byte 0xAA.
     */
    fun SendGetSystemInfoCommandCustom(myTag: Tag?, dataDevice: DataDevice): ByteArray? {
        for (twoBytes in booleanArrayOf(true, false)) {
            try {
                val answer = transceive(myTag, byteArrayOf(if (twoBytes) 0x0A else 0x02, 0x2B))
                if (answer.isNotEmpty() && answer[0].toInt() == 0) {
                    dataDevice.isBasedOnTwoBytesAddress = twoBytes
                    return answer
                }
            } catch (e: Exception) {
                Log.d(TAG, "SendGetSystemInfoCommandCustom : " + e)
            }
        }
        return byteArrayOf(0xAA.toByte())
    }

    /**
     * Read Multiple Blocks (0x23) of nbOfBlocks blocks (1 to 256, where 0 stands for 256) in one
     * frame.
     */
    fun SendReadMultipleBlockCommandCustom(myTag: Tag?, startAddress: ByteArray, nbOfBlocks: Byte, dataDevice: DataDevice): ByteArray? {
        val count = ((nbOfBlocks.toInt() - 1) and 0xFF).toByte()
        return sendOrFlagError(myTag, blockFrame(0x23, startAddress, dataDevice) + count)
    }

    /**
     * Reads a two-byte count of blocks with Read Multiple Blocks frames of up to 32 blocks. The
     * answer is one flag byte and the data of all blocks, or the first answer that is not a
     * success.
     */
    fun SendReadMultipleBlockCommandCustom2(myTag: Tag?, startAddress: ByteArray, nbOfBlocks: ByteArray, dataDevice: DataDevice): ByteArray? {
        val start = Helper.Convert2bytesHexaFormatToInt(startAddress)
        val total = Helper.Convert2bytesHexaFormatToInt(nbOfBlocks)
        var result = byteArrayOf(0x00)
        var block = 0
        while (block < total) {
            val count = minOf(READ_MULTIPLE_CHUNK, total - block)
            val answer = SendReadMultipleBlockCommandCustom(myTag,
                Helper.ConvertIntTo2bytesHexaFormat(start + block), count.toByte(), dataDevice)!!
            if (answer[0].toInt() != 0) {
                return answer
            }
            result += answer.copyOfRange(1, answer.size)
            block += count
        }
        return result
    }

    /**
     * Reads a two-byte count of blocks with one Read Single Block (0x20) frame each, for tags
     * without Read Multiple Blocks.
     */
    fun Send_several_ReadSingleBlockCommands_NbBlocks(myTag: Tag?, startAddress: ByteArray, nbOfBlocks: ByteArray, dataDevice: DataDevice): ByteArray? {
        val start = Helper.Convert2bytesHexaFormatToInt(startAddress)
        var result = byteArrayOf(0x00)
        for (block in 0 until Helper.Convert2bytesHexaFormatToInt(nbOfBlocks)) {
            val answer = sendOrFlagError(myTag,
                blockFrame(0x20, Helper.ConvertIntTo2bytesHexaFormat(start + block), dataDevice))
            if (answer[0].toInt() != 0) {
                return answer
            }
            result += answer.copyOfRange(1, answer.size)
        }
        return result
    }

    // Flags, command and the block address, low byte first.
    private fun blockFrame(command: Int, address: ByteArray, dataDevice: DataDevice): ByteArray {
        return if (dataDevice.isBasedOnTwoBytesAddress)
            byteArrayOf(0x0A, command.toByte(), address[1], address[0])
        else
            byteArrayOf(0x02, command.toByte(), address[1])
    }

    // A frame that gets no answer comes back as the error flag, so that callers retry it.
    private fun sendOrFlagError(myTag: Tag?, frame: ByteArray): ByteArray {
        try {
            return transceive(myTag, frame)
        } catch (e: Exception) {
            Log.d(TAG, "transceive " + Helper.ConvertHexByteArrayToString(frame) + ": " + e)
            return byteArrayOf(0x01)
        }
    }

    // Sends one frame on a fresh connection, which is closed again once the frame is answered or
    // fails.
    fun transceive(myTag: Tag?, frame: ByteArray): ByteArray {
        val v = NfcV.get(myTag)
        // Closes a connection left open by an earlier command before connecting again.
        v.close()
        v.connect()
        try {
            return v.transceive(frame)
        } finally {
            v.close()
        }
    }
}
