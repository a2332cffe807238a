/*
 * Shows a message dialog with no title bar and one OK button that closes it. The constructor
 * stores the message, and onCreate writes it into the message view after inflating the layout.
 * SetProgressStep and SetInfoText overwrite that same view, so they only work once onCreate has
 * run and the view exists.
 */
package com.mitaro.rfid.apps.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.util.SettingData

class CustomInformationDialog(context: Context?, parent_handler: Handler?, strMsg: String) :
    Dialog(context!!),
    View.OnClickListener {
    private var mParentHandler: Handler ?= parent_handler
    private var mStrInfo: String = ""
    private val TAG = "CustomInformationDialog"
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which is why this call comes
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_information)

        var tv = findViewById<TextView>(R.id.tv_information_msg)
        tv.text = mStrInfo

        // Set up the button
        var btn_information_ok: Button = findViewById<Button>(R.id.bt_information_ok)
        btn_information_ok.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.bt_information_ok -> {
                dismiss()
            }
        }
    }

    fun SetProgressStep(n_step: Int) {
        // Both numbers are zero-padded to four digits, so step 7 shows as "Writing block 0007/"
        // followed by the padded maximum.
        val str_msg = String.format("Writing block %04d/%04d", n_step, SettingData.MAX_RF_ID_DATA_LENGTH)
        val tv = findViewById<TextView>(R.id.tv_information_msg)
        tv.text = str_msg
    }

    fun SetInfoText(strMsg: String?) {
        val tv = findViewById<TextView>(R.id.tv_information_msg)
        tv.text = strMsg
    }

    private fun notifyParentSendHandler(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        val msg = mParentHandler?.obtainMessage()
        Log.d(TAG, "notifyParentSendHandler what : $what")
        msg!!.what = what
        // 1508: progress dialog click message
        if (what == SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_CANCEL) {
            msg.arg1 = arg1
            msg.arg2 = arg2
            msg.obj = obj
        }
        mParentHandler!!.sendMessage(msg)
    }

    init {
        mStrInfo = strMsg
    }
}
