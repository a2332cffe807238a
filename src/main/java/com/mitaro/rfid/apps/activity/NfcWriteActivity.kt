/*
 * Builds a byte image for an RFID tag from text and hands it to a background NfcReadWriteThread
 * that does the writing. Text comes from an intent extra, the file browser result or the
 * clipboard. ParsingTo2048byte fills the shared buffer m_nfc_write_data, and SetParsingIchroma
 * shows it again as an "IDW" hex dump. Foreground dispatch delivers tags through onNewIntent, and
 * onResume then hands them to GetNfcInformaion. A timer thread re-queries the tag stored in
 * DataDevice every 800 ms and posts the reply to WriteMessageHandler, so every screen update runs
 * on the main thread.
 */
package com.mitaro.rfid.apps.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.mitaro.rfid.apps.DataDevice
import com.mitaro.rfid.apps.DataRead
import com.mitaro.rfid.apps.R
import com.mitaro.rfid.apps.dialog.CustomInformationDialog
import com.mitaro.rfid.apps.dialog.CustomProgressDialog
import com.mitaro.rfid.apps.dialog.CustomTypeSelectDialog
import com.mitaro.rfid.apps.info.NfcInfo
import com.mitaro.rfid.apps.info.ServerItemInfo
import com.mitaro.rfid.apps.manager.NfcPreferenceManager
import com.mitaro.rfid.apps.run.NFCCommand
import com.mitaro.rfid.apps.thread.NfcReadWriteThread
import com.mitaro.rfid.apps.util.SettingData
import com.mitaro.rfid.apps.util.Util

import java.util.Arrays
import java.util.StringTokenizer

/**
 * RFID 카드에 데이터를 쓰는 클래스
 */
class NfcWriteActivity : Activity(), View.OnClickListener {

    /**
     * Log tag for every Log.d call in this activity.
     */
    private val TAG: String = "NfcWriteActivity"

    val ACTION_ADAPTER_STATE_CHANGED = "android.nfc.action.ADAPTER_STATE_CHANGED"
    /**
     * The state receiver in initializeNfc reads the new adapter state from this extra, with -1 as
     * the default, which matches none of the STATE_* values below.
     */
    val EXTRA_ADAPTER_STATE = "android.nfc.extra.ADAPTER_STATE"
    val STATE_INTENT_PROCESSED = "org.ndeftools.util.activity.state.intent_processed"

    /**
     * These mirror the NfcAdapter state constants. The receiver acts only on STATE_OFF and
     * STATE_ON and ignores both turning states.
     */
    val STATE_OFF = 1
    val STATE_TURNING_ON = 2
    val STATE_ON = 3
    val STATE_TURNING_OFF = 4

    /**
     * Added to the foreground-dispatch filters; processIntent only logs an intent with this
     * action.
     */
    private val ACTION_TAG_LEFT_FIELD = "android.nfc.action.TAG_LOST"

    /**
     * Stays null when the device has no NFC feature or adapter; onResume and onPause skip all NFC
     * work in that case.
     */
    protected var nfcAdapter: NfcAdapter? = null
    /**
     * Cached enabled state, set by detectInitialNfcState and refreshed by detectNfcStateChanges;
     * it is only logged.
     */
    protected  var nfcEnabled: Boolean = false
    /**
     * Filter for the state receiver, which is registered in onResume and unregistered in onPause.
     */
    private val nfcStateChangeIntentFilter: IntentFilter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
    /**
     * Relaunches this activity with SINGLE_TOP, so a tag seen while it is on top arrives through
     * onNewIntent instead of creating a new instance.
     */
    protected var nfcPendingIntent: PendingIntent? = null
    protected var nfcStateChangeBroadcastReceiver: BroadcastReceiver? = null
    /**
     * True while foreground dispatch is enabled; enableForeground and disableForeground check it
     * so that each acts only on a real transition.
     */
    protected var foreground: Boolean = false

    /**
     * Set by startDetecting and by the outcome of GetNfcInformaion; onResume and the state
     * receiver enable dispatch only while it is true.
     */
    protected var detecting : Boolean =false
    /**
     * Makes onResume handle the current intent once; onNewIntent clears it whenever a new intent
     * arrives.
     */
    protected var intentProcessed : Boolean = false
    protected var nxpMifareClassic : Boolean = false

    /**
     * Four filters in the order NDEF, TAG, TECH, tag-lost; enableForeground passes them with null
     * tech lists.
     */
    protected var writeTagFilters: Array<IntentFilter>? = null

    private lateinit var mContext : Context

    var listOfData: List<DataRead> ?=null
    private var _path:String?=null
    var list:ListView?=null

    /**
     * Created in onCreate before the dialog, the thread and the timer, all of which post to it.
     */
    private var mWriteHandler : WriteMessageHandler ?= null
    /**
     * The tag image of MAX_RF_ID_DATA_LENGTH bytes. It is zeroed in onCreate, refilled by
     * ParsingTo2048byte, and the same array is given to each write thread and read by
     * Util.GetItemName and Util.GetLotName.
     */
    private val m_nfc_write_data : ByteArray = ByteArray(SettingData.MAX_RF_ID_DATA_LENGTH)

    var startAddressString: String? = null
    var sNbOfBlock: String? = null
    var nbblocks = 0
    /**
     * Holds the last system-info reply; GetNfcInformaion treats a first byte of 0xAA as no tag.
     */
    var GetSystemInfoAnswer: ByteArray ?=null
    var addressStart: ByteArray?=null
    var ReadMultipleBlockAnswer: ByteArray ?=null
    var numberOfBlockToRead: ByteArray?=null

    private var mNfcInfo : NfcInfo? = null
    /**
     * Created once in onCreate; ShowProgressDialog creates a new one only if this is null.
     */
    private var mProgressDlg : CustomProgressDialog? = null
    private var mInfoDlg : CustomInformationDialog? = null
    private var mTypeDlg: CustomTypeSelectDialog? = null
    /**
     * Loop flag for TimerRunner. run() sets it true, and onDestroy or the move to the search
     * screen clear it.
     */
    private var mIsTimeRunning : Boolean = false
    /**
     * True from Start until Stop, the server button or a new TimerRunner run; while it is true,
     * each timer pass skips the tag query.
     */
    private var mIsReadRun : Boolean = false
    private var mTimerThread : Thread?=null
    /**
     * Replaced by a fresh thread on each Start; RunWriteStop and the progress-cancel message act
     * on whichever instance is current.
     */
    private var mNfcThread : NfcReadWriteThread? = null

    /**
     * Default of 3, overwritten from preferences in onCreate and passed to each write thread when
     * it starts.
     */
    private var mWriteWaitTime : Int = 3

    var catValueBlocks:Array<String?> ?=null
    var catBlocks:Array<String?> ?=null

    // Called when the activity is first created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A write started before any data is loaded hands the thread this zero-filled buffer.
        Arrays.fill(m_nfc_write_data, 0x00)

        setContentView(R.layout.nfc_write)

        mContext = this

        mWriteHandler = WriteMessageHandler()

        mNfcInfo = NfcInfo()

        // The transparent background removes the default dialog frame, so only the custom layout
        // shows.
        mProgressDlg = CustomProgressDialog(mContext, mWriteHandler!!)
        mProgressDlg!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Built but not started, because a Java Thread can run only once; RunWriteStart creates
        // and starts a new instance for every write.
        mNfcThread = NfcReadWriteThread(mContext, mWriteHandler)

        // Polling starts here, before the NFC setup below, and runs across pause and resume until
        // mIsTimeRunning is cleared.
        mTimerThread = Thread(TimerRunner())
        mTimerThread!!.start()

        findViewById<Button>(R.id.btn_write_start).setOnClickListener(this)
        findViewById<Button>(R.id.btn_write_stop).setOnClickListener(this)
        findViewById<Button>(R.id.btn_write_share).setOnClickListener(this)
        findViewById<Button>(R.id.btn_write_file).setOnClickListener(this)
        findViewById<Button>(R.id.btn_write_server).setOnClickListener(this)

        findViewById<Button>(R.id.btn_idchip_txt_clear).setOnClickListener(this)
        findViewById<Button>(R.id.btn_idchip_txt_copy).setOnClickListener(this)
        findViewById<Button>(R.id.btn_idchip_txt_paste).setOnClickListener(this)

        Log.d(TAG, "onCreate intent : " + intent)

        // Extra from the caller. When it is present, the three info labels are filled, and strData
        // is parsed into the image only if str_key_result equals "true", ignoring case.
        val objectInfo: ServerItemInfo? = intent.getSerializableExtra("ObjectData") as ServerItemInfo?
        if (objectInfo != null)
        {
            val nCartridgeType: Int = objectInfo.n_cartridge_type
            val strCartridgeType: String? = objectInfo.str_cartridge_type
            val strKeyResult: String? = objectInfo.str_key_result
            val strData: String? = objectInfo.str_data
            val strItemName: String? = objectInfo.str_item_name
            val strLotName: String? = objectInfo.str_lot_name

            Log.d(TAG, "onCreate NfcWrite nCartridgeType : " + nCartridgeType)
            Log.d(TAG, "onCreate NfcWrite strCartridgeType : " + strCartridgeType)
            Log.d(TAG, "onCreate NfcWrite strItemName : " + strItemName)
            Log.d(TAG, "onCreate NfcWrite strLotName : " + strLotName)

            findViewById<TextView>(R.id.tv_write_info_type).setText(strCartridgeType)
            findViewById<TextView>(R.id.tv_write_info_item_name).setText(strItemName)
            findViewById<TextView>(R.id.tv_write_info_lot_name).setText(strLotName)

            if( strKeyResult != null && strKeyResult.equals("true", ignoreCase = true) )
            {
                SetIDChipData(strData)
            }
        }

        // Read after any parse above; it only affects threads started later by RunWriteStart.
        mWriteWaitTime = NfcPreferenceManager.GetPrefWriteWait(mContext)

        // Both checks are needed. Without an adapter, nfcAdapter stays null and the dispatch and
        // receiver calls in onResume and onPause are skipped.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) &&
            NfcAdapter.getDefaultAdapter(this) != null) {
            Log.d(TAG, "NFC feature found")
            onNfcFeatureFound()
        } else {
            // NFC not supported on this device
            Log.d(TAG, "NFC feature not found")
        }
    }

    /**
     * initializeNfc must run first because detectInitialNfcState dereferences nfcAdapter.
     */
    protected fun onNfcFeatureFound() {
        initializeNfc()
        detectInitialNfcState()
    }

    /**
     * Tag intents from the SINGLE_TOP pending intent arrive here while the activity is paused.
     * Clearing intentProcessed and replacing the intent lets the onResume that follows handle the
     * new tag.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
        intentProcessed = false
        setIntent(intent)
    }

    /**
     * startDetecting enables dispatch only on the first resume. On later resumes detecting is
     * already true, so the explicit enableForeground below re-enables dispatch that onPause turned
     * off.
     */
    override fun onResume() {
        super.onResume()
        startDetecting()
        Log.d(TAG, "onResume detecting : " + detecting)
        if (nfcAdapter != null) {
            if (nfcAdapter!!.isEnabled() && detecting) {
                enableForeground()
            }
            detectNfcStateChanges()
            startDetectingNfcStateChanges()
        }
        // Example: a launcher start has action MAIN, so processIntent only logs "Ignore action"
        // and the flag stays true until onNewIntent clears it.
        if (!intentProcessed) {
            intentProcessed = true
            processIntent()
        }
    }

    /**
     * Turns dispatch off and unregisters the receiver but leaves detecting as it is, which is why
     * onResume re-enables dispatch directly.
     */
    override fun onPause() {
        super.onPause()

        if (nfcAdapter != null) {
            disableForeground()
            stopDetectingNfcStateChanges()
        }
    }

    /**
     * Clearing the flag ends TimerRunner after its current pass, up to one 800 ms sleep later; the
     * write thread only gets a stop request.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy NFC APPS ACTIVITY")
        super.onDestroy()

        mIsTimeRunning = false

        RunWriteStop()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_write_start -> {
                Log.d(TAG, "onClick btn_write_start")
                // From the next timer pass on, no system-info query is sent while this write runs.
                // Start is disabled first, so a second tap cannot start a second thread.
                mIsReadRun = true
                SetStartButtonEnble(SettingData.NFC_BTN_OFF)
                RunWriteStart()
            }
            R.id.btn_write_stop -> {
                Log.d(TAG, "onClick btn_write_start")
                // Re-enables Start and lets polling resume; RunWriteStop signals the thread only
                // if it is still alive.
                mIsReadRun = false
                SetStartButtonEnble(SettingData.NFC_BTN_ON)
                RunWriteStop()
            }
            R.id.btn_write_share -> {
                // Shares the editor text as plain text through the system chooser.
                val intent1 = Intent()
                intent1.action = Intent.ACTION_SEND
                intent1.type = "text/plain"
                intent1.putExtra(Intent.EXTRA_TEXT, findViewById<EditText>(R.id.ev_write_nfc_data).text.toString())
                startActivity(Intent.createChooser(intent1, "Share via"))
            }

            R.id.btn_write_file -> {
                // Labels are reset before browsing and refilled only when onActivityResult gets
                // RESULT_OK with data that parses.
                InitCartridgeInfo()
                val intent = Intent(this, NfcFileBrowserActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The result comes back in onActivityResult under CMD_GET_FILE_PATH.
                startActivityForResult(intent, SettingData.CMD_GET_FILE_PATH)
            }

            R.id.btn_write_server -> {

                // Any write is stopped; polling is stopped only when the screen is left.
                // Clearing mIsTimeRunning ends TimerRunner for this instance.
                mIsReadRun = false
                SetStartButtonEnble(SettingData.NFC_BTN_ON)
                RunWriteStop()

                // Without a network the user stays on this screen with writing stopped, Start
                // enabled and polling still running.
                if( Util.CheckNetworkConnect(mContext) )
                {
                    mIsTimeRunning = false
                    val intent = Intent(this, NfcSearchActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
                else
                {
                    Toast.makeText(mContext, "Please try connecting to the network.", Toast.LENGTH_LONG).show()
                }
            }

            R.id.btn_idchip_txt_clear -> {
                // Only the screen is cleared; m_nfc_write_data keeps the last parsed image, which
                // a following Start would still write.
                InitCartridgeInfo()
                findViewById<EditText>(R.id.ev_write_nfc_data).setText("")
            }
            R.id.btn_idchip_txt_copy -> {
                copyText()
            }
            R.id.btn_idchip_txt_paste -> {
                InitCartridgeInfo()
                pasteText()
            }
        }
    }

    /**
     * Confirmation dialog: Yes finishes the activity, No only closes the dialog.
     */
    private fun AskQuit() {
        val adb = AlertDialog.Builder(this)
        adb.setMessage(R.string.rfid_menu_app_off)
        adb.setPositiveButton("Yes") { dialog, which ->
            QuitAll()
        }
        adb.setNegativeButton("No") { dialog, which ->
        }
        adb.show()
    }

    private fun QuitAll() {
        finish()
    }

    protected fun initializeNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Mutable so the system can add the tag extras to the intent it delivers.
        nfcPendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, this::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )
        val tagIntentFilter = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        val ndefIntentFilter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        val techIntentFilter = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        val tagLeftFieldIntentFilter = IntentFilter(ACTION_TAG_LEFT_FIELD)
        writeTagFilters = arrayOf(ndefIntentFilter, tagIntentFilter, techIntentFilter, tagLeftFieldIntentFilter)

        // onReceive acts only on final ON or OFF states. On ON, while detecting, it re-enables
        // dispatch, and the foreground flag blocks a double enable. Either state refreshes the
        // cached nfcEnabled.
        nfcStateChangeBroadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val state =
                        intent.getIntExtra(EXTRA_ADAPTER_STATE, -1)

                    Log.d(TAG, "onReceive state " + state)
                    if (state == STATE_OFF || state == STATE_ON) {
                        runOnUiThread {
                            if (state == STATE_ON && detecting) {
                                Log.d(TAG, "onReceive enableForeground")
                                enableForeground()
                            }
                            Log.d(TAG, "onReceive detectNfcStateChanges")
                            detectNfcStateChanges()
                        }
                    }
                }
            }
    }

    /**
     * Requires a non-null nfcAdapter, which is why only onNfcFeatureFound calls it, after
     * initializeNfc.
     */
    protected fun detectInitialNfcState() {
        nfcEnabled = nfcAdapter!!.isEnabled
        if (nfcEnabled) {
            Log.d(TAG, "NFC is enabled")
        } else {
            Log.d(TAG, "NFC is disabled")
        }
    }

    /**
     * Called from onResume and from the state receiver, which is registered only between onResume
     * and onPause, so dispatch is enabled only while the activity is resumed.
     */
    protected fun enableForeground() {
        if (!foreground) {
            Log.d(TAG, "Enable nfc forground mode")
            if (nfcAdapter != null) {
                nfcAdapter!!.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null)
                foreground = true
            }
        }
    }

    /**
     * Compares the cached value with the adapter's live state and updates the cache on a change;
     * apart from logging it has no other effect.
     */
    protected fun detectNfcStateChanges() {
        val wasEnabled: Boolean = nfcEnabled
        Log.d(TAG, "Detect NFC state changes while previously " + ((if ((wasEnabled)) "enabled" else "disabled")))
        val isEnabled: Boolean = nfcAdapter!!.isEnabled
        if (nfcEnabled != isEnabled) {
            Log.d(TAG, "NFC state change detected; NFC is now " + ((if ((!isEnabled)) "disabled" else "enabled")))
            nfcEnabled = isEnabled
        } else {
            Log.d(TAG, "NFC state remains " + ((if ((!isEnabled)) "disabled" else "enabled")))
        }
    }

    /**
     * Paired with stopDetectingNfcStateChanges in onPause, so each unregister matches one
     * register.
     */
    fun startDetectingNfcStateChanges() {
        registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter)
    }

    fun stopDetectingNfcStateChanges() {
        unregisterReceiver(nfcStateChangeBroadcastReceiver)
    }

    /**
     * Only TAG_DISCOVERED reads the tag. Intents that arrive with the NDEF, TECH or tag-lost
     * action are only logged and leave the tag labels unchanged.
     */
    fun processIntent() {
        val receivedIntent = getIntent()
        Log.d(TAG, "processIntent : "+receivedIntent)
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == receivedIntent.action) {
            Log.d(TAG, "Process NDEF discovered action")
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED == receivedIntent.action) {
            Log.d(TAG, "Process TAG discovered action")
            GetNfcInformaion(receivedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG))
            // Set after the call, so detecting ends up true even when GetNfcInformaion has just
            // set it false on failure.
            detecting = true
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED == receivedIntent.action) {
            Log.d(TAG, "Process TECH discovered action")
        } else if (ACTION_TAG_LEFT_FIELD == receivedIntent.action) {
            Log.d(TAG, "Process tag lost action")
        } else {
            Log.d(TAG, "Ignore action " + receivedIntent.action)
        }
    }

    /**
     * Guarded by the foreground flag, so a second onPause without a resume does nothing.
     */
    protected fun disableForeground() {
        if (foreground) {
            Log.d(TAG, "Disable nfc forground mode")
            nfcAdapter!!.disableForegroundDispatch(this)
            foreground = false
        }
    }

    /**
     * Enables dispatch only on the first call; onResume relies on this and re-enables dispatch
     * itself afterwards.
     */
    protected fun startDetecting() {
        if (!detecting) {
            enableForeground()
            detecting = true
        }
    }

    protected fun stopDetecting() {
        if (detecting) {
            disableForeground()
            detecting = false
        }
    }

    /**
     * Both callers run on the main thread. processIntent passes only the tag, so the system-info
     * command is sent here; the handler passes the reply the timer already got, so none is sent.
     * Returns true only when the reply decodes, after filling the four tag labels.
     */
    private fun GetNfcInformaion( tag_info : Tag?, answer : ByteArray? = null ) : Boolean
    {
        // Set Current Tag in DataDevice
        val dataDevice = this.application as DataDevice
        // Storing the tag here is what TimerRunner queries on later passes; a poll stores the same
        // tag again.
        dataDevice.currentTag = tag_info


        // A poll brings the tag's answer from TimerRunner's thread; a new tag is asked here.
        GetSystemInfoAnswer = answer ?: NFCCommand.SendGetSystemInfoCommandCustom(tag_info, this.application as DataDevice)
        Log.d(TAG, String.format("GetNfcInformaion GetSystemInfoAnswer : 0x%02X ", GetSystemInfoAnswer!![0]) )
        // A first byte of 0xAA is handled as no tag: the labels go back to "Ready" and detecting
        // is cleared.
        if( GetSystemInfoAnswer!![0] == 0xAA.toByte() )
        {
            Log.d(TAG, "GetNfcInformaion 0xAA" )
            // Posted through the handler, so the status text changes only after this call returns
            // to the main looper.
            notifySendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0, 0, "Not detect tag")
            SetTagInfo(SettingData.NFC_TAG_INFO_INIT, null)
            detecting = false
            return false
        }
        else
        {
            if( Util.DecodeGetSystemInfoResponse(mContext, GetSystemInfoAnswer) )
            {
                Log.d(TAG, "GetNfcInformaion Success" )

                notifySendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0, 0, "Success tag information")

                // Labels are read from DataDevice after Util.DecodeGetSystemInfoResponse has
                // accepted the reply.
                findViewById<TextView>(R.id.tv_write_uid).setText( dataDevice.uid )
                findViewById<TextView>(R.id.tv_write_manufacturer).setText( dataDevice.manufacturer )
                findViewById<TextView>(R.id.tv_write_product).setText( dataDevice.productName )
                findViewById<TextView>(R.id.tv_write_protocol).setText( dataDevice.techno )

                detecting = true

                return true
            }
            else
            {
                Log.d(TAG, "GetNfcInformaion Not detect tag" )
                notifySendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0, 0, "Not detect tag information")
                detecting = false
            }
        }

        return false
    }


    // 데이터 쓰기 시작
    private fun RunWriteStart()
    {
        // Configured before start(): a new thread gets the command type, the shared buffer and the
        // wait time. Later SetIDChipData calls hand the buffer to this same instance again.
        mNfcThread = NfcReadWriteThread(mContext, mWriteHandler)
        mNfcThread!!.set_command_type( SettingData.NFC_WRITE_START )
        mNfcThread!!.set_write_data( m_nfc_write_data )
        mNfcThread!!.set_wait_time_write( mWriteWaitTime )
        mNfcThread!!.start()
    }

    // 데이터 쓰기 중지
    private fun RunWriteStop()
    {
        // Only raises the stop flag on a live thread and returns without waiting for it to end.
        if( mNfcThread != null )
        {
            if( mNfcThread!!.isAlive() )
            {
                mNfcThread!!.set_thread_stop(true)
            }
        }
    }

    /**
     * Handler.sendMessage may be called from any thread, so TimerRunner uses this too. arg1, arg2
     * and obj are copied only for the two codes listed; any other code is sent with just what set.
     */
    private fun notifySendHandler(what: Int, arg1: Int, arg2: Int, obj: Any?)
    {
        val msg: Message = mWriteHandler!!.obtainMessage()
        msg.what = what
        when( what )
        {
            SettingData.NFC_UI_READ_TAG_UPDATE ->
            {
                msg.arg1 = arg1
                msg.arg2 = arg2
                msg.obj = obj
            }

            SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG ->
            {
                msg.arg1 = arg1
                msg.arg2 = arg2
                msg.obj = obj
            }
        }
        mWriteHandler!!.sendMessage(msg)
    }


    /**
     * Only NFC_TAG_INFO_INIT changes the labels, setting all four to "Ready"; any other status
     * leaves them as they are.
     */
    private fun SetTagInfo( status: Int, data_device: DataDevice? ) {
        if (status == SettingData.NFC_TAG_INFO_INIT) {
            findViewById<TextView>(R.id.tv_write_uid).setText("Ready")
            findViewById<TextView>(R.id.tv_write_manufacturer).setText("Ready")
            findViewById<TextView>(R.id.tv_write_product).setText("Ready")
            findViewById<TextView>(R.id.tv_write_protocol).setText("Ready")
        }
    }

    /**
     * NFC_BTN_OFF grays and disables the Start button; any other value restores black text and
     * enables it.
     */
    private fun SetStartButtonEnble( status : Int )
    {
        //status => 0 : false

        if( status == SettingData.NFC_BTN_OFF )
        {
            findViewById<Button>(R.id.btn_write_start).setTextColor(mContext.getResources().getColor(R.color.gray))
            findViewById<Button>(R.id.btn_write_start).isEnabled = false
        }
        else
        {
            findViewById<Button>(R.id.btn_write_start).setTextColor(mContext.getResources().getColor(R.color.black))
            findViewById<Button>(R.id.btn_write_start).isEnabled = true
        }
    }

    /**
     * The editor is blanked, then set once with text built from every item in order; an empty list
     * leaves it empty.
     */
    private fun SetNfcData(nfc_data: ArrayList<String>) {
        var _Highlight: String = ""
        findViewById<EditText>(R.id.ev_write_nfc_data).setText(_Highlight)

        val length = nfc_data.size
        for (i in 0 until length) {

            _Highlight = """
            ${_Highlight}${nfc_data[i]}
            
            """.trimIndent()
        }
        findViewById<EditText>(R.id.ev_write_nfc_data).setText(_Highlight)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode)
        {
            // The only request code handled. A cancelled or empty result leaves the labels at the
            // "-" that the file button set before browsing.
            SettingData.CMD_GET_FILE_PATH ->
            {
                Log.d(TAG, "onActivityResult resultCode : " + resultCode)
                if (resultCode == Activity.RESULT_OK) {
                    val objectFile: ServerItemInfo = data!!.getSerializableExtra("ObjectData") as ServerItemInfo
                    val  strFilePath : String? = objectFile.str_file_data
                    val strCartridgeType: String? = objectFile.str_cartridge_type
                    val nCartridgeType: Int = objectFile.n_cartridge_type
                    Log.d(TAG, "onActivityResult strFilePath : " + strFilePath)
                    Log.d(TAG, "onActivityResult str_cartridge_type : " + strCartridgeType)
                    Log.d(TAG, "onActivityResult n_cartridge_type : " + nCartridgeType)

                    if (strFilePath != null)
                    {
                        if( strFilePath.length > 0 )
                        {
                            // str_file_data is parsed as ID-chip text, not opened as a path.
                            val bIsValid: Boolean =  SetIDChipData(strFilePath)
                            if( bIsValid == false )
                            {
                                // On invalid data this placeholder replaces the dump that
                                // SetIDChipData has just written.
                                findViewById<EditText>(R.id.ev_write_nfc_data).setText("RFID Write data")
                                findViewById<TextView>(R.id.tv_write_info_type).setText("-")
                                findViewById<TextView>(R.id.tv_write_info_item_name).setText("-")
                                findViewById<TextView>(R.id.tv_write_info_lot_name).setText("-")
                            }
                            else
                            {
                                findViewById<TextView>(R.id.tv_write_info_type).setText(strCartridgeType)
                                // Item and lot names are read from the freshly parsed image, using
                                // the cartridge type from the result.
                                findViewById<TextView>(R.id.tv_write_info_item_name).setText(Util.GetItemName(nCartridgeType, m_nfc_write_data))
                                findViewById<TextView>(R.id.tv_write_info_lot_name).setText(Util.GetLotName(nCartridgeType, m_nfc_write_data))
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * The dump is redrawn and the buffer pushed to the current thread even when parsing fails. A
     * failure on a field that is too long keeps the lines already parsed over the 0xFF fill, while
     * an exception leaves the buffer all zeros.
     */
    private fun SetIDChipData(strIdChip: String?) : Boolean
    {
        // The !! throws on a null argument, so callers pass the text only once they have it.
        val bIsValid: Boolean = ParsingTo2048byte(strIdChip!!)

        SetParsingIchroma()

        if( mNfcThread != null )
            mNfcThread!!.set_write_data(m_nfc_write_data)

        return bIsValid
    }

    /**
     * Writes the whole buffer as rows of five bytes, each labelled with a three-digit hex address.
     * Example: bytes 0 to 4, all 0xFF, give "IDW 0x000:  FF FF FF FF FF \r\n", and the next row
     * starts at 0x005. A Byte formatted with %02X prints its unsigned value, so -1 shows as FF.
     */
    private fun SetParsingIchroma()
    {
        val nCnt : Int = SettingData.MAX_RF_ID_DATA_LENGTH
        val nCnt_Col : Int = 5
        var strTmp: String = ""
        var strTmp1: String = ""
        var strResult: String = ""

        for( idxValue in 0 until nCnt step nCnt_Col )
        {
            strTmp = String.format("IDW 0x%03X: ", idxValue)

            for( idx2 in 0 until nCnt_Col )
            {
                // Guards the last row when the buffer length is not a multiple of five.
                if( (idxValue+idx2) < nCnt )
                {
                    strTmp1 = String.format(" %02X", m_nfc_write_data.get(idxValue+idx2))
                    strTmp = strTmp + strTmp1
                }
            }

            strTmp = strTmp + " \r\n"

            strResult = strResult + strTmp
        }

        // This format parses back through ParsingTo2048byte: "0x" is stripped, and the hex after
        // "IDW " and before ':' becomes the start address.
        findViewById<EditText>(R.id.ev_write_nfc_data).setText( strResult )
    }

    /**
     * 1 shows the dialog, creating it first if needed; any other value dismisses it if it exists.
     */
    private fun ShowProgressDialog(is_show: Int) {
        if (is_show == 1) {
            if (mProgressDlg == null) {
                mProgressDlg = CustomProgressDialog(this, mWriteHandler!!)
                mProgressDlg!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            mProgressDlg!!.show()
        } else {
            if (mProgressDlg != null) {
                mProgressDlg!!.dismiss()
            }
        }
    }

    /**
     * Steps are ignored unless the dialog exists and is showing.
     */
    private fun StepProgressDialog(step_count: Int) {
        if (mProgressDlg != null) {
            if (mProgressDlg!!.isShowing()) {
                mProgressDlg!!.SetProgressStep(step_count)
            }
        }
    }

    /**
     * A Handler built with no Looper binds to the creating thread's Looper. Since onCreate builds
     * this one, every branch below runs on the main thread, including GetNfcInformaion on the
     * polling path.
     */
    inner class WriteMessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {

                SettingData.NFC_UI_READ_TAG_UPDATE ->
                {
                    // Set Current Tag in DataDevice
                    val dataDevice = application as DataDevice
                    Log.d(TAG, "NFC_UI_READ_TAG_UPDATE getCurrentTag :  " + dataDevice.currentTag)
                    // The timer's reply bytes ride in obj, so GetNfcInformaion decodes them
                    // without sending another command.
                    GetNfcInformaion( dataDevice.currentTag, msg.obj as ByteArray? )
                }

                SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG ->
                {
                    val tmpTextView : TextView? = findViewById((R.id.tv_write_status))
                    tmpTextView!!.setText( msg.obj as String )
                }

                SettingData.NFC_UI_READ_TRHEAD_TAG_UPDATE ->
                {
                    // obj must be a DataDevice, or the cast throws; with NFC_TAG_INFO_SET,
                    // SetTagInfo leaves the labels unchanged.
                    val data_device: DataDevice = msg.obj as DataDevice
                    Log.d(TAG, "pdk NFC_UI_READ_TRHEAD_TAG_UPDATE getCurrentTag :  " + data_device.currentTag)

                    SetTagInfo( SettingData.NFC_TAG_INFO_SET, data_device )
                }

                SettingData.NFC_UI_WRITE_TRHEAD_TAG_CLEAR ->
                {
                    SetTagInfo( SettingData.NFC_TAG_INFO_INIT, null )
                }

                SettingData.NFC_UI_WRITE_TRHEAD_TOAST_MSG ->
                {
                    Util.showToast(mContext, msg.obj as String )
                }

                SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_STATUS ->
                {
                    ShowProgressDialog( msg.arg1 )
                }

                SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_STEP ->
                {
                    StepProgressDialog( msg.arg1 )
                }

                SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_CANCEL ->
                {
                    // The progress-cancel path calls set_writing_stop, unlike RunWriteStop, which
                    // calls set_thread_stop; both apply only to a live thread.
                    if( mNfcThread != null )
                    {
                        if( mNfcThread!!.isAlive() )
                        {
                            mNfcThread!!.set_writing_stop(true)
                        }
                    }
                }
            }//end of when(msg.what)
        }
    }

    /**
     * Polls every 800 ms while no write runs. Each pass posts a status line, asks the tag stored
     * in DataDevice for its system info and hands the answer to the handler. mIsReadRun pauses
     * polling during a write. Clearing mIsTimeRunning ends the loop, and only onCreate starts it.
     */
    inner class TimerRunner : Runnable
    {
        override fun run() {

            // mIsReadRun is reset here as well, so a new run always starts in polling mode.
            mIsTimeRunning = true
            mIsReadRun = false
            while( mIsTimeRunning )
            {
                try
                {
                    // Sleeps before each pass, so the first query goes out about 800 ms after
                    // start and a cleared flag is seen at most one sleep later.
                    SystemClock.sleep(800)
                    if( mIsReadRun == false )
                    {
                        notifySendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0, 0,
                            "Wait tag information")
                        // Sent on the timer thread with whatever tag DataDevice holds at that
                        // moment; only the reply travels to the main thread.
                        notifySendHandler(SettingData.NFC_UI_READ_TAG_UPDATE, 0, 0, NFCCommand.SendGetSystemInfoCommandCustom((application as DataDevice).currentTag, application as DataDevice))
                    }
                }
                catch (e: Exception)
                {
                    // Catching here keeps the loop alive after a failed pass; the next pass tries
                    // again.
                    e.printStackTrace()
                }
            }
        }
    }

    private fun copyText()
    {
        // Copies the editor text, whether a hex dump or raw pasted text, to the clipboard as plain
        // text.
        var manager: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        var data = ClipData.newPlainText("RFID Chip Data", findViewById<EditText>(R.id.ev_write_nfc_data).text.toString() )
        manager.setPrimaryClip(data)
    }

    private fun pasteText()
    {
        // The dialog supplies the cartridge type; the clipboard is read only when its OK button is
        // pressed.
        mTypeDlg = CustomTypeSelectDialog(this, "")
        mTypeDlg!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mTypeDlg!!.show()

        mTypeDlg!!.findViewById<Button>(R.id.bt_ok).setOnClickListener()
        {
            val nTypeSelect = mTypeDlg!!.GetCartridgeType()

            var manager: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            Log.d(TAG, "pasteText Cartridge Type : " + nTypeSelect)

            // 클립보드가 비어있으면 무시 사용해줍니다.
            if(manager.hasPrimaryClip())
            {
                // 클립보드에 data 가 있으면 텍스트를 꺼냅니다.
                val clipData : ClipData =  manager.getPrimaryClip()!!
                // Only the first clip item is used.
                val text : CharSequence? = clipData.getItemAt(0).text
                findViewById<EditText>(R.id.ev_write_nfc_data).setText( text )

                // Replaces the pasted text in the editor with the dump of the parsed buffer. Text
                // that doesn't parse leaves the labels at "-".
                if( SetIDChipData( text.toString() ) == false )
                {
                    mTypeDlg!!.dismiss()
                    return@setOnClickListener
                }

                // SERVER_CARTRIDGE_ICHROMA selects the first label; every other type gets the
                // second.
                if( nTypeSelect == SettingData.SERVER_CARTRIDGE_ICHROMA )
                    findViewById<TextView>(R.id.tv_write_info_type).setText("ichroma")
                else
                    findViewById<TextView>(R.id.tv_write_info_type).setText("AFIAS-6")
                // Names are derived from the parsed image with the chosen type, as
                // onActivityResult does with the file's type.
                findViewById<TextView>(R.id.tv_write_info_item_name).setText( Util.GetItemName( nTypeSelect, m_nfc_write_data ) )
                findViewById<TextView>(R.id.tv_write_info_lot_name).setText( Util.GetLotName( nTypeSelect, m_nfc_write_data ) )
            }

            // Also dismisses when the clipboard had no clip, leaving the editor and labels
            // untouched.
            mTypeDlg!!.dismiss()
        }
    }

    /**
     * Splits on runs of CR and LF and first fills the buffer with 0xFF, so any byte no line names
     * stays 0xFF. Lines shorter than two characters, or than three after removing "0x" and "?",
     * are skipped, as are lines starting with '#' or CR. Named fields occupy bytes 1 to 15, 16 to
     * 35, 36 to 47 and 50 to 59.
     */
    private fun ParsingTo2048byte(strOriginTxt: String): Boolean
    {
        val temp = strOriginTxt.split( "[\r\n]+".toRegex() )

        var strTmp: String = ""
        var strTmp1: String = ""
        var start_index: Int = 0

        var n_cnt_string_list : Int = 0 //total Cnt

        n_cnt_string_list = temp.size

        Arrays.fill(m_nfc_write_data, 0xFF.toByte())

        strTmp = "ParsingTo2048byte_AFIAS n_cnt_string_list : " + n_cnt_string_list
        Log.d(TAG, strTmp)

        for( str_list in 0 until n_cnt_string_list )
        {
            var string_list : String = ""

            try {
                strTmp = temp[str_list]

                if( strTmp != null && strTmp.length < 2 )
                {
                    Log.d(TAG, "String value less than 3")
                    continue
                }

                strTmp = strTmp.replace("0x", "")

                var key1 : String = ""
                var key2 : String = ""
                var nKeyIndex2: Int = 0
                var nSizeKey1 : Int = 0

                strTmp = strTmp.replace("?", "")
                string_list = strTmp

                Log.d(TAG, String.format("ParsingTo2048byte_ICHROMA 22 num : %03d string_list : %s ", str_list, string_list))

                // IDW Parsing
                if( string_list != null && string_list.length < 3 )
                {
                    Log.d(TAG, "String value less than 3")
                    continue
                }

                if( string_list != null && (string_list.get(0) == '#' || string_list.get(0) == 13.toChar()) )
                {
                    Log.d(TAG, "Skipped SetIDChipData getAt(0) : " + string_list.get(0))
                    continue
                }
                else
                {
                    nKeyIndex2 = string_list.indexOf(':')

                    // Example: "IDW 0x010: 01 A2" becomes "IDW 010: 01 A2", so the address "010"
                    // is 16 and bytes 16 and 17 get 0x01 and 0xA2. A line with no ':' makes
                    // substring(0, -1) throw, which the catch reports as invalid.
                    if ( string_list.contains("IDW") )
                    {
                        key2 = string_list.substring(nKeyIndex2+1)

                        nSizeKey1 = nKeyIndex2
                        key1 = string_list.substring( 0, nSizeKey1 )

                        var nIndex = 0

                        var nTmpIndex : Int = 0

                        nIndex = string_list.indexOf( "IDW " )
                        Log.d(TAG, "n_index : " + nIndex )

                        strTmp = key1.substring(nIndex + 4)
                        Log.d(TAG, "strAddress : " + strTmp )

                        nIndex = Integer.parseInt( strTmp, 16 )
                        Log.d(TAG, "nAddress : " + nIndex )

                        start_index     = nIndex

                        strTmp1 = key2

                        var st = StringTokenizer(strTmp1)

                        nIndex = 0

                        while( st.hasMoreTokens() )
                        {
                            strTmp = st.nextToken()
                            // A token that is not hex throws and empties the image. A value above
                            // 0xFF keeps only its low 8 bits when stored; for example "1FF" is
                            // stored as 0xFF.
                            nIndex = Integer.parseInt( strTmp, 16 )

                            Log.d(TAG, "n_each_data : " + nIndex)

                            val idxAddress = start_index+nTmpIndex
                            // Addresses past the buffer end are dropped without error, so a long
                            // row near the end is cut short.
                            if( idxAddress < SettingData.MAX_RF_ID_DATA_LENGTH )
                            {
                                m_nfc_write_data[idxAddress] = nIndex.toByte()
                                Log.d(TAG, "m_nfc_write_data[] : " + m_nfc_write_data.get(idxAddress))
                            }

                            ++nTmpIndex
                        }
                    }


                    // Name Parsing
                    if( string_list.contains("idname") )
                    {
                        // The value is whatever follows the first space on the line. A value
                        // longer than 15 characters aborts the whole parse with false, leaving
                        // earlier lines in the buffer.
                        nKeyIndex2 = string_list.substring( string_list.indexOf(' ')+1 ).replace("\r", "").replace("\n", "").length
                        if( nKeyIndex2 > 15 )
                            return false

                        var strTmp1 : String = ""
                        // Unlike the other named fields, inner spaces are kept here and only CR
                        // and LF are removed.
                        strTmp1 = string_list.substring( string_list.indexOf(' ')+1 ).replace("\r", "").replace("\n", "")
                        Log.d(TAG, "idname 11 strTmp1 : " + strTmp1);

                        if( strTmp1.length < 15 )
                            strTmp1 = Util.padRight( strTmp1, 15 )
                        Log.d(TAG, "idname 22 strTmp1 : " + strTmp1);

                        for( idx in 0 until  strTmp1.length )
                        {
                            // Each char is stored by its code's low 8 bits, at offsets 1 to 15
                            // after padding to 15.
                            m_nfc_write_data[ 1+idx ] = strTmp1.get(idx).code.toByte()
                        }
                    }


                    // Lot Name Parsing
                    if( string_list.contains("idlotname") )
                    {
                        // Spaces, CR and LF are removed before the 20-character check; the padded
                        // value fills offsets 16 to 35, directly after the name field.
                        nKeyIndex2 = string_list.substring( string_list.indexOf(' ')+1 ).replace(" ", "").replace("\r", "").replace("\n", "").length
                        if( nKeyIndex2 > 20 )
                            return false

                        var strTmp1 : String = ""
                        strTmp1 = string_list.substring( string_list.indexOf(' ')+1 ).replace(" ", "").replace("\r", "").replace("\n", "")
                        Log.d(TAG, "idlotname 11 strTmp1 : " + strTmp1);

                        if( strTmp1.length < 20 )
                            strTmp1 = Util.padRight( strTmp1, 20 )
                        Log.d(TAG, "idlotname 22 strTmp1 : " + strTmp1);

                        for( idx in 0 until strTmp1.length )
                        {
                            m_nfc_write_data[ 16 + idx ] = strTmp1.get(idx).code.toByte()
                        }
                    }


                    // Exp Date Parsing
                    if( string_list.contains("idexp") )
                    {
                        // Limited to 12 characters after removing spaces; the padded value fills
                        // offsets 36 to 47.
                        nKeyIndex2 = string_list.substring( string_list.indexOf(' ')+1 ).replace(" ", "").replace("\r", "").replace("\n", "").length
                        if( nKeyIndex2 > 12 )
                            return false

                        var strTmp1 : String = ""
                        strTmp1 = string_list.substring( string_list.indexOf(' ')+1 ).replace(" ", "").replace("\r", "").replace("\n", "")
                        Log.d(TAG, "idexp 11 strTmp1 : " + strTmp1);

                        if( strTmp1.length < 12 )
                            strTmp1 = Util.padRight( strTmp1, 12 )
                        Log.d(TAG, "idexp 22 strTmp1 : " + strTmp1);

                        for( idx in 0 until strTmp1.length )
                        {
                            m_nfc_write_data[ 36 + idx ] = strTmp1.get(idx).code.toByte()
                        }
                    }


                    // Unit Parsing
                    if( string_list.contains("idunit") )
                    {
                        // Limited to 10 characters; the padded value fills offsets 50 to 59,
                        // leaving 48 and 49 to IDW lines or the 0xFF fill.
                        nKeyIndex2 = string_list.substring( string_list.indexOf(' ')+1 ).replace(" ", "").replace("\r", "").replace("\n", "").length
                        if( nKeyIndex2 > 10 )
                            return false

                        var strTmp1 : String = ""
                        strTmp1 = string_list.substring( string_list.indexOf(' ')+1 ).replace(" ", "").replace("\r", "").replace("\n", "")
                        Log.d(TAG, "idunit 11 strTmp1 : " + strTmp1);

                        if( strTmp1.length < 10 )
                            strTmp1 = Util.padRight( strTmp1, 10 )
                        Log.d(TAG, "idunit 22 strTmp1 : " + strTmp1);

                        for( idx in 0 until strTmp1.length )
                        {
                            m_nfc_write_data[ 50 + idx ] = strTmp1.get(idx).code.toByte()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any parse failure empties the image to 0x00 and reports the file as bad;
                // SetIDChipData still shows that zeroed image and returns false.
                Toast.makeText(this, "Please check IDCHIP text file.", Toast.LENGTH_SHORT).show()
                Arrays.fill(m_nfc_write_data, 0x00)
                e.printStackTrace()
                Log.d(TAG, "SetIDChipData Invalid Data 22")
                return false
            }
        }

        // Reached only when no line failed; lines that matched nothing still count as valid, so
        // text with no usable lines yields an all-0xFF image and true.
        return true
    }

    /**
     * Resets only the three cartridge labels to "-"; the buffer and the tag labels are left as
     * they are.
     */
    private fun InitCartridgeInfo()
    {
        findViewById<TextView>(R.id.tv_write_info_type).setText("-")
        findViewById<TextView>(R.id.tv_write_info_item_name).setText("-")
        findViewById<TextView>(R.id.tv_write_info_lot_name).setText("-")
    }
}
