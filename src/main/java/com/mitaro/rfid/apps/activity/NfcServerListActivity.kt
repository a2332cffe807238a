/*
 * Fetches a list of server items, shows it, and when one is tapped fetches that item's data and
 * opens NfcWriteActivity with it. onCreate starts an NfcServerDataThread for the list, using the
 * ServerItemInfo passed under "ObjectData" or a blank one. Replies come back through
 * ServerMessageHandler, which dispatches on msg.what. The list reply fills the ListView and is
 * kept in mItemLists; a data reply goes to SetListServerData. Progress start and stop messages
 * show or dismiss a single ProgressDialog, which onDestroy also dismisses.
 */
package com.mitaro.rfid.apps.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.adapter.LazyAdapter
import com.mitaro.rfid.apps.info.ServerItemInfo
import com.mitaro.rfid.apps.thread.NfcServerDataThread
import com.mitaro.rfid.apps.util.SettingData

class NfcServerListActivity : Activity(), View.OnClickListener {

    private val TAG = "NfcServerListActivity"
    /**
     * Holds only the thread for the list request; each item-data request uses a fresh local
     * thread.
     */
    private var mServerThread: NfcServerDataThread? = null
    private var mContext : Context? = null
    private var mProgressDlg : ProgressDialog? = null
    private var mServerHandler : ServerMessageHandler? = null
    /**
     * Rows of the list currently shown, each keyed by field name; null until the first list reply
     * has been applied.
     */
    private var mItemLists : ArrayList<HashMap<String, String>>? = null

    var adapter : LazyAdapter? = null
    var list : ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nfc_server_list)
        mContext = this

        list = findViewById<ListView>(R.id.list)
        mServerHandler = ServerMessageHandler()

        // The tapped position indexes mItemLists, which SetListServerInfo sets to the same list
        // the adapter shows, so a row always matches its entry. Every tap starts a new thread, so
        // tapping twice sends two data requests.
        list!!.setOnItemClickListener { parent, view, position, id ->
            Log.d(TAG, "onItemClick pos : " + position + "id : " + id)
            val temp = mItemLists!!.get(position)

            val serverInfo : ServerItemInfo = ServerItemInfo()
            serverInfo.str_cartridge_type = temp["cartridge_type"]
            serverInfo.str_item_name = temp["item_name"]
            serverInfo.str_lot_name = temp["lot_name"]
            serverInfo.str_lot_ver = temp["lot_version"]

            // 202: request the data of the selected item
            val server_thread = NfcServerDataThread(mContext!!, mServerHandler!!)
            server_thread.set_command_type(SettingData.NFC_SERVER_REQ_DATA, serverInfo)
            server_thread.start()
        }

        val intent = getIntent()

        // The extra may be absent, in which case an empty request goes out with the 200 request.
        val serverInfo = intent.getSerializableExtra("ObjectData") as ServerItemInfo?
        Log.d(TAG, "strItemName ..... " + serverInfo?.str_item_name)

        // 200: request the server item list
        mServerThread = NfcServerDataThread(mContext!!, mServerHandler!!)
        mServerThread!!.set_command_type(SettingData.NFC_SERVER_REQ_INFO, serverInfo ?: ServerItemInfo())

        mServerThread!!.start()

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
        // Dismisses a dialog still open when the activity goes away, so it is not left on a
        // destroyed window.
        SetProgressBar(false)
    }


    /**
     * No view ids are matched, so clicks routed here have no effect.
     */
    override fun onClick(v: View?) {
        v?.let {
            when(it.id) {

            }
        }
    }

    /**
     * Replaces the adapter and keeps the same list for click lookups. An empty reply still clears
     * the screen and shows a toast.
     */
    private fun SetListServerInfo(server_info_list: ArrayList<HashMap<String, String>>) {
        adapter = LazyAdapter(this, server_info_list)
        list!!.adapter = adapter

        mItemLists = server_info_list

        if (server_info_list.size < 1) {
            Toast.makeText(getApplicationContext(), "Server data is empty.", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Copies the data reply into a new ServerItemInfo and hands it to NfcWriteActivity. Any key
     * missing from the map leaves its field null.
     */
    private fun SetListServerData(server_data_list: HashMap<String, String>) {
        val serverInfo : ServerItemInfo = ServerItemInfo()

        Log.d(TAG, "SetListServerData data : " + server_data_list.get("data"))
        Log.d(TAG, "SetListServerData result : " + server_data_list.get("result"))

        val intent = Intent(this, NfcWriteActivity::class.java)
        serverInfo.str_key_result = server_data_list.get("result")
        serverInfo.str_data = server_data_list.get("data")
        serverInfo.str_cartridge_type = server_data_list.get("cartridge_type")
        serverInfo.str_item_name = server_data_list.get("item_name")
        serverInfo.str_lot_name = server_data_list.get("lot_name")

        Log.d(TAG, "SetListServerData KEY_ITEM_NAME : " + server_data_list.get("item_name"))

        // The match is exact and case-sensitive. "ichroma" gives ICHROMA, while "ICHROMA", a null
        // type or any other text falls to AFIAS.
        if (serverInfo.str_cartridge_type.equals("ichroma")) {
            serverInfo.n_cartridge_type = SettingData.SERVER_CARTRIDGE_ICHROMA
        } else {
            serverInfo.n_cartridge_type = SettingData.SERVER_CARTRIDGE_AFIAS
        }
        // "ObjectData" is also the key this activity reads in onCreate.
        intent.putExtra("ObjectData", serverInfo)
        startActivity(intent)
    }

    /**
     * The null check makes a second start message a no-op and makes a stop with no open dialog
     * harmless. The dialog's content is swapped for a bare ProgressBar, so it shows no title or
     * message.
     */
    private fun SetProgressBar(is_show : Boolean) {
        if (is_show) {
            if (mProgressDlg == null) {
                mProgressDlg = ProgressDialog.show(mContext, null, null)
                mProgressDlg!!.setContentView(ProgressBar(mContext))
                mProgressDlg!!.show()
            }
        } else {
            if (mProgressDlg != null) {
                mProgressDlg!!.dismiss()
                mProgressDlg = null
            }
        }
    }

    /**
     * Created with no Looper in onCreate, so it binds to the main thread. This lets handleMessage
     * update the list and start activities directly.
     */
    inner class ServerMessageHandler : Handler() {

        override fun handleMessage(msg: Message) {
            Log.d(TAG, "ServerMessageHandler msg.what :  " + msg.what)
            super.handleMessage(msg)
            // A reply that arrives after the screen closed has no window to show in.
            if (isDestroyed) return

            when(msg.what) {
                // server item list received
                SettingData.NFC_SERVER_RSP_INFO -> {
                    // The list reply's obj must be this list type, or the cast throws
                    // ClassCastException.
                    var list : ArrayList<HashMap<String, String>> = msg.obj as ArrayList<HashMap<String, String>>

                    SetListServerInfo(list)
                }

                // server item data received
                SettingData.NFC_SERVER_RSP_DATA -> {
                    var server_data: HashMap<String, String> = msg.obj as HashMap<String, String>

                    SetListServerData(server_data)
                }

                SettingData.NFC_SERVER_PROGRESS_START -> {
                    Log.d(TAG, "Server SetProgressBar start")
                    SetProgressBar(true)
                }

                SettingData.NFC_SERVER_PROGRESS_STOP -> {
                    Log.d(TAG, "Server SetProgressBar stop")
                    SetProgressBar(false)
                }

            }
        }
    }



}
