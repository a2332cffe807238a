/*
 * Runs one NFC tag job on a background thread and reports each step to a UI Handler as Messages.
 * The caller sets the command type, wait times and optional write data, then starts the thread;
 * run() picks either the repeating read loop, the repeating write loop or a stop that only sets
 * this instance's flag. Both loops poll for a tag every 800 ms, then read all blocks and hand the
 * decoded data to the Handler, or write the buffered data block by block with progress messages.
 * The volatile stop flags are the shared state that setters or interrupt() on another thread use
 * to end the loops.
 */
package com.mitaro.rfid.apps.thread

import android.content.Context
import android.nfc.Tag
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.mitaro.rfid.apps.DataDevice
import com.mitaro.rfid.apps.Helper
import com.mitaro.rfid.apps.run.NFCCommand
import com.mitaro.rfid.apps.util.Util
import com.mitaro.rfid.apps.util.SettingData

/**
 * Both constructor arguments are stored as they are; most later steps dereference them with !!, so
 * a null context or handler fails once the thread runs.
 */
class NfcReadWriteThread(context: Context?, handler: Handler?): Thread()  {
    /**
     * Every status, progress and data update is posted here as a Message whose what field is a
     * SettingData code.
     */
    private var mMainHandler: Handler? = null
    private var mContext: Context? = null
    private val TAG: String = "NFC_NfcReadWriteThread"

    /**
     * Read once by run() to choose the action; a value that matches no branch, such as
     * NFC_THREAD_NONE or null, makes the thread end at once.
     */
    private var mCmdType: Int? = SettingData.NFC_THREAD_NONE
    /**
     * Holds the bytes that the write loop sends; it stays all zero until set_write_data copies
     * data in.
     */
    private var m_nfc_write_data: ByteArray = ByteArray(SettingData.MAX_RF_ID_DATA_LENGTH)

    /**
     * Volatile because other threads set it through the setters or interrupt() while the loops
     * here poll it.
     */
    @Volatile
    private var bIsThreadStopped: Boolean = false
    /**
     * Checked before each block in SendWriteMultipleBlockCommand, so setting it stops only the
     * write in progress; that method clears it again when it returns.
     */
    @Volatile
    private var bIsWritingStopped: Boolean = false

    /**
     * Pause in seconds after each read cycle, and after each successful write for the next field;
     * it becomes milliseconds later, so 3 gives a 3000 ms sleep.
     */
    private var mWaitTimeRead: Int = 3
    private var mWaitTimeWrite: Int = 3

    /**
     * Last raw read response, with the tag's flag byte at index 0 and the block data after it;
     * ReadNfcData sets it to null before reading.
     */
    public var mNfcData: ByteArray? = null

    init
    {
        mMainHandler = handler
        mContext = context
    }

//=================================================================================================
//Java Style Function
//=================================================================================================
    // 안전하게 쓰레드 종료시키는 방법
    fun stop_process()
    {
        // The loops test this flag only between steps, so a running sleep or tag command finishes
        // first.
        bIsThreadStopped = true
    }

    fun set_thread_stop(set_val: Boolean)
    {
        // run() sets the flag back to false when it starts, so calling this with true before
        // start() does not stop the loops.
        bIsThreadStopped = set_val
    }

    fun set_writing_stop(set_stop: Boolean)
    {
        bIsWritingStopped = set_stop
    }

    fun set_command_type(cmd_type: Int)
    {
        mCmdType = cmd_type;
    }

    fun set_wait_time_read(read_wait: Int)
    {
        mWaitTimeRead = read_wait
    }

    fun set_wait_time_write(write_wait: Int)
    {
        mWaitTimeWrite = write_wait
    }

    fun set_write_data(origin_data: ByteArray)
    {
        // Copies exactly MAX_RF_ID_DATA_LENGTH bytes, so a shorter origin_data makes
        // System.arraycopy throw IndexOutOfBoundsException and a longer one is cut off.
        System.arraycopy(origin_data, 0, m_nfc_write_data, 0, SettingData.MAX_RF_ID_DATA_LENGTH)
    }

//=================================================================================================
// rfid write thread main
//=================================================================================================

    override fun interrupt() {
        // The flag is set before the interrupt because SystemClock.sleep ignores interrupts; the
        // loops leave only once they next test the flag.
        bIsThreadStopped = true
        super.interrupt()
    }

    override fun run()
    {
        Log.d(TAG, "Run****")

        // Clearing the flag here means a stop sent before the thread started is lost; only a stop
        // that comes after this line ends the loops.
        bIsThreadStopped = false

        // 101: read start, 103: read stop, 150: write start, 151: write stop
        when(mCmdType)
        {
            SettingData.NFC_READ_START -> RunReadStart()
            SettingData.NFC_READ_STOP -> RunReadStop()
            SettingData.NFC_WRITE_START -> RunWriteStart()
            SettingData.NFC_WRITE_STOP -> RunWriteStop()
        }
    }

    private fun RunReadStart()
    {
        Log.d(TAG, "RunReadStart")

        // show read start message
        notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0,
                                "Start Read RFID")

        // Each pass waits for a tag, reads it, reports the result and then pauses for
        // mWaitTimeRead seconds, so one tag left in the field is read again after every pause.
        while(!bIsThreadStopped)
        {
            //---------------------------------------------------------------------------------
            // read start action
            //---------------------------------------------------------------------------------
            do
            {
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0,
                    "Wait tag detecting")
                var tag_detect = GetDetectTag()

                Log.d(TAG, "RunReadStart tag_detect : " + tag_detect.toString())

                // This break leaves only the inner detection loop; the outer loop exits at the
                // stop check below.
                if(bIsThreadStopped == true) {
                    break
                }

                // Sets the polling interval; the sleep also runs after a successful detection, so
                // every cycle takes at least 800 ms before the read.
                SystemClock.sleep(800)

            }while(tag_detect == false)

            // read start action
            notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0,
                "Success tag information")

            if(bIsThreadStopped == true) {
                break
            }

            // read rfid data
            notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0, "Send RFID command")
            ReadNfcData()

            notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0, "Display RFID data")
            // The read result is judged only from the bytes SetNfcData finds in mNfcData, not from
            // ReadNfcData's return value.
            var bReadResult = SetNfcData()

            // show read result message
            var szMsg = String.format("Success Reading ... Wait " + mWaitTimeRead + " sec")

            if(bReadResult == false) {
                szMsg = String.format("Fail Reading ... Wait " + mWaitTimeRead + " sec")
            }
            notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0,
                szMsg)

            SystemClock.sleep((mWaitTimeRead * 1000).toLong())

            Log.d(TAG, "RunReadStart bIsThreadStopped : " + bIsThreadStopped.toString())
        }

        Log.d(TAG, "RunReadStart stop")
    }

    private fun RunReadStop()
    {
        Log.d(TAG, "RunReadStop")
        // Sets only this instance's flag; run() cleared it just before, and no loop of this
        // instance is running to notice it.
        stop_process()

        Log.d(TAG, "RunReadSop bIsThreadStopped : " + bIsThreadStopped.toString())
    }

    private fun RunWriteStart()
    {
        Log.d(TAG, "RunWriteStart")

        // show write start message
        notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0,
            "Start Write RFID")

        // Same cycle as the read loop, but a successful write pauses for mWaitTimeWrite seconds
        // while a failed one goes straight back to detection.
        while(!bIsThreadStopped)
        {
            //---------------------------------------------------------------------------------
            // write start action
            //---------------------------------------------------------------------------------
            do
            {
                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0,
                    "Wait tag detecting")
                var tag_detect = GetDetectTag()

                Log.d(TAG, "RunWriteStart tag_detect : " + tag_detect.toString())

                if(bIsThreadStopped == true) {
                    break
                }

                SystemClock.sleep(800)

            }while(tag_detect == false)

            // write start action
            notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0,
                "Success tag information")

            if(bIsThreadStopped == true) {
                break
            }
            // write mark start
            notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_STATUS, 1, 0, null)

            // write rfid data
            notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0, "Send RFID command")
            Log.d(TAG, "Send RFID command Start")
            // Bracketed by PROGRESS_STATUS messages whose arg1 is 1 before the write and 0 after
            // it, so the UI can show a progress indicator for this call.
            var bWriteResult = WriteNfcDataMulti()

            // write result mark stop
            notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_STATUS, 0, 0, null)
            Log.d(TAG, "Send RFID command End")

            // show write result message
            var szMsg = String.format("Fail Writing ... Wait " + mWaitTimeWrite + " sec")

            if(bWriteResult == true) {
                szMsg = String.format("Success Writing ,,, Wait " + mWaitTimeWrite + " sec")
            }

            notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0, szMsg)

            // With no pause after a failure, the next attempt starts as soon as a tag is detected
            // again.
            if(bWriteResult == true) {
                SystemClock.sleep((mWaitTimeWrite * 1000).toLong())
            }

            Log.d(TAG, "RunWriteStart bIsThreadStopped : " + bIsThreadStopped.toString())
        }

        Log.d(TAG, "RunWriteStart complete")
    }

    fun RunWriteStop()
    {
        Log.d(TAG, "RunWriteStop")
        stop_process()

        Log.d(TAG, "RunWriteStop bIsThreadStopped : " + bIsThreadStopped.toString())
    }

//=================================================================================================
// cmd related
//=================================================================================================
    fun GetDetectTag(): Boolean
    {
        // The application object must be a DataDevice; this cast throws if it is not.
        var dataDevice = mContext!!.applicationContext as DataDevice
        // The tag currently kept by DataDevice is sent a system information request; tagInfo[0] is
        // assumed to exist and is read with !!.
        var tagInfo = NFCCommand.SendGetSystemInfoCommandCustom(dataDevice.getCurrentTag(), dataDevice)
        var bResult = false

        Log.d(TAG, "pdk GetDetectTag TagInfo[0]" + tagInfo!![0].toInt())
        if (tagInfo[0].toInt() == -86) // AA:해석오류
        {
            Log.d(TAG, "pdk GetDetectTag AA false")

            // Any command other than NFC_READ_START selects the write message codes here and in
            // the branches below, so the read and write screens each get only their own messages.
            if(mCmdType != SettingData.NFC_READ_START)
            {
                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_TAG_CLEAR, 0,0,null)
                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0,
                    "Not detect tag")
            }
            else
            {
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_TAG_CLEAR, 0,0,null)
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0,
                    "Not detect tag")
            }

        }
        else if (Util.DecodeGetSystemInfoResponse(mContext, tagInfo))
        {
            Log.d(TAG, "pdk GetDetectTag Success")

            if(mCmdType != SettingData.NFC_READ_START)
            {
                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_TAG_UPDATE, 0,0,
                    mContext?.applicationContext as DataDevice)

                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0,
                    "Success tag information")
            }
            else
            {
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_TAG_UPDATE, 0,0,
                    mContext?.applicationContext as DataDevice)

                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0,
                    "Success tag information")
            }

            bResult = true
        }
        else
        {
            // The response could not be decoded, so the tag view is cleared and false is returned,
            // which keeps the caller's detection loop polling.
            Log.d(TAG, "pdk GetDetectTag Fallse")

            if(mCmdType != SettingData.NFC_READ_START)
            {
                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_TAG_CLEAR, 0,0,null)

                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0,
                    "Not detect tag information")
            }
            else
            {
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_TAG_CLEAR, 0,0,null)

                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG, 0,0,
                    "Not detect tag information")
            }

        }

        return bResult
    }

    fun ReadNfcData():Boolean
    {
        var dataDevice = mContext!!.applicationContext as DataDevice

        var resultData: ByteArray? = null
        var i:Long = 0
        // NFC_NUBER_BLOCK as two bytes; its int value decides which of the three read commands
        // below is used.
        val nb_bytes_str = Helper.ConvertIntTo2bytesHexaFormat(SettingData.NFC_NUBER_BLOCK)
        // Every read starts at block address 0.
        val parsedAddressToInt = byteArrayOf(0x00, 0x00)

        mNfcData = null

        // Multi-block reads are used only when the tag supports them and more than one block is
        // wanted; otherwise several single-block reads are sent.
        if (dataDevice.isMultipleReadSupported() && Helper.Convert2bytesHexaFormatToInt(
                nb_bytes_str
            ) > 1
        ) {
            //si tag supporte le multiple read
            if (Helper.Convert2bytesHexaFormatToInt(nb_bytes_str) < 32) {
                // retry while the tag answers with an error flag (first byte 1)
                while ((resultData == null || resultData[0].toInt() == 1) && i <= 10) {
                    Log.d(TAG, "pdk Dan le read MULTIPLE 1 le cpt est  -----> $i")
                    // Below 32 blocks the count fits in one byte, so only nb_bytes_str[1] is
                    // passed; the branch after this one passes both count bytes.
                    resultData =
                        NFCCommand.SendReadMultipleBlockCommandCustom(
                            dataDevice.getCurrentTag(), parsedAddressToInt,
                            nb_bytes_str[1], dataDevice
                        )!!
                    // mNfcData always holds the latest attempt; with i running from 0 to 10 there
                    // are at most 11 attempts, and the last reply is kept even if its flag byte is
                    // still 1.
                    mNfcData = resultData
                    i++
                }
            } else {
                while ((resultData == null || resultData[0].toInt() == 1) && i <= 10) {
                    Log.d(TAG, "pdk Dans le read MULTIPLE 2 le cpt est  -----> $i")
                    resultData =
                        NFCCommand.SendReadMultipleBlockCommandCustom2(
                            dataDevice.getCurrentTag(),
                            parsedAddressToInt,
                            nb_bytes_str,
                            dataDevice
                        )!!
                    mNfcData = resultData
                    i++
                }
            }

        } else {
            //sinon
            while ((resultData == null || resultData[0].toInt() == 1) && i <= 10) {
                Log.d(
                    TAG,
                    "pdk Dans le several read single block le cpt est -----> $i"
                )
                resultData = NFCCommand.Send_several_ReadSingleBlockCommands_NbBlocks(
                    dataDevice.getCurrentTag(), parsedAddressToInt, nb_bytes_str, dataDevice
                )!!
                mNfcData = resultData
                i++
            }
        }

        return false
    }

    private fun WriteNfcDataMulti():Boolean
    {
        //에러 검출 필요함
        var dataDevice = mContext!!.applicationContext as DataDevice

        val parsedAddressToInt = byteArrayOf(0x00, 0x00)

        val bResult: Boolean  = SendWriteMultipleBlockCommand(dataDevice.getCurrentTag(),parsedAddressToInt,
            m_nfc_write_data, dataDevice)

        SystemClock.sleep(20)

        return bResult
    }

    private fun SetNfcData():Boolean
    {
        // Gets the data bytes without the flag byte, so it is exactly MAX_RF_ID_DATA_LENGTH long.
        var dataToDisplay = ByteArray(SettingData.MAX_RF_ID_DATA_LENGTH)

        Log.d(TAG, "SetNfcData nbblocks : 512")
        Log.d(TAG, "SetNfcData mNfcData.length : " + mNfcData?.size)
        Log.d(TAG, "SetNfcData mNfcData[0] : " + mNfcData!![0].toInt())

        // A response of one byte only has the flag and no data, so it counts as no answer.
        if (mNfcData != null && mNfcData!!.size - 1 > 0)
        //si on avait reçu la donnée
        {
            // 0 in the flag byte means the tag reported no error; the 2048 data bytes must follow.
            if (mNfcData!![0].toInt() == 0 && mNfcData!!.size > SettingData.MAX_RF_ID_DATA_LENGTH) {
                // Formats the payload as one string per block, using NFC_NUBER_BLOCK blocks.
                val afterAjout = Helper.buildArrayValueBlocks(mNfcData!!, SettingData.NFC_NUBER_BLOCK)
                val listOfString: MutableList<String?> = ArrayList()
                Log.d(TAG, "SetNfcData nbblocks : 512")

                for (i in 0 until SettingData.NFC_NUBER_BLOCK) {
                    Log.e(TAG, "List of String value :: $i = ${afterAjout[i]}")
                    listOfString.add(afterAjout[i])
                }

                Log.e(TAG, "whoeList : $listOfString")

                // Turns the list text into space-separated values; for example "[a b, c d]"
                // becomes "a b c d", and double spaces are merged into one.
                var whoeList = listOfString.toString().replace(",", "").replace("[", "")
                    .replace("]", "").replace("  ", " ")
                Log.e(TAG, "FIX STRING DATA : $whoeList")


                // The text form and the raw bytes go out as two separate messages, READ_DATA first
                // and ITEM_INFO second.
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_DATA, 0,0, whoeList)

                // Copies the 2048 data bytes after the flag byte.
                System.arraycopy(mNfcData!!, 1, dataToDisplay, 0, SettingData.MAX_RF_ID_DATA_LENGTH)
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_ITEM_INFO, 0,0, dataToDisplay)

            } else {
                notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_TOAST_MSG, 0, 0, "Error read")
                return false
            }

        } else {
            notifyThreadSendHandler(SettingData.NFC_UI_READ_TRHEAD_TOAST_MSG, 0,0,
                "ERROR Read (no Tag answer)")
            return false
        }

        return true
    }

//=================================================================================================
//thread msg notify
//=================================================================================================
    private fun notifyThreadSendHandler(msgCmd: Int, msgArg1: Int, msgArg2: Int, msgObj: Any?)
    {
        // obtainMessage reuses a pooled Message that already targets this Handler, so sendMessage
        // below delivers it there.
        val msg = mMainHandler!!.obtainMessage()

        Log.d(TAG, "notifyThreadSendHandler what : " + msgCmd)
        msg.what = msgCmd;

        when(msgCmd)
        {
            // write messages
            in SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG..SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_STEP,
            SettingData.NFC_UI_WRITE_TRHEAD_INFO_DIALOG ->
            {
                msg.arg1 = msgArg1
                msg.arg2 = msgArg2
                msg.obj = msgObj

                mMainHandler!!.sendMessage(msg)
            }
            // read messages
            in SettingData.NFC_UI_READ_TRHEAD_STATUS_MSG..SettingData.NFC_UI_READ_TRHEAD_ITEM_INFO ->
            {
                msg.arg1 = msgArg1
                msg.arg2 = msgArg2
                msg.obj = msgObj

                mMainHandler!!.sendMessage(msg)
            }
            else ->
            {
                // Any other code is sent with only what set, so its arguments and object are
                // dropped.
                mMainHandler!!.sendMessage(msg)
            }
        }
    }

//=================================================================================================
//NFC actual function
//=================================================================================================
    fun SendWriteMultipleBlockCommand(
        myTag: Tag?, startAddress: ByteArray?, dataToWrite: ByteArray, dataDevice: DataDevice
    ): Boolean {
        // Starts as 0x01 and is set back to 0x01 before each block, so the retry loop below always
        // sends at least once per block.
        var result: ByteArray = byteArrayOf(0x01)
        Log.i(TAG, "SendWriteMultipleBlockCommand")
        var writeSingleDataLength = dataToWrite.size
        // Rounds the length up to a multiple of 4 so that each block takes exactly four bytes; for
        // example 2050 becomes 2052 and the two extra bytes are filled with 0xFF.
        while (writeSingleDataLength % 4 != 0) {
            writeSingleDataLength++
        }
        val writeSingleEndData = ByteArray(writeSingleDataLength)

        for (j in 0 until writeSingleDataLength) {
            if (j < dataToWrite.size) {
                writeSingleEndData[j] = dataToWrite[j]
            } else {
                writeSingleEndData[j] = 0xFF.toByte()
            }
        }
        // cpt is the block address and goes up by one per block, while i is a byte offset that
        // goes up by four, so the block at byte offset 8 is written to start address + 2.
        var cpt = Helper.Convert2bytesHexaFormatToInt(startAddress!!)
        var writeAdress2bytes = Helper.ConvertIntTo2bytesHexaFormat(cpt)
        var i = 0
        var bResult = false
        while(true)
        {
            // Returns true only when every padded byte has been written; any break before this
            // point leaves bResult false.
            if (i >= writeSingleDataLength) {
                bResult = true
                break
            }

            // address of the current block, then advance to the next one
            val RequestedAdress2bytes = byteArrayOf(writeAdress2bytes[0], writeAdress2bytes[1])
            cpt++
            writeAdress2bytes = Helper.ConvertIntTo2bytesHexaFormat(cpt)
            result[0] = 0x01

            // If either stop flag is set, the loop falls through to the final break, and the write
            // ends with false after the blocks already sent.
            if (!bIsThreadStopped && !bIsWritingStopped) {
                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_STATUS_MSG, 0,0,
                    String.format("Write block %04d", i + 1))
                notifyThreadSendHandler(SettingData.NFC_UI_WRITE_TRHEAD_PROGRESS_STEP, i + 1, 0, null)

                val singletabwrite = byteArrayOf(writeSingleEndData[i], writeSingleEndData[i + 1],
                    writeSingleEndData[i + 2], writeSingleEndData[i + 3])

                var ccpt: Long = 0
                // Up to three sends per block (ccpt 0, 1, 2) while the reply's first byte is still
                // the error flag 1.
                while (result[0].toInt() == 1 && ccpt <= 2) {
                    result = SendWriteSingleBlockCommand(
                        myTag,
                        RequestedAdress2bytes,
                        singletabwrite,
                        dataDevice
                    )
                    ccpt += 1
                }
                // Goes on to the next block only when the reply's first byte is 0 or another
                // non-negative value other than 1; 1 after all retries, or the 0xFF kept when no
                // reply came (a negative byte), ends the write.
                if (result[0].toInt() != 1 && result[0] >= 0) {
                    i += 4
                    continue
                }
            }
            break
        }

        // Cleared here so that a stop request affects only this one write and the next cycle can
        // write again.
        bIsWritingStopped = false
        return bResult
    }

    // ================================================================================================
    // Commande Envoyée : Cmd/Flag/Manufacturer/(Adress UID optionnel)/AddressToWrite/Data0/Data1/Data2/Data3(usuellement 4 bytes per block)
    // Réponse : [optionError]/Flag : ISO 5693 p48
    // ================================================================================================
    fun SendWriteSingleBlockCommand(
        myTag: Tag?, startAddress: ByteArray, dataToWrite: ByteArray, dataDevice: DataDevice
    ): ByteArray {
        // Stays 0xFF, a negative byte, if no reply is received, which the caller treats as a
        // failure.
        var result: ByteArray = byteArrayOf(0xff.toByte())

        var frameSingleBloc:ByteArray
        // Tags with two-byte addresses get an 8-byte frame with both address bytes,
        // startAddress[1] first; the other frames are 7 bytes and carry only startAddress[1].
        if (dataDevice.isBasedOnTwoBytesAddress())
        {
            // The command byte depends on whether the manufacturer string is this one; the
            // comparison uses === (reference identity), not string content.
            if (dataDevice.getManufacturer() === "Texas Instruments") {
                frameSingleBloc = byteArrayOf(
                    //Cmd/Flag/Manufacturer/([optional UID])/startAddress/Data0/Data1/Data2/Data3(dataToWrite)
                    0x4A, 0x21, startAddress[1], startAddress[0], dataToWrite[0],
                    dataToWrite[1], dataToWrite[2], dataToWrite[3]
                )
            } else {
                frameSingleBloc = byteArrayOf(
                    //Cmd/Flag/Manufacturer/([optional UID])/startAddress/Data0/Data1/Data2/Data3(dataToWrite)
                    0xA, 0x21, startAddress[1], startAddress[0], dataToWrite[0],
                    dataToWrite[1], dataToWrite[2], dataToWrite[3]
                )
            }
        } else {
            // single byte address
            if (dataDevice.getManufacturer() === "Texas Instruments") {

                frameSingleBloc = byteArrayOf(
                    0x42, 0x21, startAddress[1], dataToWrite[0], dataToWrite[1],
                    dataToWrite[2], dataToWrite[3]
                )
            } else {
                frameSingleBloc = byteArrayOf(
                    0x2, 0x21, startAddress[1], dataToWrite[0], dataToWrite[1],
                    dataToWrite[2], dataToWrite[3]
                )
            }
        }
        var i = 1
        Log.i(TAG, "SendWriteSingleBlockCommand")
        // Each pass reopens the tag and sends the frame once. A reply whose first byte is 0 (no
        // error) or 1 (ISO 15693 error flag) ends the loop, and the caller judges the flag. Any
        // other reply or a thrown exception raises i from 1 to 2 and stops after that single
        // attempt; result stays 0xFF if transceive never returned.
        while (i != 0) {
            var e: Exception? = null
            try {
                result = NFCCommand.transceive(myTag, frameSingleBloc)
            } catch (e2: Exception) {
                e = e2
            }

            if (e == null) {
                try {
                    // An empty reply makes result[0] throw here; the exception is caught and
                    // handled like a bad reply.
                    if (result[0].toInt() == 0 || result[0].toInt() == 1) {
                        i = 0
                        Log.i(TAG, ("**SUCCESS** Write Data : " + dataToWrite[0].toInt() + " " + dataToWrite[1].toInt() + " " + dataToWrite[2].toInt() + " " + dataToWrite[3].toInt() + " at address " + startAddress[0].toInt() + " " + startAddress[1].toInt()))
                        continue
                    }
                } catch (e3: Exception) {
                    e = e3
                }
            }
            i++
            if (i == 2) {
                Log.i(TAG, "Exception " + e?.message)
                Log.i(
                    TAG,
                    "**ERROR WRITE SINGLE** at address " + Helper.ConvertHexByteArrayToString(
                        startAddress
                    )
                )
                // Returns the last reply even when it is not 0 or 1, so the caller sees the
                // failure in result[0].
                break
            }
        }
        return result
    }
}
