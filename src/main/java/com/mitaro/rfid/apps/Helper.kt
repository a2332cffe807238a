package com.mitaro.rfid.apps

/**
 * Hex and block helpers for the ISO 15693 frames and the chip dump.
 */
object Helper {

    // One byte as two upper-case hex digits and a space, e.g. 0x3F gives "3F ".
    fun ConvertHexByteToString(data: Byte): String {
        return String.format("%02X ", data)
    }

    fun ConvertHexByteArrayToString(data: ByteArray): String {
        val sb = StringBuilder()
        for (b in data) {
            sb.append(ConvertHexByteToString(b))
        }
        return sb.toString()
    }

    // Two bytes, high byte first: 512 gives 02 00.
    fun ConvertIntTo2bytesHexaFormat(value: Int): ByteArray {
        return byteArrayOf((value shr 8).toByte(), value.toByte())
    }

    fun Convert2bytesHexaFormatToInt(data: ByteArray): Int {
        return ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
    }

    /**
     * Splits a read answer into one string of four hex bytes per block. The first byte of the
     * answer is the flag, so block n starts at 1 + 4 * n.
     */
    fun buildArrayValueBlocks(answer: ByteArray, nBlocks: Int): Array<String> {
        return Array(nBlocks) { block ->
            ConvertHexByteArrayToString(answer.copyOfRange(1 + block * 4, 5 + block * 4))
        }
    }
}
