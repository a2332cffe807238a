/*
 * Lets the user choose a cartridge type and a plain-text document, then hands both back to the
 * activity that launched this screen. onCreate restores the radio selection from the stored
 * cartridge type. The select button opens the system document picker. onActivityResult then shows
 * the picked file's display name and keeps its text in m_strFileData. OK packs the type, the shown
 * name and that text into a ServerItemInfo, stores the type, sets RESULT_OK and finishes. If OK is
 * pressed before any successful pick, m_strFileData is still its empty initial value.
 */
package com.mitaro.rfid.apps.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.info.ServerItemInfo
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import com.mitaro.rfid.apps.util.SettingData
import com.mitaro.rfid.apps.util.Util
import com.obsez.android.lib.filechooser.ChooserDialog
import java.io.File

class NfcFileBrowserActivity : Activity(), View.OnClickListener {
    private val TAG = "NfcFileBrowserActivity"
    private lateinit var mContext: Context
    private var _path: String? = null
    protected val SUB_ACTIVITY_REQUEST_CODE = 1337
    private val m_fileCurrentDirectory = File("/")
    var mStrPath: String = ""
    var m_strFileData: String = ""

    var displayMode:DISPLAYMODE = DISPLAYMODE.RELATIVE
    var SaveMemory = 0
    var SaveSDCard = 1
    var MM_NEW_DIR: Byte = 0
    var showDirectory:Boolean = true
    var showFileName:Boolean = true
    var BaseName = ""
    var showNewFolder:Boolean = false
    var viNewDirName: EditText? = null
    var SaveType = 1

    enum class DISPLAYMODE {
        ABSOLUTE, RELATIVE;
    }

    /**
     * The stored cartridge type is used directly as a child position in the radio group. It must
     * match a real button, so 0 checks the first button; a position with no child makes getChildAt
     * return null and the cast to RadioButton throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.file_view)

        mContext = this

        InitControl()

        val cartTypeLayer: RadioGroup = findViewById(R.id.rg_cartridge_file_type)

        val type: Int = NfcPreferenceManager.GetCartridgeType(mContext)
        val rb: RadioButton = cartTypeLayer.getChildAt(type) as RadioButton
        rb.isChecked = true
    }

    override fun onDestroy() {
        super.onDestroy()

        // The label's text is copied into mStrPath as the activity goes away, so the field holds
        // the last shown name.
        if(findViewById<TextView>(R.id.tv_idchihp_filePath).text != null)
            mStrPath = findViewById<TextView>(R.id.tv_idchihp_filePath).text.toString()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /** LOCAL METHODS  */
    private fun InitControl() {
        findViewById<Button>(R.id.btnFileOK).setOnClickListener(this)
        findViewById<Button>(R.id.btnFileCancel).setOnClickListener(this)
        findViewById<Button>(R.id.bt_select_idchip_file).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.btnFileOK -> set_pref_value()
            R.id.btnFileCancel -> finish()
            R.id.bt_select_idchip_file -> OpenIdchipFile()
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks the picker for documents that can be opened
     * as a stream, filtered to text/plain. The chosen URI comes back through onActivityResult
     * under SettingData.OPEN_TEXT_REQUEST.
     */
    private fun OpenIdchipFile()
    {

        val intent: Intent = Intent()
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "text/plain"
        startActivityForResult(intent, SettingData.OPEN_TEXT_REQUEST)
    }

    /**
     * Builds a library file chooser that starts at _path and writes the chosen path into the same
     * label that set_pref_value reads.
     */
    private fun ShowFileList() {
        val dialog = ChooserDialog(mContext, R.style.FileChooserStyle)
            .withResources(R.string.title_choose_file, R.string.title_choose, R.string.dialog_cancel)
            .withOptionResources(
                R.string.option_create_folder,
                R.string.options_delete,
                R.string.new_folder_cancel,
                R.string.new_folder_ok
            )
            .disableTitle(false)
            .enableOptions(false)
            .titleFollowsDir(true)
            .displayPath(true)
            .enableDpad(true)
        // Only files whose names carry one of the listed extensions are offered in the chooser.
        dialog.withFilter(
            false, false, "txt", "tiff",
            "gif",
            "jpeg",
            "jpg",
            "jif",
            "jfif",
            "jp2",
            "jpx",
            "j2k",
            "j2c",
            "fpx",
            "pcd",
            "png",
            "pdf"
        )
        dialog.withIcon(R.drawable.ic_launcher)

        dialog.withDateFormat("dd MMMM yyyy")

        // The chosen path is kept in _path so that the next call to withStartFile opens the
        // chooser where the user last was. The toast marks whether a folder or a file was picked.
        dialog.withChosenListener { s, file ->
            _path = s
            Toast.makeText(
                mContext,
                (if (file.isDirectory) "FOLDER: " else "FILE: ") + s,
                Toast.LENGTH_SHORT
            ).show()

            findViewById<TextView>(R.id.tv_idchihp_filePath).text = s
        }

        dialog.withStartFile(_path)
        // Back moves up one directory inside the chooser rather than closing it.
        dialog.withOnBackPressedListener { _ -> dialog.goBack() }
        dialog.show()
    }

    private fun set_pref_value() {
        val object_info = ServerItemInfo()

        val cartTypeLayer: RadioGroup = findViewById(R.id.rg_cartridge_file_type)

        // Only the first button maps to ICHROMA. Any other state, including no button checked,
        // falls through to AFIAS.
        if ((cartTypeLayer.getChildAt(0) as RadioButton).isChecked) {
            object_info.n_cartridge_type = SettingData.SERVER_CARTRIDGE_ICHROMA
            object_info.str_cartridge_type = "ichroma"
        }
        else {
            object_info.n_cartridge_type = SettingData.SERVER_CARTRIDGE_AFIAS
            object_info.str_cartridge_type = "AFIAS-6"
        }

        NfcPreferenceManager.SetCartridgeType(mContext, object_info.n_cartridge_type)



        // After a document pick, the label holds the display name from getFileName, not a file
        // system path, and that name is what goes out as str_file_path.
        mStrPath = findViewById<TextView>(R.id.tv_idchihp_filePath).text.toString()
        object_info.str_file_path = mStrPath
        object_info.str_file_data = m_strFileData


        Log.i(TAG, "set_pref_value mStrPath : " + mStrPath)
        Log.i(TAG, "set_pref_value n_cartridge_type : " + object_info.n_cartridge_type)

        // The intent that started this activity is reused as the result, so any extras the caller
        // put in it come back along with ObjectData.
        val resultIntent = intent
        resultIntent.putExtra("ObjectData", object_info)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }


    /**
     * Returns true at the first ending that matches. An empty array gives false. The match is
     * case-sensitive, so "a.TXT" does not match "txt".
     */
    private fun checkEndsWithInStringArray(checkItsEnd: String, fileEndings: Array<String>): Boolean {
        for (aEnd in fileEndings) {
            if (checkItsEnd.endsWith(aEnd))
                return true
        }
        return false
    }

    override fun onCreateDialog(id: Int): Dialog? {
        // Only the id equal to MM_NEW_DIR (0) builds a dialog; every other id returns null.
        if (id == MM_NEW_DIR.toInt()) {
            viNewDirName = EditText(this)
            val dlgBuilder = AlertDialog.Builder(this)
            dlgBuilder.setIcon(R.drawable.ic_popup_reminder)
            dlgBuilder.setTitle("Enter the new folder name")
            dlgBuilder.setView(viNewDirName)
            dlgBuilder.setPositiveButton("OK") { dialog, which ->
                val fileName = viNewDirName!!.getText().toString()
                // An empty name closes the dialog without creating anything.
                if (fileName.length <= 0)
                    return@setPositiveButton

                // The new folder goes under whatever the label currently shows. mkdirs also
                // creates any missing parents, and a folder that already exists is left alone.
                val filePath = findViewById<TextView>(R.id.tv_idchihp_filePath).getText().toString() + "/" + fileName
                val newFile = File(filePath)
                if (!newFile.isDirectory)
                    newFile.mkdirs() // create the directory
            }
            dlgBuilder.setNegativeButton("Cancel") { dialog, which ->
            }
            return dlgBuilder.create()
        }
        return null
    }

    /**
     * For content URIs, reads DISPLAY_NAME from the first row of the provider query and closes the
     * cursor in finally. If that yields nothing, or the scheme is not content, it falls back to
     * the last path segment. A null uri throws at the !! and is caught, so the method returns
     * null.
     */
    fun getFileName(uri: Uri?): String? {
        var result: String? = null
        try {
            if (uri!!.scheme == ContentResolver.SCHEME_CONTENT) {
                val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                } finally {
                    cursor?.close()
                }
            }
            if (result == null) {
                result = uri.lastPathSegment
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picks are ignored, so the label and m_strFileData keep their earlier
        // values.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                SettingData.OPEN_TEXT_REQUEST ->
                    if (data != null) {
                        val uri: Uri? = data.data
                        val name: String? = getFileName(uri)

                        findViewById<TextView>(R.id.tv_idchihp_filePath).setText(name)

                        // The document's text is read here and kept for set_pref_value, which
                        // sends it out as str_file_data.
                        val strFileData: String? = Util.readTextFromUri(this, uri)
                        Log.d(TAG, "PDK strFileData : $strFileData")

                        m_strFileData = strFileData!!
                    }
            }
        }
    }
}
