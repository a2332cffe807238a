/*
 * Edits three preferences: the server URL, the read wait time and the write wait time. onCreate
 * loads the current values from NfcPreferenceManager into the fields and shows the app version. OK
 * writes the fields back through set_pref_value and closes the screen, and Cancel closes it
 * without saving. Both wait fields carry an InputFilterMinMax built with the bounds "3" and "10".
 */
package com.mitaro.rfid.apps.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import com.mitaro.rfid.apps.util.InputFilterMinMax
import com.mitaro.rfid.apps.util.Util

class NfcSettingsActivity : Activity(), View.OnClickListener {

    val TAG : String = "NfcSettingsActivity"
    /**
     * Set to this activity in onCreate before any use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext : Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nfc_settings)
        mContext = this

        findViewById<Button>(R.id.btn_settings_ok).setOnClickListener(this)
        findViewById<Button>(R.id.btn_settings_cancel).setOnClickListener (this)

        findViewById<EditText>(R.id.et_read_wait_time).filters = arrayOf<InputFilter>(InputFilterMinMax("3", "10"))
        findViewById<EditText>(R.id.et_write_wait_time).filters = arrayOf<InputFilter>(InputFilterMinMax("3", "10"))

        val app_version = Util.getAppVersion(mContext)

        findViewById<TextView>(R.id.tv_settings_ver).setText("Ver " + app_version)

        val server_url = NfcPreferenceManager.GetPrefServerURL(mContext)
        val read_wait = NfcPreferenceManager.GetPrefReadWait(mContext)
        val write_wait = NfcPreferenceManager.GetPrefWriteWait(mContext)

        findViewById<EditText>(R.id.et_server_url).setText(server_url)
        findViewById<EditText>(R.id.et_read_wait_time).setText(String.format("%d", read_wait))
        findViewById<EditText>(R.id.et_write_wait_time).setText(String.format("%d", write_wait))

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onClick(v: View?) {
        // Only the OK and Cancel buttons register this listener in onCreate, so v is never null
        // here.
        when(v!!.id) {
            R.id.btn_settings_ok -> {
                set_pref_value()
                finish()
            }

            R.id.btn_settings_cancel -> { finish() }
        }
    }

    /**
     * Each field is saved only if it is non-empty, so clearing a field keeps its stored value. The
     * URL check tests length only, so a URL of spaces is still saved. Each wait is parsed with
     * toInt, so "5" stores 5, and text that is not a whole number throws NumberFormatException.
     */
    fun set_pref_value() {
        val server_url = findViewById<EditText>(R.id.et_server_url).text.toString()

        if (!(server_url.length == 0)) {
            NfcPreferenceManager.SetPrefServerURL(mContext, server_url)
        }

        var read_wait = findViewById<EditText>(R.id.et_read_wait_time).text.toString()

        if (!(read_wait.length == 0)) {
            NfcPreferenceManager.SetPrefReadWait(mContext, read_wait.toInt())
        }

        var write_wait = findViewById<EditText>(R.id.et_write_wait_time).text.toString()

        if (!(write_wait.length == 0)) {
            NfcPreferenceManager.SetPrefWriteWait(mContext, write_wait.toInt())
        }
    }
}
