/*
 * Lets the user pick a cartridge file type from a radio group and close the dialog with OK or
 * Cancel. onCreate checks the group's first child, so a type is always selected when the dialog
 * opens. Both buttons only dismiss the dialog, and GetCartridgeType reads the current selection
 * from the view whenever it is called.
 */
package com.mitaro.rfid.apps.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.util.SettingData

class CustomTypeSelectDialog(context: Context, strMsg: String) : Dialog(context),
    View.OnClickListener {
    private val TAG = "CustomTypeSelectDialog"
    private var mStrInfo: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom_type_select)
        var rgCartridgeType: RadioGroup = findViewById<RadioGroup>(R.id.rg_cartridge_file_type)
        // The first child is found by position, so the layout's first entry in the group must be a
        // RadioButton or the cast throws.
        var rbFirstType = rgCartridgeType.getChildAt(0) as RadioButton
        rbFirstType.setChecked(true)

        // Set up the button
        var btn_ok: Button = findViewById<Button>(R.id.bt_ok)
        btn_ok.setOnClickListener(this)
        var btn_cancel: Button = findViewById<Button>(R.id.bt_cancel)
        btn_cancel.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.bt_ok -> {
                dismiss()
            }
            R.id.bt_cancel -> {
                dismiss()
            }
        }
    }

    fun SetProgressStep(n_step: Int) {
        val str_msg = String.format("Writing block %04d/%04d", n_step, SettingData.MAX_RF_ID_DATA_LENGTH)
        val tv = findViewById<TextView>(R.id.tv_write_status)
        tv.text = str_msg
    }

    fun SetInfoText(strMsg: String?) {
        val tv = findViewById<TextView>(R.id.tv_write_status)
        tv.text = strMsg
    }

    // 0 when the first option is selected, 1 otherwise
    fun GetCartridgeType() :Int {
        var rgCartridgeType: RadioGroup = findViewById<RadioGroup>(R.id.rg_cartridge_file_type)
        var rbFirstType = rgCartridgeType.getChildAt(0) as RadioButton
        // Only the first button's state is tested: if it is unchecked, any other choice maps to
        // SettingData.SERVER_CARTRIDGE_AFIAS, and if it is checked the result is
        // SettingData.SERVER_CARTRIDGE_ICHROMA.
        if(!rbFirstType.isChecked)
            return SettingData.SERVER_CARTRIDGE_AFIAS
        return SettingData.SERVER_CARTRIDGE_ICHROMA
    }

    init {
        mStrInfo = strMsg
    }
}
