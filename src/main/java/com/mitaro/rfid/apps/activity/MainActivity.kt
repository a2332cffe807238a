/*
 * Main menu screen whose four buttons share one click handler. Read, write and settings each start
 * their own activity. Exit opens a confirmation dialog, and pressing OK there finishes this
 * activity. The open dialog is kept in mConfirmDlg from show until OK or cancel clears it, so a
 * second tap does not open another.
 */
package com.mitaro.rfid.apps.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.dialog.ConfirmDlg
import com.mitaro.rfid.apps.util.SettingData

class MainActivity : Activity(), View.OnClickListener {

    private val TAG = "NFC_MainActivity"

    private lateinit var mContext: Context
    /**
     * mContext is stored so the dialog, built later inside button handlers, gets this activity as
     * its Context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mContext = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.menu_cmd)
        // Must run after setContentView, because findViewById only finds views in the inflated
        // layout.
        startApp()
    }

    fun startApp() {
        findViewById<Button>(R.id.btn_main_read).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_write).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_settings).setOnClickListener(this)
        findViewById<Button>(R.id.btn_main_exit).setOnClickListener(this)
    }

    /**
     * Picks the action by button id; clicks on any other view do nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_main_read -> {
                Log.d(TAG, "btn.read")
                startActivity(Intent(this, NfcReadActivity::class.java))
            }
            R.id.btn_main_write -> {
                Log.d(TAG, "btn.write")
                startActivity(Intent(this, NfcWriteActivity::class.java))

            }
            R.id.btn_main_settings -> {
                Log.d(TAG, "btn.settings")
                startActivity(Intent(this, NfcSettingsActivity::class.java))

            }
            R.id.btn_main_exit -> {
                Log.d(TAG, "btn.exit")
                ShowCustomDialog(SettingData.DIALOG_CONFIMRM_ID, SettingData.CONFIRM_TYPE_EXIT, 0, null)
            }
        }
    }

    private fun QuitAll() {
        finish()

    }

    private var mConfirmDlg: ConfirmDlg? = null
    /**
     * Only the confirmation id builds a dialog; other ids do nothing. mAct decides whether OK
     * quits.
     */
    private fun ShowCustomDialog(nDialogID: Int, mAct: Int, mPos: Int, msg: Any?) {
        when (nDialogID) {
            SettingData.DIALOG_CONFIMRM_ID -> {
                // If a dialog is still showing, the call returns so repeated taps do not stack
                // dialogs; a stored but hidden one (closed with back) is replaced.
                if (null != mConfirmDlg) {
                    if (mConfirmDlg!!.isShowing) {
                        return
                    }
                }
                mConfirmDlg = ConfirmDlg(mContext, "", "", mAct)
                // Window features must be requested before the dialog's content is set, so this
                // comes before show.
                mConfirmDlg!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val dialw = mConfirmDlg!!.window!!.attributes
                dialw.gravity = Gravity.CENTER
                mConfirmDlg!!.window!!.attributes = dialw
                mConfirmDlg!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                mConfirmDlg!!.setCancelable(true)
                mConfirmDlg!!.show()
                // The buttons are looked up after show, once the dialog has created its content.
                val btnOk = mConfirmDlg!!.findViewById<Button>(R.id.btn_ok)
                val btnCancel = mConfirmDlg!!.findViewById<Button>(R.id.btn_cancel)
                btnOk.setOnClickListener(View.OnClickListener {
                    Log.i(TAG, "btnOk.setOnClickListener")
                    // Only the exit type finishes the activity; any other type just closes the
                    // dialog.
                    if (mAct == SettingData.CONFIRM_TYPE_EXIT) {
                        QuitAll()
                    }
                    mConfirmDlg!!.dismiss()
                    mConfirmDlg = null
                })
                btnCancel.setOnClickListener(View.OnClickListener {
                    Log.i(TAG, "btnCancel.setOnClickListener")
                    mConfirmDlg!!.dismiss()
                    mConfirmDlg = null
                })
            }
            else -> {
            }
        }
    }

}
