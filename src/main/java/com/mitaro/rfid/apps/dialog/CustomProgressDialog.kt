/*
 * Shows a progress dialog with no title bar for block writing and reports cancellation back to its
 * owner through a Handler. onCreate sets the bar's range to the maximum block count and starts it
 * at zero. The writer then calls SetProgressStep with each block number, which updates both the
 * label and the bar. Pressing Cancel does not close the dialog; it only posts the cancel code to
 * the parent handler, which decides what happens next.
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
import android.widget.ProgressBar
import android.widget.TextView

import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.util.SettingData

class CustomProgressDialog(context: Context?, private val mParentHandler: Handler) : Dialog(context!!),
    View.OnClickListener {
    private val TAG = "CustomProgressDialog"
    private var mContext: Context? = null
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_custom_write_progress)
        val pgb_link = findViewById<ProgressBar>(R.id.pb_write_block)
        // total number of blocks to write
        pgb_link.max = SettingData.MAX_RF_ID_DATA_LENGTH
        pgb_link.progress = 0
        // Set up the button
        val btn_progress_cancel = findViewById<Button>(R.id.bt_progress_cancel)
        btn_progress_cancel.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.bt_progress_cancel -> notifyParentSendHandler(
                SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_CANCEL,
                0,
                0,
                null
            )
        }
    }

    fun SetProgressStep(n_step: Int) {
        // Step 12 renders as "Writing block 0012/" plus the maximum padded to four digits, and
        // moves the bar to 12 out of that maximum.
        val str_msg = String.format("Writing block %04d/%04d", n_step, SettingData.MAX_RF_ID_DATA_LENGTH)
        val tv = findViewById<TextView>(R.id.tv_write_block)
        tv.text = str_msg
        val pgb_link = findViewById<ProgressBar>(R.id.pb_write_block)
        pgb_link.progress = n_step
    }

    private fun notifyParentSendHandler(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        // The message is obtained from the same handler it is sent to, so it is delivered on that
        // handler's thread.
        val msg = mParentHandler.obtainMessage()
        Log.d(TAG, "notifyParentSendHandler what : $what")
        msg.what = what
        // 1508: progress dialog click message
        if (what == SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_CANCEL) {
            msg.arg1 = arg1
            msg.arg2 = arg2
            msg.obj = obj
        }
        mParentHandler.sendMessage(msg)
    }
}
