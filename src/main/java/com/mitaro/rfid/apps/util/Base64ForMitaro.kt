package com.mitaro.rfid.apps.util

import android.util.Base64

/**
 * The Base64 that EncryptUtil uses, handed on to Android's.
 */
object Base64ForMitaro {
    const val NO_WRAP = Base64.NO_WRAP

    fun encode(input: ByteArray, flags: Int): ByteArray? {
        return Base64.encode(input, flags)
    }

    fun decode(str: String, flags: Int): ByteArray {
        return Base64.decode(str, flags)
    }
}
