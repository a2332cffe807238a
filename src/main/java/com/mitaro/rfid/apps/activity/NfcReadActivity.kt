/*
 * Shows NFC tag details and read data on one screen, and keeps the tag identification current. A
 * background TimerRunner polls the stored tag every 800 ms while no read run is active and posts
 * the answer to ReadMessageHandler. That handler runs on the main thread and updates the views
 * through GetNfcInformaion, SetNfcData and SetIdchipInfo. The start and stop buttons create and
 * halt an NfcReadWriteThread that is given the same handler. Foreground dispatch and an
 * adapter-state receiver are turned on in onResume and released in onPause, and a tag intent
 * arriving through onNewIntent is processed once on the following onResume. The application
 * object, cast to DataDevice, holds the current tag that these paths share.
 */
package com.mitaro.rfid.apps.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.mitaro.rfid.apps.DataDevice
import com.mitaro.rfid.apps.DataRead
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.info.NfcInfo
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import com.mitaro.rfid.apps.run.NFCCommand
import com.mitaro.rfid.apps.thread.NfcReadWriteThread
import com.mitaro.rfid.apps.util.Util
import com.mitaro.rfid.apps.util.SettingData
import java.util.Arrays
import java.util.StringTokenizer

/**
 * Declared open with open and protected NFC hooks, so a subclass can override initialization,
 * detection and foreground handling.
 */
open class NfcReadActivity: Activity(), View.OnClickListener {

    val TAG = "NFC_NfcReadActivity"

    private var mContext: Context? = null
    private var cpt: Long = 0
    var mTimerThread: Thread? = null
    /**
     * Loop flag for TimerRunner. It is set true when run starts and false in onDestroy, so the
     * loop ends after its current 800 ms sleep.
     */
    var mIsTimeRunning = false
    /**
     * True while a read run started by the start button is in progress. TimerRunner skips its
     * polling then, and the stop button clears the flag again.
     */
    var mIsReadRun: Boolean = false
    private var mNfcInfo: NfcInfo? = null
    /**
     * Built during instance initialization on the main thread, so the no-argument Handler binds to
     * the main looper and handleMessage runs there, even for messages queued from other threads.
     */
    private var mReadHandler: ReadMessageHandler = ReadMessageHandler()
    private var mNfcThread: NfcReadWriteThread? = null
    var GetSystemInfoAnswer: ByteArray? = null
    var ReadMultipleBlockAnswer: ByteArray? = null
    var nxpMifareClassic = false
    var list: ListView? = null
    var catBlocks: Array<String>? = null
    var catValueBlocks: Array<String>? = null
    var listOfData: List<DataRead>? = null

    /**
     * Asks for confirmation before closing the screen. Only the positive button finishes the
     * activity; the negative one just dismisses the dialog.
     */
    fun AskQuit(){
        val dialog = AlertDialog.Builder(this);

        dialog.setMessage(R.string.rfid_menu_app_off)

        dialog.setPositiveButton("Yes",
            DialogInterface.OnClickListener { paramDialog, paramWhich -> QuitAll() })

        dialog.setNegativeButton("No",
            DialogInterface.OnClickListener { paramDialog, paramWhich -> })

        dialog.show()

    }
    fun QuitAll() {
        finish()
    }
    /**
     * Resets the three cartridge fields to a dash. Called on create, before each data dump, and
     * when SetIdchipInfo gets 74 bytes or fewer.
     */
    fun InitCartridgeInfo() {
        var tv: TextView? = null

        tv = findViewById(R.id.tv_read_info_type);
        if (tv != null) tv.text = "-"

        tv = findViewById(R.id.tv_read_info_item_name);
        if (tv != null) tv.text = "-"

        tv = findViewById(R.id.tv_read_info_lot_name);
        if (tv != null) tv.text = "-"
    }
    /**
     * Wait value handed to every NfcReadWriteThread in RunReadStart. The default of 3 is replaced
     * by the stored preference in onCreate before any read can start.
     */
    private var mReadWaitTime: Int = 3
    /**
     * Only NFC_TAG_INFO_INIT changes views here: the four tag fields are set to Ready, as happens
     * after a 0xAA answer or a clear message.
     */
    fun SetTagInfo(status: Int, data_device: DataDevice?) {
        var tv: TextView? = null

        if (status == SettingData.NFC_TAG_INFO_INIT) {
            tv = findViewById(R.id.tv_read_uid);
            if (tv != null) tv.text = "Ready"

            tv = findViewById(R.id.tv_read_manufacturer);
            if (tv != null) tv.text = "Ready"

            tv = findViewById(R.id.tv_read_product);
            if (tv != null) tv.text = "Ready"

            tv = findViewById(R.id.tv_read_protocol);
            if (tv != null) tv.text = "Ready"
        }
    }
    /**
     * NFC_BTN_OFF greys out and disables the start button. Any other status restores black text
     * and enables it, so the button cannot start a second run while one is in progress.
     */
    fun SetStartButtonEnble(status: Int) {
        var btn: Button? = null
        if (status == SettingData.NFC_BTN_OFF) {
            btn = findViewById(R.id.btn_read_start)
            if (btn != null) btn.setTextColor(mContext!!.getResources().getColor(R.color.gray))

            btn = findViewById(R.id.btn_read_start)
            if (btn != null) btn.isEnabled = false
        } else {
            btn = findViewById(R.id.btn_read_start)
            if (btn != null) btn.setTextColor(mContext!!.getResources().getColor(R.color.black))

            btn = findViewById(R.id.btn_read_start)
            if (btn != null) btn.isEnabled = true
        }
    }
    var addressStart: ByteArray? = null
    var numberOfBlockToRead: ByteArray? = null
    var nbblocks: Int = 0
    var sNbOfBlock: String? = null
    var startAddressString: String? = null

    /**
     * Parses a whitespace-separated hex string into m_nfc_read_data and writes a dump of the whole
     * 2048-byte buffer to tv_nfc_data. Each token becomes one byte in order: "1F FF" gives 0x1F,
     * then 0xFF stored as -1. Bytes past the last token stay zero. A non-hex token throws
     * NumberFormatException, and more than 0x800 tokens would index past the buffer.
     */
    fun SetNfcData(nfc_data: String) {
        var st = StringTokenizer(nfc_data)
        var count = 0;
        var tv: TextView? = null
        var str: String = ""

        // Clearing first keeps bytes from a longer earlier read out of this dump.
        Arrays.fill(m_nfc_read_data, 0x00.toByte())
        tv = findViewById(R.id.tv_nfc_data);
        if (tv != null) tv.text = ""

        while (st.hasMoreTokens()) {
            val str_tmp: String = st.nextToken()
            m_nfc_read_data[count++] = str_tmp.toInt(16).toByte()
        }

        var data_read: String? = ""

        // Dump the buffer as hex, five bytes per line
        var idx_data = 0;
        // Rows start at 0x000, 0x005 and so on up to 0x7FD, which gives 410 rows. The bounds check
        // leaves the last row with three bytes, 0x7FD to 0x7FF, instead of five.
        for (i in 0x000..(0x800 - 1) step 0x05) {
            data_read = java.lang.String.format("IDW 0x%03X: ", i)
            for (offset in 0..4) {
                idx_data = i + offset
                if (idx_data < 0x800) {
                    data_read += java.lang.String.format(" %02X", m_nfc_read_data[idx_data])
                }
            }
            Log.d(TAG, "SetNfcData data : " + data_read)
            data_read += "\r\n"
            str = str + data_read
        }
        // The text is built in full and set once, replacing the empty text set above.
        findViewById<TextView>(R.id.tv_nfc_data).text = str
    }

    /**
     * Picks a type label plus item and lot names for raw chip bytes by testing marker bytes in a
     * fixed order; the Util getters receive the whole array and a SettingData cartridge constant.
     * Bytes are signed, so any value from 0x80 to 0xFF is negative and fails the >= 0x20 tests.
     */
    fun SetIdchipInfo(nfc_data: ByteArray) {
        var tv: TextView? = null
        var item_name: String? = null
        var lot_name: String? = null

        // A size above 74 makes offsets 0x30 and 0x4A (74) readable; anything shorter only resets
        // the cartridge fields.
        if (nfc_data.size > 74) {
            Log.d(TAG, "SetIdchipInfo 0x30 : " + nfc_data[0x30].toInt())
            Log.d(TAG, "SetIdchipInfo 0x4A : " + nfc_data[0x4A].toInt())

            // First group: the bytes at 0x30 and 0x4A both hold something other than 0x00, 0x01 or
            // 0x02. Within it, offset 1537 is tested, then 216, then 2008, and the final else
            // gives the fallback label.
            if (nfc_data[0x30] != 0x00.toByte() &&
                nfc_data[0x30] != 0x01.toByte() &&
                nfc_data[0x30] != 0x02.toByte() &&
                nfc_data[0x4A] != 0x00.toByte() &&
                nfc_data[0x4A] != 0x01.toByte() &&
                nfc_data[0x4A] != 0x02.toByte()
            ) {

                if (nfc_data[1537] >= 0x20 && nfc_data[1537] != 0xFF.toByte()) {
                    tv = findViewById(R.id.tv_read_info_type);
                    if (tv != null) tv.text = "EZ-TRACK"

                    item_name = Util.GetItemName(SettingData.SERVER_CARTRIDGE_EZTRACK, nfc_data)
                    tv = findViewById(R.id.tv_read_info_item_name);
                    if (tv != null) tv.text = item_name

                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_EZTRACK, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name
                } else if (nfc_data[216] != 0x01.toByte() && nfc_data[216] != 0x00.toByte() && nfc_data[216] != 0xFF.toByte()) {
                    tv = findViewById(R.id.tv_read_info_type);
                    if (tv != null) tv.text = "ichroma"

                    item_name = Util.GetItemName(SettingData.SERVER_CARTRIDGE_ICHROMA, nfc_data)
                    tv = findViewById(R.id.tv_read_info_item_name);
                    if (tv != null) tv.text = item_name

                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_ICHROMA, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name
                } else if (nfc_data[2008] >= 0x20 && nfc_data[2008] != 0xFF.toByte()) {
                    tv = findViewById(R.id.tv_read_info_type);
                    if (tv != null) tv.text = "QDX"

                    item_name = Util.GetItemName(SettingData.SERVER_CARTRIDGE_QDX, nfc_data)
                    tv = findViewById(R.id.tv_read_info_item_name);
                    if (tv != null) tv.text = item_name

                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_QDX, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name
                } else {
                    tv = findViewById(R.id.tv_read_info_type);
                    if (tv != null) tv.text = "CPC"

                    item_name = Util.GetItemName(SettingData.SERVER_CARTRIDGE_CPC, nfc_data)
                    tv = findViewById(R.id.tv_read_info_item_name);
                    if (tv != null) tv.text = item_name

                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_CPC, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name
                }
            }
            else if (nfc_data[1] == 0x01.toByte()) {

                if (nfc_data[2008] >= 0x20 && nfc_data[2008] != 0xFF.toByte()) {

                    tv = findViewById(R.id.tv_read_info_type);
                    if (tv != null) tv.text = "QDX"

                    item_name = Util.GetItemName(SettingData.SERVER_CARTRIDGE_QDX, nfc_data)
                    tv = findViewById(R.id.tv_read_info_item_name);
                    if (tv != null) tv.text = item_name

                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_QDX, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name
                } else {
                    tv = findViewById(R.id.tv_read_info_type);
                    if (tv != null) tv.text = "CPC"

                    item_name = Util.GetItemName(SettingData.SERVER_CARTRIDGE_CPC, nfc_data)
                    tv = findViewById(R.id.tv_read_info_item_name);
                    if (tv != null) tv.text = item_name

                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_CPC, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name
                }
            }
            else {
                tv = findViewById(R.id.tv_read_info_type);
                if (tv != null) tv.text = "AFIAS-6"

                item_name = Util.GetItemName(SettingData.SERVER_CARTRIDGE_AFIAS, nfc_data)
                tv = findViewById(R.id.tv_read_info_item_name);
                if (tv != null) tv.text = item_name

                if (nfc_data[16] == 0xFF.toByte()) {
                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_MENARINI, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name

                    tv = findViewById(R.id.tv_read_info_type);
                    if (tv != null) tv.text = "MENARINI"
                }
                else {
                    lot_name = Util.GetLotName(SettingData.SERVER_CARTRIDGE_AFIAS, nfc_data)
                    tv = findViewById(R.id.tv_read_info_lot_name);
                    if (tv != null) tv.text = lot_name

                }
            }
        }
        else {
            InitCartridgeInfo()
        }
    }
    /**
     * One 0x800-byte buffer reused by every SetNfcData call. As a property it is allocated with
     * the instance, before any method runs.
     */
    private val m_nfc_read_data = ByteArray(0x800)

    /**
     * Polls every 800 ms until onDestroy clears mIsTimeRunning. While no read run is active, it
     * posts a status text and then 1400 with the stored tag's answer to Get System Info.
     */
    inner class TimerRunner  : Runnable {
        override fun run() {
            // Clearing mIsReadRun at start means polling is on until the start button sets the
            // flag.
            mIsTimeRunning = true
            mIsReadRun = false
            while (mIsTimeRunning) {
                try {
                    SystemClock.sleep(800)
                    if(!mIsReadRun) {
                        notifySendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0, "Wait tag information")
                        // currentTag is read from the application on each cycle, so a tag stored
                        // by GetNfcInformaion is polled from the next cycle on.
                        notifySendHandler(SettingData.NFC_UI_READ_TAG_UPDATE, 0,0, NFCCommand.SendGetSystemInfoCommandCustom((application as DataDevice).currentTag, application as DataDevice))
                    }

                    Log.d(TAG, "TimerRunner getCurrentTag :  mIsReadRun  " + mIsReadRun)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * Builds a new NfcReadWriteThread for each run, since a Java Thread can be started only once.
     * The thread receives mReadHandler and the wait time loaded from preferences.
     */
    fun RunReadStart() {
        mNfcThread = NfcReadWriteThread(mContext!!, mReadHandler)
        mNfcThread?.set_command_type(SettingData.NFC_READ_START)
        mNfcThread?.set_wait_time_read(mReadWaitTime)
        mNfcThread?.start()
    }
    /**
     * Stopping is cooperative: a live thread only gets a flag set, and a thread that is not alive
     * is left alone.
     */
    fun RunReadStop() {
        if (mNfcThread != null) {
            if (mNfcThread!!.isAlive) {
                mNfcThread!!.set_thread_stop(true)
            }
        }

    }
    /**
     * Queues a message for mReadHandler and can be called from any thread, since sendMessage only
     * enqueues it on the handler's looper. Both known codes copy arg1, arg2 and obj; any other
     * code is sent with only what set.
     */
    fun notifySendHandler(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        var msg = mReadHandler.obtainMessage()
        Log.d(TAG, "notifySendHandler what : " + what)
        msg.what = what
        when (what) {
            // status text update
            SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG -> {
                msg.arg1 = arg1
                msg.arg2 = arg2
                msg.obj = obj
            }
            // read tag update
            SettingData.NFC_UI_READ_TAG_UPDATE -> {
                msg.arg1 = arg1
                msg.arg2 = arg2
                msg.obj = obj
            }
        }
        mReadHandler.sendMessage(msg);
    }
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_read_start -> {
                Log.d(TAG, "onClick btn_read_start")
                // Set before the thread starts, so TimerRunner stops posting Get System Info polls
                // during the run.
                mIsReadRun = true
                var tv = findViewById<TextView?>(R.id.tv_nfc_data)
                if (tv != null) tv.text = "RFID data"
                SetStartButtonEnble(SettingData.NFC_BTN_OFF)
                RunReadStart()
            }
            R.id.btn_read_stop -> {
                Log.d(TAG, "onClick btn_read_stop")
                // TimerRunner polling resumes from its next cycle.
                mIsReadRun = false
                SetStartButtonEnble(SettingData.NFC_BTN_ON)
                RunReadStop()
            }
            R.id.btn_read_copy -> {

                val myClipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val output_edt = this.findViewById<TextView?>(R.id.tv_nfc_data)
                // With no such view, output_edt?.text is null and toString() turns it into the
                // literal text null.
                var str = output_edt?.text.toString()


                val clipData = ClipData.newPlainText("RFID Chip Data", str)
                myClipboard.setPrimaryClip(clipData)
            }
            R.id.btn_read_share -> {

                var sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                val output_edt = this.findViewById<TextView?>(R.id.tv_nfc_data)

                sendIntent.putExtra(Intent.EXTRA_TEXT, output_edt?.text) // 보내기
                // createChooser lets the user pick a target app each time instead of using a
                // stored default.
                startActivity(Intent.createChooser(sendIntent, "Share via"))

            }
        }
    }

    /**
     * True once tag detection is wanted. startDetecting sets it, GetNfcInformaion sets or clears
     * it by result, and the adapter-state receiver re-enables dispatch only while it is true.
     */
    var detecting: Boolean = false
    /**
     * Tracks whether enableForegroundDispatch is in force, so enable and disable each run at most
     * once per pairing.
     */
    var foreground: Boolean = false
    var nfcAdapter: NfcAdapter? = null
    var nfcPendingIntent: PendingIntent? = null
    var writeTagFilters: Array<IntentFilter>? = null
    var nfcStateChangeBroadcastReceiver: BroadcastReceiver? = null


    /**
     * Last adapter enabled state seen; detectNfcStateChanges compares the live state against it.
     */
    var nfcEnabled: Boolean = false

    /**
     * These strings and the STATE_ values mirror NfcAdapter's adapter-state broadcast action, its
     * extra and its state codes 1 to 4.
     */
    val ACTION_ADAPTER_STATE_CHANGED: String = "android.nfc.action.ADAPTER_STATE_CHANGED"
    val EXTRA_ADAPTER_STATE: String = "android.nfc.extra.ADAPTER_STATE"
    val STATE_INTENT_PROCESSED: String = "org.ndeftools.util.activity.state.intent_processed"
    val STATE_OFF = 1
    val STATE_TURNING_ON = 2
    val STATE_ON = 3
    val STATE_TURNING_OFF = 4

    private val ACTION_NFC_SETTINGS = "android.settings.NFC_SETTINGS"
    private val ACTION_TAG_LEFT_FIELD = "android.nfc.action.TAG_LOST"

    private val nfcStateChangeIntentFilter = IntentFilter(ACTION_ADAPTER_STATE_CHANGED)

    /**
     * Called from onCreate only when the device has the NFC feature and an adapter. Otherwise
     * nfcAdapter stays null and the lifecycle methods skip their NFC steps.
     */
    protected open fun onNfcFeatureFound() {
        initializeNfc();
        detectInitialNfcState();
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nfc_read)

        mContext = this
        // Replaces the handler created at construction, so the thread built next and TimerRunner
        // both post to this instance.
        mReadHandler = ReadMessageHandler()
        mNfcInfo = NfcInfo()
        // This thread is never started; RunReadStart replaces it with a new one.
        mNfcThread = NfcReadWriteThread(this, mReadHandler)

        // Polling starts before the NFC setup below and runs for the activity's whole life, not
        // only while it is resumed.
        mTimerThread = Thread(TimerRunner())
        mTimerThread!!.start()
        var btn: Button? = null
        btn = findViewById(R.id.btn_read_start);
        btn!!.setOnClickListener(this)

        btn = findViewById(R.id.btn_read_stop);
        btn!!.setOnClickListener(this)

        btn = findViewById(R.id.btn_read_share);
        btn!!.setOnClickListener(this)

        btn = findViewById(R.id.btn_read_copy);
        btn!!.setOnClickListener(this)

        InitCartridgeInfo()

        // Read before any click can reach RunReadStart, which passes the value to the thread.
        mReadWaitTime = NfcPreferenceManager.GetPrefReadWait(mContext)

        // If no NFC on this device, just ignore it.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) && NfcAdapter.getDefaultAdapter(mContext) != null) {
            Log.d(TAG, "NFC feature found")
            onNfcFeatureFound()
        } else {
            Log.d(TAG, "NFC feature not found")
        }
    }

    protected open fun initializeNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(mContext)

        // foreground dispatch intent, ensure proper initialization via flags
        var nfcIntent: Intent = Intent(mContext, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // FLAG_MUTABLE lets the system add the tag extras when the intent fires. Request code 0
        // with this class as target yields one reusable PendingIntent.
        nfcPendingIntent = PendingIntent.getActivity(
            mContext, 0, nfcIntent,
            PendingIntent.FLAG_MUTABLE
        )

        // List of intent filters we react to with an active tag
        writeTagFilters = arrayOf(
            IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
            IntentFilter(ACTION_TAG_LEFT_FIELD)
        )

        // Created here but registered only in onResume and unregistered in onPause, so broadcasts
        // arrive only while the activity is resumed.
        nfcStateChangeBroadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                // -1 stands for a missing extra, which matches neither state tested below.
                val state: Int = intent.getIntExtra(EXTRA_ADAPTER_STATE, -1)

                Log.d(TAG, "onReceive state $state")

                // Transitional states 2 and 4 are ignored; only the settled off and on states act.
                if (state == STATE_OFF || state == STATE_ON) {

                    // Foreground dispatch may only be changed on the main thread.
                    runOnUiThread(object : Runnable {

                        override fun run() {
                            if (state == STATE_ON && detecting) {
                                Log.d(TAG, "onReceive enableForeground")
                                enableForeground()
                            }
                            Log.d(TAG, "onReceive detectNfcStateChanges")
                            detectNfcStateChanges()
                        }
                    })
                }
            }
        }
    }

    /**
     * Records the starting enabled state as the baseline for detectNfcStateChanges. It runs once,
     * after initializeNfc has set nfcAdapter.
     */
    protected open fun detectInitialNfcState() {
        nfcEnabled = nfcAdapter!!.isEnabled

        if (nfcEnabled)
            Log.d(TAG, "NFC is enabled")
        else
            Log.d(TAG, "NFC is disabled")
    }

    /**
     * With SINGLE_TOP, a dispatched tag reaches this running instance here. The activity is paused
     * at that moment, so the intent is stored and flagged unprocessed for the onResume that
     * follows.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
        intentProcessed = false
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // If detecting was false, this enables dispatch and sets the flag. If it was already true,
        // the dispatch dropped in onPause is restored by the check below, but only when NFC is on.
        startDetecting()
        Log.d(TAG, "onResume detecting : " + detecting)

        if (nfcAdapter != null) {
            if (nfcAdapter!!.isEnabled && detecting)
                this.enableForeground()

            detectNfcStateChanges()
            // Registered on every resume to pair with the unregister in onPause. Both sit behind
            // the same null check, so they stay balanced.
            startDetectingNfcStateChanges()
        }

        // Handles each delivered intent once. This includes the launch intent on the first resume,
        // which is only logged unless its action is one of those tested in processIntent.
        if (!intentProcessed) {
            intentProcessed = true
            processIntent()
        }
    }

    /**
     * Dispatch is dropped whenever the activity pauses. detecting keeps its value, so onResume can
     * tell whether to restore dispatch.
     */
    override fun onPause() {
        super.onPause()

        if (nfcAdapter != null) {
            this.disableForeground()
            this.stopDetectingNfcStateChanges();
        }
    }
    /**
     * The timer loop and the read thread are only signalled to stop; both end on their own
     * schedule after this returns.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy NFC APPS ACTIVITY")
        super.onDestroy()
        mIsTimeRunning = false
        RunReadStop()
    }
    /**
     * Guarded by foreground, so repeated calls from onResume and the state receiver do not
     * re-register. The flag is set only when an adapter exists.
     */
    protected open fun enableForeground() {
        if (!foreground) {
            Log.d(TAG, "Enable nfc forground mode")
            if (nfcAdapter != null) {
                nfcAdapter!!.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null)
                foreground = true
            }
        }
    }

    /**
     * Only updates nfcEnabled and logs; dispatch is not changed here.
     */
    protected open fun detectNfcStateChanges() {
        Log.d(TAG, "Detect NFC state changes while previously " + if (nfcEnabled) "enabled" else "disabled")

        val newState: Boolean = nfcAdapter!!.isEnabled

        if (nfcEnabled != newState) {
            Log.d(TAG, "NFC state change detected; NFC is now " + (if (!newState) "disabled" else "enabled"))
            nfcEnabled = newState
        } else {
            Log.d(TAG, "NFC state remains " + (if (!newState) "disabled" else "enabled"))
        }
    }

    open fun startDetectingNfcStateChanges() {
        registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter)
    }

    open fun stopDetectingNfcStateChanges() {
        unregisterReceiver(nfcStateChangeBroadcastReceiver)
    }

    var intentProcessed: Boolean = false

    /**
     * Only TAG_DISCOVERED does work: it takes the Tag extra, which the !! requires to be present,
     * and queries it. The NDEF, tech and tag-lost actions are just logged.
     */
    fun processIntent() {
        val intent: Intent = getIntent()

        Log.d(TAG, "processIntent : " + intent)

        if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            Log.d(TAG, "Process NDEF discovered action")
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
            Log.d(TAG, "Process TAG discovered action")

            val tag: android.nfc.Tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!
            GetNfcInformaion(tag)
            // Overrides whatever GetNfcInformaion set, so detecting is true after any tag intent.
            detecting = true
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
            Log.d(TAG, "Process TECH discovered action")
        } else if (ACTION_TAG_LEFT_FIELD == intent.action) {
            Log.d(TAG, "Process tag lost action")
        } else {
            Log.d(TAG, "Ignore action " + intent.action)
        }
    }

    /**
     * nfcAdapter is non-null whenever foreground is true, because enableForeground sets the flag
     * only after using the adapter.
     */
    protected open fun disableForeground() {
        if (foreground) {
            Log.d(TAG, "Disable nfc forground mode")
            nfcAdapter!!.disableForegroundDispatch(this)
            foreground = false
        }
    }

    /**
     * Only the first call after detecting was cleared enables dispatch; later calls do nothing.
     */
    protected open fun startDetecting() {
        if (!detecting) {
            enableForeground()
            detecting = true
        }
    }
    protected open fun stopDetecting() {
        if (detecting) {
            disableForeground()
            detecting = false
        }
    }
    /**
     * Stores the tag in the application-wide DataDevice, where TimerRunner reads it on later
     * cycles, then judges the Get System Info answer. A first byte of 0xAA takes the not-detected
     * path. Otherwise Util.DecodeGetSystemInfoResponse decides, and on success the four tag fields
     * are filled from the DataDevice. Returns true only on that success, and sets detecting to
     * match the outcome.
     */
    fun GetNfcInformaion(tag_info: Tag?, answer: ByteArray? = null):Boolean {

        (application as DataDevice).currentTag = tag_info
        // A poll brings the tag's answer from TimerRunner's thread; a new tag is asked here.
        GetSystemInfoAnswer = answer ?: NFCCommand.SendGetSystemInfoCommandCustom(tag_info, application as DataDevice)

        var status = String.format("GetNfcInformaion GetSystemInfoAnswer : 0x%02X ", GetSystemInfoAnswer!![0])
        Log.d(TAG, status)

        if (GetSystemInfoAnswer!![0]==0xAA.toByte()) {
            Log.d(TAG, "111111111111111")
            notifySendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0, "Not detect tag")
            SetTagInfo(SettingData.NFC_TAG_INFO_INIT, null)
            detecting = false
        }
        else {
            if (Util.DecodeGetSystemInfoResponse(mContext, GetSystemInfoAnswer)) {
                notifySendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0, "Success tag information")
                val dev = application as DataDevice
                findViewById<TextView>(R.id.tv_read_uid).apply {
                    text = dev.uid
                }
                findViewById<TextView?>(R.id.tv_read_manufacturer)?.apply {
                    text = dev.manufacturer
                }
                findViewById<TextView?>(R.id.tv_read_product)?.apply {
                    text = dev.productName
                }
                findViewById<TextView?>(R.id.tv_read_protocol)?.apply {
                    text = dev.techno
                }
                detecting = true
                return true
            }
            else {
                notifySendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0, "Not detect tag information")
                detecting = false
            }
        }
        return false

    }

    /**
     * Payload types differ per code and are cast without checks, so each sender must use the type
     * its case expects. Messages other than the two this class posts itself come from other
     * holders of mReadHandler.
     */
    inner class ReadMessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            Log.d(TAG, "ReadMessageHandler msg.what :  " + msg.what)
            super.handleMessage(msg)
            when (msg.what) {
                // read tag update
                SettingData.NFC_UI_READ_TAG_UPDATE -> {
                    // msg.obj is a ByteArray answer from TimerRunner, or null. A null answer makes
                    // GetNfcInformaion query the tag itself, on this thread.
                    var device = getApplication() as DataDevice?

                    if(device != null) {
                        Log.d(TAG, "NFC_UI_READ_TAG_UPDATE getCurrentTag :  " + device.currentTag)
                        GetNfcInformaion(device.currentTag, msg.obj as ByteArray?)
                    }
                }
                // tag update from the read thread
                SettingData.NFC_UI_READ_TRHEAD_TAG_UPDATE -> {
                    var device = msg.obj as DataDevice
                    Log.d(TAG, "NFC_UI_READ_TRHEAD_TAG_UPDATE getCurrentTag :  " + device.currentTag)
                    SetTagInfo(SettingData.NFC_TAG_INFO_SET, device)
                }
                // clear tag information
                SettingData.NFC_UI_READ_TRHEAD_TAG_CLEAR -> {
                    SetTagInfo(SettingData.NFC_TAG_INFO_INIT, null)
                }
                // status text update
                SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG -> {
                    var stats = findViewById<TextView?>(R.id.tv_read_status)
                    stats?.apply {
                        text = msg.obj.toString()
                    }
                }
                // read data update
                SettingData.NFC_UI_READ_TRHEAD_DATA -> {
                    // Clears the cartridge fields first, so stale names do not sit beside the new
                    // dump.
                    var nfc_data: String = msg.obj as String

                    InitCartridgeInfo()
                    SetNfcData(nfc_data)
                }
                // toast message
                SettingData.NFC_UI_READ_TRHEAD_TOAST_MSG -> {
                    var tst_message: String = msg.obj as String
                    Util.showToast(mContext, tst_message)
                }
                // ID chip data update
                SettingData.NFC_UI_READ_TRHEAD_ITEM_INFO -> {
                    // Expects the raw chip bytes; SetIdchipInfo itself falls back to the dash
                    // fields for 74 bytes or fewer.
                    var nfc_data: ByteArray = msg.obj as ByteArray
                    SetIdchipInfo(nfc_data)
                }
            }
        }
    }
}
