/*
 * Holds one server item record as public mutable nullable strings plus two integer fields, with no
 * behaviour of its own.
 */
package com.mitaro.rfid.apps.info

import java.io.Serializable

class ServerItemInfo() : Serializable {
    var str_file_path: String? = null
    var str_file_data: String? = null
    var str_cartridge_type: String? = null
    var str_api_ver: String? = null
    var str_lot_name: String? = null
    var str_lot_ver: String? = null
    var str_key_result: String? = null
    var str_data: String? = null
    var n_cartridge_type = 0
    var n_item_name_index = 0
    var str_item_name: String? = null

    companion object {
        /**
         * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
         * stays compatible.
         */
        private const val serialVersionUID = 1L
    }
}
