/*
 * Runs one server request on a background thread and reports to a Handler through Messages. The
 * caller first stores a command code and request fields with set_command_type, then calls start().
 * run() then picks either the item-list fetch or the single-item detail fetch. Each fetch appends
 * a fixed path to the saved server address and passes the four request fields to
 * XMLParser.getXmlFromUrl. It parses the reply as JSON and posts the result between a
 * progress-start and a progress-stop message.
 */
package com.mitaro.rfid.apps.thread

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log

import com.mitaro.rfid.apps.info.ServerItemInfo
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import com.mitaro.rfid.apps.util.SettingData
import com.mitaro.rfid.apps.util.XMLParser

import org.json.JSONArray
import org.json.JSONObject

/**
 * The handler receives every message this thread sends. The context is used only to read the saved
 * server address.
 */
class NfcServerDataThread(context : Context, handler : Handler) : Thread() {
    private val TAG = "NfcServerDataThread"

    private var mContext : Context = context
    var mServerHandler  : Handler = handler
    var mNfcData : ByteArray? = null

    /**
     * Set by interrupt(), stop_process() and set_thread_stop(), and read through
     * get_thread_stop(). run() clears it first, so a value set before start() does not carry into
     * the run.
     */
    private var bIsThreadStopped = false
    private var bIsWritingStopped = false

    /**
     * Any value other than the two request codes makes run() return without sending anything.
     */
    private var mCmdType : Int = SettingData.NFC_THREAD_NONE
    private var mRequestInfo : ServerItemInfo = ServerItemInfo()

    /**
     * The flag is set before the base interrupt, so get_thread_stop() already reports true when
     * the interrupt lands.
     */
    override fun interrupt() {
        bIsThreadStopped = true
        super.interrupt()
    }

    fun stop_process(){
        bIsThreadStopped = true
    }

    fun set_thread_stop(set_val : Boolean) {
        bIsThreadStopped = set_val
    }

    fun set_writing_stop(set_stop: Boolean) {
        bIsWritingStopped = set_stop
    }

    fun get_thread_stop() : Boolean {
        return bIsThreadStopped
    }


    /**
     * Both values are read only inside run(), so they must be set before start() to affect that
     * run.
     */
    fun set_command_type(cmd_type : Int, request_info : ServerItemInfo) {
        mCmdType = cmd_type
        mRequestInfo = request_info
    }

    override fun run() {
        Log.d(TAG, "***** NfcServerDataThread RUN *****")

        bIsThreadStopped = false

        // 200: fetch the item list, 202: fetch the detail data of one item
        when(mCmdType) {
            SettingData.NFC_SERVER_REQ_INFO -> RunGetServerInfo()
            SettingData.NFC_SERVER_REQ_DATA -> RunGetServerData()
        }
    }

    private fun RunGetServerInfo() {
        // This list is sent in every outcome. It is empty on a null reply, and it keeps the
        // entries already added if parsing throws partway.
        var itemList = ArrayList<Map<String, String>>()

        // 204 shows the progress bar, 205 hides it
        notifyThreadSendHandler(SettingData.NFC_SERVER_PROGRESS_START, 0, 0, null)
        Log.d(TAG, "RunGetServerData SetProgressBar start")

        val parser = XMLParser()
        Log.d(TAG, "parser : " + parser)

        // Plain string concatenation adds no separator, so the saved address and the fixed path
        // must join as they stand.
        var str_server_url = NfcPreferenceManager.GetPrefServerURL(mContext)
        str_server_url += SettingData.IDCHIP_INFO_URL
        var xml = parser.getXmlFromUrl(str_server_url, mRequestInfo.str_cartridge_type, mRequestInfo.str_item_name,
                                        mRequestInfo.str_lot_name,mRequestInfo.str_lot_ver)
        Log.d(TAG, "str_server_url : " + str_server_url)
        Log.d(TAG, "result xml : " + xml)


        if(xml == null) {
            notifyThreadSendHandler(SettingData.NFC_SERVER_RSP_INFO, 0, 0, itemList)
            notifyThreadSendHandler(SettingData.NFC_SERVER_PROGRESS_STOP, 0, 0, null)
            return
        }

        parser.getDomElement(xml) // getting DOM element


        try {
            val jobj = JSONObject(xml)

            Log.d(TAG, "jsonData.result() : " + jobj.getString("result"))
            Log.d(TAG, "jsonData.cartridge_type() : " + jobj.getString("cartridge_type"))
            Log.d(TAG, "jsonData.apiVer() : " + jobj.getString("api_ver"))

            // "datas" is read as a string and parsed again as an array. A missing key or a
            // non-array value throws into the catch below.
            val jarray =  JSONArray(jobj.getString("datas"))
            for (i in 0 until jarray.length()) {
                val jObject = jarray.getJSONObject(i)
                val item_info = HashMap<String, String>()

                Log.d(TAG, "jsonData.lot_version() : " + jObject.getString("lot_version"))
                Log.d(TAG, "jsonData.key_item_name() : " + jObject.getString("item_name"))
                Log.d(TAG, "jsonData.key_lot_name() : " + jObject.getString("lot_name"))
                Log.d(TAG, "jsonData.key_lot_ver() : " + jObject.getString("lot_version"))

                // Each entry copies the three top-level fields and adds the three per-item fields.
                // For example, a "datas" array of two objects gives two maps of six keys each.
                item_info["cartridge_type"] = jobj.getString("cartridge_type")
                item_info["result"] = jobj.getString("result")
                item_info["api_ver"] = jobj.getString("api_ver")
                item_info["item_name"] = jObject.getString("item_name")
                item_info["lot_name"] = jObject.getString("lot_name")
                item_info["lot_version"] = jObject.getString("lot_version")
                itemList.add(item_info)
            }

            // An empty array yields a single placeholder entry instead of an empty list. The
            // receiver then sees one row, unlike the null and error paths, which send an empty
            // list.
            if(jarray.length() < 1) {
                val itemInfo = HashMap<String, String>()

                itemInfo["item_name"] = SettingData.mStringsItem[0]
                itemInfo["cartridge_type"] = "Empty data"
                itemList.add(itemInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            notifyThreadSendHandler(SettingData.NFC_SERVER_RSP_INFO, 0, 0, itemList)
            notifyThreadSendHandler(SettingData.NFC_SERVER_PROGRESS_STOP, 0, 0, null)
            return
        }

        notifyThreadSendHandler(SettingData.NFC_SERVER_RSP_INFO, 0, 0, itemList)
        notifyThreadSendHandler(SettingData.NFC_SERVER_PROGRESS_STOP, 0, 0, null)

        Log.d(TAG, "Server thread SetProgressBar stop")
    }

    private fun RunGetServerData() {
        // This is one map for the single item, unlike the list of maps that RunGetServerInfo
        // sends.
        val itemList = HashMap<String, String?>()

        notifyThreadSendHandler(SettingData.NFC_SERVER_PROGRESS_START, 0, 0, null)
        Log.d(TAG, "RunGetServerData SetProgressBar start")

        val parser = XMLParser()
        Log.d(TAG, "parser : " + parser)
        Log.d(TAG, "mRequestInfo.str_lot_name : " + mRequestInfo.str_lot_name)

        var str_server_url = NfcPreferenceManager.GetPrefServerURL(mContext)
        str_server_url += SettingData.IDCHIP_DATA_URL
        val xml = parser.getXmlFromUrl(str_server_url, mRequestInfo.str_cartridge_type, mRequestInfo.str_item_name,
                                        mRequestInfo.str_lot_name,mRequestInfo.str_lot_ver)
        Log.d(TAG, "str_server_url : " + str_server_url)
        Log.d(TAG, "xml : " + xml)

        parser.getDomElement(xml) // getting DOM element


        try {
            val jsonData = JSONObject(xml)

            Log.d(TAG, "jsonData.result() : " + jsonData.getString("result"))
            Log.d(TAG, "jsonData.cartridge_type() : " + jsonData.getString("cartridge_type"))
            Log.d(TAG, "jsonData.apiVer() : " + jsonData.getString("api_ver"))

            // getString() throws on a missing key, so the map sent with 203 keeps only the keys
            // filled before that point. An unparseable reply, or none, sends an empty map.
            itemList["result"] = jsonData.getString("result")
            itemList["lot_version"] = jsonData.getString("lot_version")
            itemList["api_ver"] = jsonData.getString("api_ver")
            itemList["cartridge_type"] = jsonData.getString("cartridge_type")
            itemList["item_name"] = jsonData.getString("item_name")
            itemList["lot_name"] = jsonData.getString("lot_name")
            itemList["data"] = jsonData.getString("data")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // These two sends run after the try on every path, so the progress-stop message always
        // follows the result.
        notifyThreadSendHandler(SettingData.NFC_SERVER_RSP_DATA, 0, 0, itemList)
        notifyThreadSendHandler(SettingData.NFC_SERVER_PROGRESS_STOP, 0, 0, null)

        Log.d(TAG, "Server thread SetProgressBar stop")

    }

    private fun RunGetServerStop(){
        Log.d(TAG, "RunGetServerStop")
        stop_process()
        Log.d(TAG, "RunGetServerStop bIsThreadStopped : " + bIsThreadStopped)
    }

    /**
     * The Message comes from the handler's own pool and is queued to that handler. Messages sent
     * this way arrive in send order, so the receiver gets progress start, then the result, then
     * progress stop.
     */
    private fun notifyThreadSendHandler(what: Int, Arg1: Int, Arg2: Int, Obj: Any?) {
        val msg  = mServerHandler.obtainMessage()

        Log.d(TAG, "notifyThreadSendHandler what : " + what)

        msg.what = what
        // Only the four listed codes carry the args and the object. Any other code is sent with
        // just its what value.
        when (what) {
            SettingData.NFC_SERVER_RSP_INFO,
            SettingData.NFC_SERVER_RSP_DATA,
            SettingData.NFC_SERVER_PROGRESS_START,
            SettingData.NFC_SERVER_PROGRESS_STOP -> {
                msg.arg1 = Arg1
                msg.arg2 = Arg2
                msg.obj = Obj
            }

            else -> {}
        }
        mServerHandler.sendMessage(msg)
    }
}
