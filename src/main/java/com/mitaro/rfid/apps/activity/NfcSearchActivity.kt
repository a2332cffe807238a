/*
 * Search settings screen: it loads the stored cartridge type, item position, lot name and version,
 * and the two "all" flags into its widgets. The lot checkboxes keep their text fields disabled
 * while checked. OK writes every widget back through NfcPreferenceManager and builds a
 * ServerItemInfo, sending "ALL" in place of any lot field whose box is checked. It then starts
 * NfcServerListActivity with that object, without finishing, so Back returns here with the saved
 * values shown.
 */
package com.mitaro.rfid.apps.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.adapter.CustomAdapter
import com.mitaro.rfid.apps.info.ServerItemInfo
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import com.mitaro.rfid.apps.util.SettingData

class NfcSearchActivity : Activity(), View.OnClickListener, AdapterView.OnItemSelectedListener {

    private val TAG = "NfcSearchActivity"
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nfc_item_search)

        mContext = this
        findViewById<RadioButton>(R.id.rb_ichroma_cartridge).setOnClickListener(this)
        findViewById<RadioButton>(R.id.rb_afias_cartridge).setOnClickListener(this)
        findViewById<Spinner>(R.id.spinner_items).onItemSelectedListener = this

        // The spinner position indexes m_str_search_items both here and in set_pref_value, so the
        // icon and name arrays must be in the same order.
        val aAdapter = CustomAdapter(applicationContext, SettingData.m_n_search_item_icons, SettingData.m_str_search_items)
        findViewById<Spinner>(R.id.spinner_items).adapter = aAdapter

        findViewById<Button>(R.id.btn_settings_ok).setOnClickListener(this)
        findViewById<Button>(R.id.btn_settings_cancel).setOnClickListener(this)
        findViewById<CheckBox>(R.id.cb_lot_name).setOnClickListener(this)
        findViewById<CheckBox>(R.id.cb_lot_version).setOnClickListener(this)

        // Used as a child position in rg_cartridge_type, so it must match an existing radio
        // button, or the cast below throws.
        val type = NfcPreferenceManager.GetCartridgeType(mContext)

        // The item is stored as a spinner position and restored with setSelection, so it has to
        // stay within the adapter's count.
        val spinner_index = NfcPreferenceManager.GetItemName(mContext)
        val bLotName = NfcPreferenceManager.GetCheckLotName(mContext)
        val bLotVersion = NfcPreferenceManager.GetCheckLotVersion(mContext)

        val strLotName = NfcPreferenceManager.GetServerLotName(mContext)
        val strLotVersion = NfcPreferenceManager.GetServerLotVersion(mContext)

        val cartTypeLayer = findViewById<RadioGroup>(R.id.rg_cartridge_type)
        val rb = cartTypeLayer.getChildAt(type) as RadioButton
        rb.isChecked = true

        findViewById<Spinner>(R.id.spinner_items).setSelection(spinner_index)
        findViewById<EditText>(R.id.et_lot_name).setText(strLotName)
        findViewById<EditText>(R.id.et_lot_version).setText(strLotVersion)
        // The flags are stored as ints, and only 1 counts as checked; any other value leaves the
        // box unchecked.
        findViewById<CheckBox>(R.id.cb_lot_name).setChecked(bLotName == 1)
        findViewById<CheckBox>(R.id.cb_lot_version).setChecked(bLotVersion == 1)

        // The enabled state is set once here because the checkbox click handler only runs on later
        // user clicks.
        if (findViewById<CheckBox>(R.id.cb_lot_name).isChecked())
            findViewById<EditText>(R.id.et_lot_name).isEnabled = false
        else
            findViewById<EditText>(R.id.et_lot_name).isEnabled = true

        if (findViewById<CheckBox>(R.id.cb_lot_version).isChecked())
            findViewById<EditText>(R.id.et_lot_version).isEnabled = false
        else
            findViewById<EditText>(R.id.et_lot_version).isEnabled = true
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Shows the name at the selected position, read from the same array the adapter was built
        // with.
        Toast.makeText(applicationContext, SettingData.m_str_search_items[position], Toast.LENGTH_LONG).show()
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


    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * The radio buttons also send clicks here but match no branch, so their state is only read
     * when OK is pressed.
     */
    override fun onClick(v: View?) {
        val viewId: Int? = v?.id

        when (viewId) {
            R.id.btn_settings_ok -> set_pref_value()
            R.id.btn_settings_cancel -> finish()
            R.id.cb_lot_name, R.id.cb_lot_version -> {
                // By the time onClick runs, a click has already toggled the box, so isChecked
                // gives the new state and the field is disabled while the box is checked.
                if(viewId == R.id.cb_lot_name) {
                    Log.d(TAG, "onClick : cb_lot_name : " + findViewById<CheckBox>(R.id.cb_lot_name).isChecked())
                    findViewById<EditText>(R.id.et_lot_name).isEnabled =
                        !findViewById<CheckBox>(R.id.cb_lot_name).isChecked()
                }
                else if(viewId == R.id.cb_lot_version) {
                    Log.d(TAG, "onClick : cb_lot_version : " + findViewById<CheckBox>(R.id.cb_lot_version).isChecked())
                    findViewById<EditText>(R.id.et_lot_version).isEnabled =
                        !findViewById<CheckBox>(R.id.cb_lot_version).isChecked()
                }
            }
        }
    }

    private fun set_pref_value() {
        val object_info = ServerItemInfo()

        val cartTypeLayer: RadioGroup = findViewById(R.id.rg_cartridge_type)

        // Only the first button maps to ICHROMA. Any other state, including nothing checked, is
        // saved as AFIAS.
        if ((cartTypeLayer.getChildAt(0) as RadioButton).isChecked) {
            object_info.n_cartridge_type = SettingData.SERVER_CARTRIDGE_ICHROMA
            object_info.str_cartridge_type = "ichroma"
        }
        else {
            object_info.n_cartridge_type = SettingData.SERVER_CARTRIDGE_AFIAS
            object_info.str_cartridge_type = "AFIAS-6"
        }

        NfcPreferenceManager.SetCartridgeType(mContext, object_info.n_cartridge_type)


        // If the spinner has no selection, the position is -1 and the array lookup below throws.
        object_info.n_item_name_index = findViewById<Spinner>(R.id.spinner_items).selectedItemPosition
        NfcPreferenceManager.SetItemName(mContext, object_info.n_item_name_index)
        object_info.str_item_name =
            SettingData.m_str_search_items[object_info.n_item_name_index]

        NfcPreferenceManager.SetCheckLotName(
            mContext, if (findViewById<CheckBox>(R.id.cb_lot_name).isChecked) 1 else 0
        )
        NfcPreferenceManager.SetCheckLotVersion(
            mContext, if (findViewById<CheckBox>(R.id.cb_lot_version).isChecked) 1 else 0
        )

        // The typed lot text is saved even when its box is checked, so clearing the box later
        // brings back what was entered.
        NfcPreferenceManager.SetServerLotName(mContext, findViewById<EditText>(R.id.et_lot_name).text.toString())
        NfcPreferenceManager.SetServerLotVersion(mContext, findViewById<EditText>(R.id.et_lot_version).text.toString())

        // A checked box sends the literal "ALL" instead of the field text; for example, a checked
        // lot name box with "A12" typed still sends "ALL".
        if (findViewById<CheckBox>(R.id.cb_lot_name).isChecked)
            object_info.str_lot_name = "ALL"
        else
            object_info.str_lot_name = findViewById<EditText>(R.id.et_lot_name).text.toString()

        if (findViewById<CheckBox>(R.id.cb_lot_version).isChecked)
            object_info.str_lot_ver = "ALL"
        else
            object_info.str_lot_ver = findViewById<EditText>(R.id.et_lot_version).text.toString()

        val aIntent = Intent(this, NfcServerListActivity::class.java)
        aIntent.putExtra("ObjectData", object_info)
        startActivity(aIntent)
    }
}
