/*
 * Encrypts and decrypts strings with Triple DES (ECB, PKCS5 padding) under one fixed built-in key,
 * carrying ciphertext as Base64 text so encrypt output can be passed back to decrypt; each call
 * rebuilds the key and cipher.
 */
package com.mitaro.rfid.apps.util

import java.nio.charset.Charset
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec

object EncryptUtil {
    private const val KEY = "PLACEHOLDER_DESEDE_KEY__"
    private const val ENCRYPT_INSTANCE = "DESede/ECB/PKCS5Padding"

    @Throws(Exception::class)
    private fun getDesKey(keyValue: String): Key {
        val keyBytes = keyValue.toByteArray(Charsets.UTF_8)
        // DESedeKeySpec uses the first 24 bytes of the UTF-8 encoding and throws if there are
        // fewer.
        val desKeySpec = DESedeKeySpec(keyBytes)
        return SecretKeyFactory.getInstance("DESede").generateSecret(desKeySpec)
    }

    fun encrypt(data: String?): String? {
        // Null or empty input gives an empty string, while a failure below gives null, so callers
        // can tell them apart.
        if (data == null || data.isEmpty()) {
            return ""
        }
        try {
            val cipher = Cipher.getInstance(ENCRYPT_INSTANCE)
            cipher.init(Cipher.ENCRYPT_MODE, getDesKey(KEY))
            val bytes = data.toByteArray(charset("UTF8"))
            return String(Base64ForMitaro.encode(cipher.doFinal(bytes), Base64ForMitaro.NO_WRAP)!!).trim { it <= ' ' }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun decrypt(data: String?): String {
        var result = ""
        if (data == null || data.isEmpty()) {
            return result
        }
        try {
            val cipher = Cipher.getInstance(ENCRYPT_INSTANCE)
            cipher.init(Cipher.DECRYPT_MODE, getDesKey(KEY))
            result = String(cipher.doFinal(Base64ForMitaro.decode(data, Base64ForMitaro.NO_WRAP)), Charset.forName("UTF8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
