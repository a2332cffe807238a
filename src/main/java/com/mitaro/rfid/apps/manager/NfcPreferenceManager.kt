/*
 * Persists NFC timing, server URL and server/lot selection values in one private SharedPreferences
 * file and reads them back. Each setter opens that file, writes a single key and commits. Each
 * getter reads the same key and falls back to a fixed default when the key is absent. Nothing is
 * cached in this object, so every call goes through SharedPreferences, and a setter and its getter
 * must share the same key constant.
 */
package com.mitaro.rfid.apps.manager

import android.content.Context

object NfcPreferenceManager {
    private val TAG = "NfcPreferenceManager"
    /**
     * File name used by every accessor; renaming it leaves previously stored values behind in the
     * old file.
     */
    val PREF_NAME_NFC = "PREF_NAME_NFC"
    val NFC_SERVER_URL: String = "NFC_SERVER_URL"
    val NFC_SERVER_PORT: String = "NFC_SERVER_PORT"
    val NFC_SERVER_IP: String = "NFC_SERVER_IP"
    val NFC_READ_WAIT_TIME: String = "NFC_READ_WAIT_TIME"
    val NFC_WRITE_WAIT_TIME: String = "NFC_WRITE_WAIT_TIME"

    /**
     * Cartridge type, item name and both check keys are stored as Int, and lot name and version as
     * String; writing another type under one of these keys makes the matching getter throw
     * ClassCastException.
     */
    val SERVER_CARTRIDGE_TYPE: String = "SERVER_CARTRIDGE_TYPE"
    val SERVER_ITEM_NAME: String = "SERVER_ITEM_NAME"
    val SERVER_CHECK_LOT_NAME: String = "SERVER_CHECK_LOT_NAME"
    val SERVER_CHECK_LOT_VERSION: String = "SERVER_CHECK_LOT_VERSION"
    val SERVER_LOT_NAME: String = "SERVER_LOT_NAME"
    val SERVER_LOT_VERSION: String = "SERVER_LOT_VERSION"

    /**
     * commit() writes synchronously on the calling thread and returns a success flag that is not
     * used here.
     */
    fun SetPrefReadWait(context: Context, value: Int) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt(NFC_READ_WAIT_TIME, value)
        editor.commit()
    }

    /**
     * The context is nullable here only; a null context leaves pref null, and the !! then throws
     * NullPointerException. The default is 5 when nothing was stored.
     */
    fun GetPrefReadWait(context: Context?): Int {
        val pref = context?.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref!!.getInt(NFC_READ_WAIT_TIME, 5)
    }

    fun SetPrefWriteWait(context: Context, value: Int) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt(NFC_WRITE_WAIT_TIME, value)
        editor.commit()
    }

    /**
     * Uses the same default of 5 as the read wait, so an unset write wait equals an unset read
     * wait.
     */
    fun GetPrefWriteWait(context: Context): Int {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref.getInt(NFC_WRITE_WAIT_TIME, 5)
    }

    /**
     * Passing null to putString removes the key, so GetPrefServerURL then returns its built-in
     * default URL again.
     */
    fun SetPrefServerURL(context: Context, value: String?) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(NFC_SERVER_URL, value)
        editor.commit()
    }

    fun GetPrefServerURL(context: Context): String {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        // getString returns String?; toString() turns it into a non-null String for callers.
        return pref.getString(NFC_SERVER_URL, "http://data.vendor.example/api/").toString()
    }

    fun SetCartridgeType(context: Context, value: Int) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt(SERVER_CARTRIDGE_TYPE, value)
        editor.commit()
    }

    /**
     * Returns 0 until SetCartridgeType has been called.
     */
    fun GetCartridgeType(context: Context): Int {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref.getInt(SERVER_CARTRIDGE_TYPE, 0)
    }

    fun SetItemName(context: Context, value: Int) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt(SERVER_ITEM_NAME, value)
        editor.commit()
    }

    fun GetItemName(context: Context): Int {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref.getInt(SERVER_ITEM_NAME, 0)
    }

    /**
     * The check flag is kept as an Int rather than a Boolean, so callers decide which numbers mean
     * on or off.
     */
    fun SetCheckLotName(context: Context, value: Int) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt(SERVER_CHECK_LOT_NAME, value)
        editor.commit()
    }

    fun GetCheckLotName(context: Context): Int {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref.getInt(SERVER_CHECK_LOT_NAME, 0)
    }

    fun SetCheckLotVersion(context: Context, value: Int) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt(SERVER_CHECK_LOT_VERSION, value)
        editor.commit()
    }

    fun GetCheckLotVersion(context: Context): Int {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref.getInt(SERVER_CHECK_LOT_VERSION, 0)
    }

    fun SetServerLotName(context: Context, value: String?) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(SERVER_LOT_NAME, value)
        editor.commit()
    }

    /**
     * Returns an empty string when no lot name was stored or after null was stored.
     */
    fun GetServerLotName(context: Context): String {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref.getString(SERVER_LOT_NAME, "").toString()
    }

    fun SetServerLotVersion(context: Context, value: String?) {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(SERVER_LOT_VERSION, value)
        editor.commit()
    }

    /**
     * Behaves like GetServerLotName: an empty string when unset or cleared with null.
     */
    fun GetServerLotVersion(context: Context): String {
        val pref = context.getSharedPreferences(PREF_NAME_NFC, Context.MODE_PRIVATE)
        return pref.getString(SERVER_LOT_VERSION, "").toString()
    }
}
