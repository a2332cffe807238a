/*
 * Shows a confirmation dialog whose title and body text come from the type code rather than from
 * the constructor strings. onCreate inflates the layout, spaces the OK and Cancel buttons apart,
 * then writes the chosen texts into the two text views.
 */
package com.mitaro.rfid.apps.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.util.SettingData

class ConfirmDlg(
    private var mContext: Context,
    private var m_strTitle: String,
    private var m_strContent: String,
    n_type: Int
) :
    Dialog(mContext) {

    private var m_nConfirmType = n_type

    private val TAG = "ConfirmDlg"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)
        SetMargin()
        // The exit type loads both texts from string resources and every other type shows a dash,
        // so the strings passed in are replaced either way.
        if (m_nConfirmType == SettingData.CONFIRM_TYPE_EXIT) {
            m_strTitle = mContext.resources.getString(R.string.button_exit)
            m_strContent = mContext.resources.getString(R.string.rfid_menu_app_off)
        } else {
            m_strTitle = "-"
            m_strContent = "-"
        }
        var tv: TextView? = findViewById<TextView>(R.id.tv_confirm_title)
        tv!!.text = m_strTitle
        tv = findViewById<TextView>(R.id.tv_confirm_content)
        tv!!.text = m_strContent
    }

    private fun SetMargin() {
        val p1 = findViewById<Button>(R.id.btn_ok).layoutParams as LinearLayout.LayoutParams
        val p2 = findViewById<Button>(R.id.btn_cancel).layoutParams as LinearLayout.LayoutParams
        // Ten units of margin on the facing sides of the two buttons open a gap between them;
        // reassigning layoutParams applies the change.
        p1.setMargins(0, 0, 10, 0)
        findViewById<Button>(R.id.btn_ok).layoutParams = p1
        p2.setMargins(10, 0, 0, 0)
        findViewById<Button>(R.id.btn_cancel).layoutParams = p2
    }
}
