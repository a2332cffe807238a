/*
 * Groups stateless helpers for a tag-reading app: decoding a tag's system-info reply, reading
 * names from a cartridge byte image, copying streams, checking connectivity, padding text and
 * reading text from a URI. Only DecodeGetSystemInfoResponse keeps state, and it writes it into the
 * DataDevice application object for other screens to read. GetItemName and GetLotName pick a
 * reader by SettingData cartridge type, and each reader pulls bytes from fixed offsets of the same
 * image. Numeric item codes go through get_5byte_array and byteArrayToInt, while text fields are
 * filtered byte by byte. Lot text may also go through RemoveNullByte.
 */
package com.mitaro.rfid.apps.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.mitaro.rfid.apps.DataDevice
import com.mitaro.rfid.apps.Helper

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
* Util.kt - Utility application functions
 */

object Util {
    private val TAG = "NFC_Util"

    /**
     * Shows a short toast centred on screen instead of at the default bottom position.
     */
    fun showToast(context: Context?, msg: String) {
        val toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }


    // Decodes a Get System Info response and stores the tag details in DataDevice
    fun DecodeGetSystemInfoResponse(context: Context?, bs: ByteArray?): Boolean {
        // Precondition: context must be non-null and its application context must be a DataDevice,
        // or this throws before the try block and the caller gets the exception, not false.
        val applicationContext = context!!.applicationContext
        val device = applicationContext as DataDevice

        try {
            // A null bs throws here inside the try and ends in a false return. An empty array
            // fails on the bs[0] check below in the same way.
            Log.i(TAG, "pdk DecodeGetSystemInfoResponse : " + Helper.ConvertHexByteArrayToString(bs!!))

            // get UID
            if (bs[0].toInt() == 0x00 && bs.size >= 12) {

                // process UID (stored in reverse byte order)
                var UID = ""
                // Response bytes 2..9 hold the UID lowest byte first. Index i = 1 reads bs[9] and
                // i = 8 reads bs[2], so UID_temp[0] is the most significant byte and the uid
                // string is built in that reversed order.
                val UID_temp = ByteArray(8)
                for (i in 1..8) {
                    UID_temp[i - 1] = bs[10 - i]
                    UID += Helper.ConvertHexByteToString(UID_temp[i - 1])
                }
                Log.i(TAG, "pdk DecodeGetSystemInfoResponse : " + Helper.ConvertHexByteArrayToString(bs))

                device.uid = UID

                // The most significant UID byte picks the techno label. Any value other than 0xE0
                // or 0xD0 gives the unknown label, which also makes the fallback branch below
                // refuse a later short response.
                if (UID_temp[0] == 0xE0.toByte()) {
                    device.techno = "ISO 15693"
                    Log.e(TAG, "ISO 15693")
                } else if (UID_temp[0] == 0xD0.toByte())
                    device.techno = "ISO 14443" else device.techno = "Unknown techno"

                // UID_temp[1] is the manufacturer code, looked up in a fixed table. Codes outside
                // 0x01..0x10 give the unknown label.
                if (UID_temp[1].toInt() == 0x02) {
                    device.manufacturer = "STMicroelectronics"
                } else if (UID_temp[1].toInt() == 0x04) {
                    device.manufacturer = "NXP"
                } else if (UID_temp[1].toInt() == 0x07) {
                    device.manufacturer = "Texas Instruments"
                } else if (UID_temp[1].toInt() == 0x01) {
                    device.manufacturer = "Motorola"
                } else if (UID_temp[1].toInt() == 0x03) {
                    device.manufacturer = "Hitachi"
                } else if (UID_temp[1].toInt() == 0x05) {
                    device.manufacturer = "Infineon"
                } else if (UID_temp[1].toInt() == 0x06) {
                    device.manufacturer = "Cylinc"
                } else if (UID_temp[1].toInt() == 0x08) {
                    device.manufacturer = "Fujitsu"
                } else if (UID_temp[1].toInt() == 0x09) {
                    device.manufacturer = "Matsushita"
                } else if (UID_temp[1].toInt() == 0x0A) {
                    device.manufacturer = "NEC"
                } else if (UID_temp[1].toInt() == 0x0B) {
                    device.manufacturer = "Oki"
                } else if (UID_temp[1].toInt() == 0x0C) {
                    device.manufacturer = "Toshiba"
                } else if (UID_temp[1].toInt() == 0x0D) {
                    device.manufacturer = "Mitsubishi"
                } else if (UID_temp[1].toInt() == 0x0E) {
                    device.manufacturer = "Samsung"
                } else if (UID_temp[1].toInt() == 0x0F) {
                    device.manufacturer = "Hyundai"
                } else if (UID_temp[1].toInt() == 0x10) {
                    device.manufacturer = "LG"
                } else {
                    device.manufacturer = "Unknown manufacturer"
                }

                // Only manufacturer code 0x02 gets a product lookup and the detailed memory
                // parsing. All other codes take the generic branch further down.
                if (UID_temp[1].toInt() == 0x02) { // ST ICs

                    // set for ST25DV16, which gets a default memory size
                    var is_st25dv16 = 0

                    // UID_temp[2] is masked with 0xFF so codes of 0x80 and above compare as
                    // unsigned. Each product spans four consecutive codes, e.g. 0x22 falls in
                    // 0x20..0x23.
                    if ((UID_temp[2].toInt() and 0xFF) >= 0x04 && (UID_temp[2].toInt() and 0xFF) <= 0x07) {
                        device.productName = "LRI512"
                        device.isMultipleReadSupported = false
                        device.isMemoryExceed2048bytesSize = false
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x14 && (UID_temp[2].toInt() and 0xFF) <= 0x17) {
                        device.productName = "LRI64"
                        device.isMultipleReadSupported = false
                        device.isMemoryExceed2048bytesSize = false
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x20 && (UID_temp[2].toInt() and 0xFF) <= 0x23) {
                        device.productName = "LRI2K"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = false
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x28 && (UID_temp[2].toInt() and 0xFF) <= 0x2B) {
                        device.productName = "LRIS2K"
                        device.isMultipleReadSupported = false
                        device.isMemoryExceed2048bytesSize = false
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x2C && (UID_temp[2].toInt() and 0xFF) <= 0x2F) {
                        device.productName = "M24LR64"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x40 && (UID_temp[2].toInt() and 0xFF) <= 0x43) {
                        device.productName = "LRI1K"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = false
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x44 && (UID_temp[2].toInt() and 0xFF) <= 0x47) {
                        device.productName = "LRIS64K"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x48 && (UID_temp[2].toInt() and 0xFF) <= 0x4B) {
                        device.productName = "M24LR01E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = false
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x4C && (UID_temp[2].toInt() and 0xFF) <= 0x4F) {
                        device.productName = "M24LR16E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                        // only supported with two-byte addressing
                        if (!device.isBasedOnTwoBytesAddress) {
                            // Returning here leaves productName and the two flags already
                            // overwritten, while dsfid, afi and the memory fields keep their
                            // earlier values. isBasedOnTwoBytesAddress is read, not set, so the
                            // caller must set it before this call.
                            return false
                        }
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x50 && (UID_temp[2].toInt() and 0xFF) <= 0x53) {
                        Log.d(TAG, "pdk ST25DV16 16")
                        device.productName = "ST25DV16"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                        is_st25dv16 = 1
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x54 && (UID_temp[2].toInt() and 0xFF) <= 0x57) {
                        device.productName = "M24LR32E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                        // only supported with two-byte addressing
                        if (!device.isBasedOnTwoBytesAddress) {
                            return false
                        }
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x58 && (UID_temp[2].toInt() and 0xFF) <= 0x5B) {
                        device.productName = "M24LR04E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x5C && (UID_temp[2].toInt() and 0xFF) <= 0x5F) {
                        device.productName = "M24LR64E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                        // only supported with two-byte addressing
                        if (!device.isBasedOnTwoBytesAddress) {
                            return false
                        }
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x60 && (UID_temp[2].toInt() and 0xFF) <= 0x63) {
                        device.productName = "M24LR08E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x64 && (UID_temp[2].toInt() and 0xFF) <= 0x67) {
                        device.productName = "M24LR128E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                        // only supported with two-byte addressing
                        if (!device.isBasedOnTwoBytesAddress) {
                            return false
                        }
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0x6C && (UID_temp[2].toInt() and 0xFF) <= 0x6F) {
                        device.productName = "M24LR256E"
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                        // only supported with two-byte addressing
                        if (!device.isBasedOnTwoBytesAddress) {
                            return false
                        }
                    } else if ((UID_temp[2].toInt() and 0xFF) >= 0xF8 && (UID_temp[2].toInt() and 0xFF) <= 0xFB) {
                        // The 0xF8..0xFB range and the unknown case set isBasedOnTwoBytesAddress
                        // themselves. Every other range keeps whatever addressing mode the device
                        // already had.
                        device.productName = "detected product"
                        device.isBasedOnTwoBytesAddress = true
                        device.isMultipleReadSupported = true
                        device.isMemoryExceed2048bytesSize = true
                    } else {
                        device.productName = "Unknown product"
                        device.isBasedOnTwoBytesAddress = false
                        device.isMultipleReadSupported = false
                        device.isMemoryExceed2048bytesSize = false
                    }

                    // DSFID and AFI
                    device.dsfid = Helper.ConvertHexByteToString(bs[10])
                    device.afi = Helper.ConvertHexByteToString(bs[11])
                    // Memory size and later fields are parsed only when the response has at least
                    // 14 bytes, i.e. something past the AFI at index 11.
                    if (bs.size > (12 + 1)) {
                        // memory size
                        if (device.isBasedOnTwoBytesAddress) {
                            // In two-byte mode the size is two bytes stored low byte first. The
                            // string puts the bs[13] text before the bs[12] text, so the high byte
                            // reads first. Block size and IC reference then shift one index
                            // further along.
                            val memorySizeTemp = Helper.ConvertHexByteToString(bs[13]) + Helper.ConvertHexByteToString(bs[12])
                            Log.d(TAG, "pdk memory size temp : $memorySizeTemp")
                            device.memorySize = memorySizeTemp
                        } else
                            device.memorySize = Helper.ConvertHexByteToString(bs[12])
                        // block size
                        if (device.isBasedOnTwoBytesAddress)
                            device.blockSize = Helper.ConvertHexByteToString(bs[14]) else
                            device.blockSize = Helper.ConvertHexByteToString(bs[13])
                        // IC reference
                        if (device.isBasedOnTwoBytesAddress)
                            device.icReference = Helper.ConvertHexByteToString(bs[15]) else
                            device.icReference = Helper.ConvertHexByteToString(bs[14])
                    } else if (is_st25dv16 != 0) { // ST25DV16 default memory size
                        // With a short response, the 0x50..0x53 product range still gets a fixed
                        // memory size string. Other products keep their previous memorySize.
                        device.memorySize = "01 FF"
                    }

                } else {    // non ST ICs

                    // Non-0x02 manufacturers are always treated as unknown, single-byte-address,
                    // single-read parts of at most 2048 bytes.
                    device.productName = "Unknown product"
                    device.isBasedOnTwoBytesAddress = false
                    device.isMultipleReadSupported = false
                    device.isMemoryExceed2048bytesSize = false
                    // Memory size, block size and IC reference are read only when the response
                    // holds them.
                    device.afi = Helper.ConvertHexByteToString(bs[11])
                    device.dsfid = Helper.ConvertHexByteToString(bs[10])
                    // Memory details are taken only when the response has at least 15 bytes,
                    // enough for indexes 12..14. Shorter replies leave the earlier memorySize,
                    // blockSize and icReference untouched.
                    if (bs.size > 14) {
                        device.memorySize = Helper.ConvertHexByteToString(bs[12])
                        device.blockSize = Helper.ConvertHexByteToString(bs[13])
                        device.icReference = Helper.ConvertHexByteToString(bs[14])
                    }
                }
            } else {   // no usable response: fall back to default ISO 15693 values
                // This fallback applies only when techno already says ISO 15693, left by an
                // earlier successful decode. Otherwise a reply with a non-zero first byte or fewer
                // than 12 bytes is rejected.
                if (device.techno != "ISO 15693") {
                    return false
                }

                device.productName = "Unknown product"
                device.isBasedOnTwoBytesAddress = false
                device.isMultipleReadSupported = false
                device.isMemoryExceed2048bytesSize = false
                // The default strings carry a trailing space, unlike the values built through
                // Helper above.
                device.afi = "00 "
                device.dsfid = "00 "
                device.memorySize = "3F "
                device.blockSize = "03 "
                device.icReference = "00 "
            }
            // Reaching here means the device fields were filled by one of the branches above. Any
            // exception inside the try, such as an index beyond the reply, prints its trace and
            // returns false.
            return true
        } catch (Ex: Exception) {
            Ex.printStackTrace()
            return false
        }
    }



    /**
     * Returns the versionName of this app's own package. The result is null when the package
     * lookup fails or the package declares no version name.
     */
    fun getAppVersion(context: Context): String? {
        var versionName: String? = null
        try {
            versionName = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    /**
     * Copies the input to the output in 1024-byte chunks until read returns -1. Neither stream is
     * closed or flushed here, so the caller owns both.
     */
    fun CopyStream(`is`: InputStream, os: OutputStream) {
        val buffer = ByteArray(1024)
        var len: Int
        try {
            while (true) {
                len = `is`.read(buffer, 0, buffer.size)
                if (len == -1) break
                os.write(buffer, 0, len)
            }
        } catch (Ex: Exception) {
        }
    }

    /**
     * Reports whether an active network exists, without checking that it actually reaches the
     * internet.
     */
    fun CheckNetworkConnect(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 23 and newer read the transports of the active network. Wi-Fi, cellular, Ethernet
        // and Bluetooth count as connected, and any other transport returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                else -> false
            }
        } else {
            // Older releases fall back to the deprecated NetworkInfo connected flag. No active
            // network returns false.
            val nwInfo = connectivityManager.activeNetworkInfo ?: return false
            return nwInfo.isConnected
        }
    }

    /**
     * Left-aligns s in a field of n characters, e.g. ("ab", 4) gives "ab  ". A null s prints as
     * "null", and a longer s is never cut.
     */
    fun padRight(s: String?, n: Int): String {
        return String.format("%-" + n + "s", s)
    }

    /**
     * Right-aligns s in a field of n characters, e.g. ("ab", 4) gives "  ab".
     */
    fun padLeft(s: String?, n: Int): String {
        return String.format("%" + n + "s", s)
    }


    /**
     * Reads the last up to four bytes as a big-endian unsigned-padded int. Shorter input is
     * left-padded with zeros, so [0x01, 0x02] gives 258 and a single 0xFF gives 255, not -1. Bytes
     * before the last four are ignored.
     */
    fun byteArrayToInt(bytes: ByteArray): Int {
        val buffer = ByteBuffer.allocate(4)
        val newArr = ByteArray(4)
        for (i in 0..3) {
            if (bytes.size + i < 4)
                newArr[i] = 0 else newArr[i] = bytes[bytes.size + i - 4]
        }
        val bb = ByteBuffer.wrap(newArr)
        bb.order(ByteOrder.BIG_ENDIAN)
        return bb.int
    }

    /**
     * Decodes the five-byte record at index count, starting at src[5 * count]. src must hold at
     * least 5 * count + 5 bytes.
     */
    fun get_5byte_array(src: ByteArray, count: Int, s: String?): Float {
        val start_pos = 5 * count
        val nInt: Array<Int?>
        val len = 5
        val real_data_array = ByteArray(1)
        nInt = arrayOfNulls(len)
        for (nLen in 0 until len) {
            real_data_array[0] = src[start_pos + nLen]
            // Each byte is wrapped in a one-byte array so byteArrayToInt returns it as 0..255.
            nInt[nLen] = byteArrayToInt(real_data_array)
        }
        // first byte is the sign (0 = negative), then hundreds, units, 1/100 and 1/10000 parts
        return if (nInt[0] == 0) -(nInt[1]!! * 100 + nInt[2]!! + ((nInt[3]!!).toFloat() / 100) + ((nInt[4]!!).toFloat() / 10000)) else (nInt[1]!! * 100 + nInt[2]!! + ((nInt[3]!!).toFloat() / 100) + ((nInt[4]!!).toFloat() / 10000))
    }


    /**
     * Returns the text before the first 0xFF byte, decoded with the platform default charset. For
     * example, [0x41, 0x42, 0xFF, 0x43] gives "AB". A 0xFF at index 0 also gives an empty string.
     */
    fun RemoveNullByte(byteOrigin: ByteArray): String {
        // stays 0 when no 0xFF terminator is found
        var nLastIndex = 0
        for (i in byteOrigin.indices) {
            val temp = byteOrigin[i]
            Log.d(
                TAG,
                String.format("RemoveNullByte 0x%02X", temp)
            )
            // Both comparisons test the same byte value.
            if (temp == 0xFF.toByte() || temp == 0xff.toByte()) {
                nLastIndex = i
                break
            }
        }
        Log.d(
            TAG,
            String.format("RemoveNullByte nLastIndex : %d", nLastIndex)
        )
        return String(byteOrigin).substring(0, nLastIndex)
    }

    /**
     * Routes by cartridge type. Three types decode a numeric code that indexes test_name, while
     * EZTRACK and every other type read a text name. Unknown types are handled like AFIAS, reading
     * text at offset 1.
     */
    fun GetItemName(nType: Int, write_data: ByteArray?): String {
        var str_ret_item = ""
        when (nType) {
            SettingData.SERVER_CARTRIDGE_ICHROMA -> {
                str_ret_item = GetIchromaItemName(write_data, SettingData.SERVER_CARTRIDGE_ICHROMA)
            }
            SettingData.SERVER_CARTRIDGE_EZTRACK -> str_ret_item =
                getItemFullName(write_data, SettingData.SERVER_CARTRIDGE_EZTRACK)
            SettingData.SERVER_CARTRIDGE_CPC -> {
                str_ret_item = GetIchromaItemName(write_data, SettingData.SERVER_CARTRIDGE_CPC)
            }
            SettingData.SERVER_CARTRIDGE_QDX -> {
                str_ret_item = GetIchromaItemName(write_data, SettingData.SERVER_CARTRIDGE_QDX)
            }
            else -> str_ret_item = getItemFullName(write_data, SettingData.SERVER_CARTRIDGE_AFIAS)
        }
        Log.d(TAG, "GetItemName str_ret_item : $str_ret_item")
        return str_ret_item
    }

    /**
     * Copies a five-byte numeric record from an offset chosen by type and truncates the decoded
     * float to an Int index. write_data must hold at least offset + 5 bytes, or System.arraycopy
     * throws.
     */
    fun GetIchromaItemName(write_data: ByteArray?, nType: Int): String {
        val nInt: Int
        var strItem = ""
        val nInt_temp = ByteArray(5)

        when (nType) {
            SettingData.SERVER_CARTRIDGE_CPC -> {
                System.arraycopy(
                    write_data,
                    638,
                    nInt_temp,
                    0,
                    5
                )
                nInt = get_5byte_array(nInt_temp, 0, "0x27E").toInt()
            }
            SettingData.SERVER_CARTRIDGE_ICHROMA -> {
                System.arraycopy(write_data, 1793, nInt_temp, 0, 5)
                nInt = get_5byte_array(nInt_temp, 0, "0x701").toInt()
            }
            else -> {
                // Every type other than CPC and ICHROMA reads here, which from GetItemName means
                // QDX. This is the same offset 1 that the text reader uses for AFIAS.
                System.arraycopy(write_data, 1, nInt_temp, 0, 5)
                nInt = get_5byte_array(nInt_temp, 0, "0x001").toInt()
            }
        }

        Log.d(
            TAG, "GetIchromaItemName ret_item : $nInt"
        )
        val ini = SettingData()
        // An index equal to or above the table size returns an empty string. For example, a
        // decoded 3.9 becomes index 3.
        if (nInt < ini.test_name.size) {
            strItem = ini.test_name[nInt]
        }

        Log.d(
            TAG,
            "GetIchromaItemName str_ret_item : $strItem"
        )
        return strItem
    }

    /**
     * Builds an item name from 15 bytes at offset 1537 for EZTRACK or offset 1 otherwise. It then
     * trims trailing spaces and removes carriage returns.
     */
    private fun getItemFullName(origin_src: ByteArray?, nType: Int): String {
        val bWriteTestNameDataTemp = ByteArray(15)

        var item_name_pos_temp = 1

        if (nType == SettingData.SERVER_CARTRIDGE_EZTRACK) {
            item_name_pos_temp = 1537
            System.arraycopy(origin_src, item_name_pos_temp, bWriteTestNameDataTemp, 0, 15)
        } else {
            item_name_pos_temp = 1
            System.arraycopy(origin_src, item_name_pos_temp, bWriteTestNameDataTemp, 0, 15)
        }

        var item_name_temp = ""
        val sb = StringBuilder()
        for (i in 0..14) {
            // skip 0x00 and 0xFF filler bytes
            if (bWriteTestNameDataTemp[i].toInt() == 0 || bWriteTestNameDataTemp[i].toInt() == -1) {
                continue
            }
            val bytArr = byteArrayOf(bWriteTestNameDataTemp[i])
            sb.append(String(bytArr))
        }
        item_name_temp = sb.toString()

        Log.i(
            TAG,
            "getNVReadStatus_value => " + "getItemFullName" + " = " + item_name_temp
        )

        if (item_name_temp.isEmpty()) return ""
        var removeSpaceEndOfItemName_temp = ""
        val nItemNameLength = item_name_temp.length
        // strip trailing spaces
        for (nIndex in 0 until nItemNameLength) {
            removeSpaceEndOfItemName_temp = removeSpaceEndOfItemName(
                item_name_temp,
                item_name_temp.length - nIndex
            )

            if (removeSpaceEndOfItemName_temp.isEmpty() || !(removeSpaceEndOfItemName_temp[removeSpaceEndOfItemName_temp.length - 1] == ' ')) {
                break
            }
        }

        if (removeSpaceEndOfItemName_temp.contains("\r")) {
            removeSpaceEndOfItemName_temp = removeCR(removeSpaceEndOfItemName_temp)
        }
        return removeSpaceEndOfItemName_temp
    }

    /**
     * Removes every carriage return, not only a trailing one.
     */
    private fun removeCR(reagent_item_fullname: String): String {
        return Regex("\r").replace(reagent_item_fullname, "")
    }

    /**
     * index is a prefix length of at least 1. The prefix is returned one character shorter when
     * its last character is a space.
     */
    private fun removeSpaceEndOfItemName(src_str: String, index: Int): String {
        if (src_str[index - 1] == ' ') {
            return src_str.substring(0, index - 1)
        } else {
            return src_str.substring(0, index)
        }
    }

    /**
     * Routes by cartridge type. ICHROMA, QDX and CPC read a fixed 12-byte field terminated by
     * 0xFF, and EZTRACK, MENARINI and all other types read a filtered 20-byte field. Unknown types
     * use the AFIAS offset 16.
     */
    fun GetLotName(nType: Int, write_data: ByteArray?): String {
        var str_ret_Lot = ""
        when (nType) {
            SettingData.SERVER_CARTRIDGE_ICHROMA -> str_ret_Lot = GetIchromaLot(write_data, SettingData.SERVER_CARTRIDGE_ICHROMA)
            SettingData.SERVER_CARTRIDGE_EZTRACK -> str_ret_Lot =
                getLotName(write_data, SettingData.SERVER_CARTRIDGE_EZTRACK)
            SettingData.SERVER_CARTRIDGE_MENARINI -> str_ret_Lot =
                getLotName(write_data, SettingData.SERVER_CARTRIDGE_MENARINI)
            SettingData.SERVER_CARTRIDGE_QDX -> str_ret_Lot = GetIchromaLot(write_data, SettingData.SERVER_CARTRIDGE_QDX)
            SettingData.SERVER_CARTRIDGE_CPC -> str_ret_Lot = GetIchromaLot(write_data, SettingData.SERVER_CARTRIDGE_CPC)
            else -> str_ret_Lot = getLotName(write_data, SettingData.SERVER_CARTRIDGE_AFIAS)
        }
        return str_ret_Lot
    }


    /**
     * Copies 12 bytes from offset 472 for CPC, 216 for ICHROMA, and 2008 for any other type, which
     * from GetLotName means QDX. write_data must be long enough for offset + 12.
     */
    fun GetIchromaLot(write_data: ByteArray?, nType: Int): String {
        val nInt_temp = ByteArray(12)
        when (nType) {
            SettingData.SERVER_CARTRIDGE_CPC -> {
                System.arraycopy(
                    write_data,
                    472,
                    nInt_temp,
                    0,
                    12
                )
            }
            SettingData.SERVER_CARTRIDGE_ICHROMA -> {
                System.arraycopy(
                    write_data,
                    216,
                    nInt_temp,
                    0,
                    12
                )
            }
            else -> System.arraycopy(
                write_data,
                2008,
                nInt_temp,
                0,
                12
            )
        }
        // The lot is the text before the first 0xFF in the 12 bytes. If no 0xFF occurs there, the
        // result is empty even when the bytes hold text.
        return RemoveNullByte(nInt_temp)
    }

    /**
     * Reads 20 bytes at offset 1552 for EZTRACK, 206 for MENARINI and 16 otherwise. Unlike the
     * item name, spaces are removed here as well.
     */
    fun getLotName(origin_src: ByteArray?, nType: Int): String {
        var item_name_pos_temp = 1
        when (nType) {
            SettingData.SERVER_CARTRIDGE_EZTRACK -> item_name_pos_temp = 1552
            SettingData.SERVER_CARTRIDGE_MENARINI -> item_name_pos_temp = 206
            else -> item_name_pos_temp = 16
        }

        val bWriteLotNameDataTemp = ByteArray(20)
        System.arraycopy(origin_src, item_name_pos_temp, bWriteLotNameDataTemp, 0, 20)

        var lot_name_temp: String
        val sb = StringBuilder()

        // skip 0x00, space and 0xFF bytes
        for (i in 0 until 20) {
            // Drops 0x00, space and 0xFF (-1 signed) wherever they occur, so "AB 12" becomes
            // "AB12". Each remaining byte is decoded on its own with the default charset.
            if (!(bWriteLotNameDataTemp[i].toInt() == 0
                        || bWriteLotNameDataTemp[i].toInt() == 32 || bWriteLotNameDataTemp[i].toInt() == -1)
            ) {
                val bytArr = byteArrayOf(bWriteLotNameDataTemp[i])
                sb.append(String(bytArr))
            }
        }
        lot_name_temp = sb.toString()

        Log.i(
            TAG,
            "getNVReadStatus_value => " + "getLotName" + " = " + lot_name_temp
        )

        return lot_name_temp
    }

    // Read text from a text file given by the URI
    fun readTextFromUri(context: Context, uri: Uri?): String {
        // Lines are re-joined with '\n' after each one, including the last, so CRLF files come
        // back with LF endings. A null uri, a missing stream or any read error returns an empty
        // string.
        try {
            val sb = StringBuilder()
            // use closes the stream and the reader even when reading throws.
            context.contentResolver.openInputStream(uri!!).use { stream ->
                BufferedReader(InputStreamReader(stream!!)).use { reader ->
                    var line: String?
                    while (true) {
                        line = reader.readLine()
                        if (line == null) break
                        sb.append(line)
                        sb.append('\n')
                    }
                }
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }
}
