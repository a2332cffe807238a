/*
 * Holds fixed lookup data for reading and writing RFID/NFC cartridge tags: a per-instance table of
 * test names indexed by numeric test code, and companion constants reachable without an instance.
 * The companion gives each group of integer message codes its own numeric block, for read, write,
 * server and file-path traffic. It also holds JSON key strings and relative endpoint paths for
 * server replies, tag size limits, and cartridge type codes paired with their string forms. Three
 * mutable arrays at the end line up by position with the *_T item codes, so they must be edited
 * together to stay aligned.
 */
package com.mitaro.rfid.apps.util

import com.mitaro.rfid.apps.R

class SettingData {
    /**
     * Position is meaning here: test_name[code] gives the display name, so entries must never be
     * inserted or removed in the middle. Codes without a name hold a placeholder of T plus the
     * index, e.g. test_name[84] is "T84", and "T200" sits at index 200, making 201 entries. Names
     * repeat ("RF IgM" at 28 and 36, "HbA1c" at 6 and 39), so a reverse lookup from name to code
     * is not unique. This table does not follow the *_T codes: test_name[3] is "hsCRP" while
     * mStringsItem[3] is "CRP".
     */
    val test_name = arrayOf(
        "None ", "PSA", "AFP", "hsCRP", "CEA", "MAU", "HbA1c", "MicroCRP", "CRP", "PCT",
        "System Check", "Tn-I", "D-Dimer", "T4", "TSH", "Anti-CCP", "LH", "hCG", "Testosterone", "Progesterone",
        "Cortisol", "FSH", "PRL", "Calprotectin", "H.pylori SA", "iFOB", "Vitamin D", "ASO", "RF IgM", "Ferritin",
        "CK-MB", "Lp-PLA2", "Myoglobin", "H-FABP", "T3", "Total B hCG", "RF IgM", "Beta HCG", "Cystatin C", "HbA1c",
        "None1", "LDL-D", "Total IgE", "SAA", "ST2", "", "Tumor triple-M", "Vitamin D Neo", "CoV/Flu A+B/RSV",
        "HbA1c Neo", "Free PSA", "Anti-HBS", "Anti-HCV", "HBsAg", "Noro", "Rota", "Rota/Adeno", "TnI Plus",
        "NT-proBNP", "Zika IgG/IgM", "HIV Ag/Ab", "Dengue IgG/IgM", "Dengue NS1", "Gonorrhea", "Syphills",
        "IGRA-TB", "Zika NS1", "Influenza A+B", "b-hCG plus", "PCT plus", "TSH plus", "FSH plus", "LH plus",
        "PRL plus", "PSA plus", "AFP plus", "CEA plus", "Ferritin plus", "Anti-CCP_RFIgM", "Strep A", "Astro",
        "CK-MB/Tn-I/Myo", "PCT/CRP", "Influenza A+B/RSV", "T84", "RSV", "Adenovirus", "Mycoplasma", "Chlamydia",
        "AMH", "CHIKV IgG/IgM", "T91", "iFOB/Calp.", "T93", "Anti-CCP Plus", "CT/NG", "JEV IgG/IgM",
        "DENV/CHIKV Ag", "COVID-19 SP/NP IgG", "T99", "HB_Test", "Toxo IgG/IgM", "ToRC IgM", "ToRC IgG",
        "COVID-19 Ab", "COVID-19 IGRA", "COVID-19 Ag", "IL-6", "COVID-19/Flu Ag", "COVID-19 S-IgG", "Troponin T",
        "BNP", "COVID-19 nAb", "NT-proBNP/ST2", "Gastrin 17", "Pepsinogen I/II", "AST", "Toxo IgM", "Toxo IgG",
        "CMV IgM", "CMV IgG", "Rubella IgM", "Rubella IgG", "CA125", "T124", "CA19-9", "Cyfra21-1", "mAMP/COC/THC",
        "Free T4", "Thyroid Duo", "AMP/EDDP/OPI", "BAR/BZO/TCA", "T132", "MxA/CRP", "T134", "IGF-1", "CHI3L1",
        "P1NP", "KL-6", "LAM Ag", "T140", "HIV 1/2 Ab", "PTH", "T143", "Insulin", "T145", "T146", "T147", "T148",
        "T149", "T150", "T151", "T152", "T153", "T154", "T155", "T156", "T157", "T158", "T159", "T160", "T161",
        "T162", "T163", "T164", "T165", "T166", "T167", "T168", "T169", "T170", "T171", "T172", "T173", "T174",
        "T175", "T176", "T177", "T178", "T179", "T180", "T181", "T182", "T183", "T184", "T185", "T186", "T187",
        "T188", "T189", "T190", "T191", "T192", "T193", "T194", "T195", "T196", "T197", "T198", "T199", "T200")

    /**
     * Everything here is shared by all SettingData instances; the three arrays at the end are var
     * and mutable, so a change made anywhere is seen everywhere.
     */
    companion object{
        private const val TAG = "NFC_SettingData"
        // Both base addresses end with a slash and the relative paths below have no leading slash,
        // so plain concatenation gives a well-formed endpoint with no doubled separator.
        const val SERVER_URL = "http://lis-server.example/api/"
        const val URL = "http://data-server.example/api/"
        const val API_VER = "1.0"

        const val IDCHIP_INFO_URL = "device/idchip_info"
        const val IDCHIP_DATA_URL = "device/idchip_data"

        // JSON field names must match the server's spelling exactly, e.g. KEY_LOT_VER is
        // "lot_version", and KEY_DATAS and KEY_DATA are different keys.
        const val KEY_API_VER = "api_ver"
        const val KEY_RESULT = "result"
        const val KEY_DATAS = "datas"
        const val KEY_DATA = "data"
        const val KEY_LOT_NAME = "lot_name"
        const val KEY_LOT_VER = "lot_version"
        const val KEY_ITEM_NAME = "item_name"
        const val KEY_CARTRIDGE_TYPE = "cartridge_type"
        const val KEY_INT_CARTRIDGE_TYPE = "cartridge_int_type"
        // 测试项目类型
        const val ITEM_NONE_T:Int = 0  //空白测试条
        const val PSA_T:Int = 1
        const val AFP_T:Int = 2  //甲胎蛋白
        const val CRP_T:Int = 3   //C反应蛋白
        const val CEA_T:Int = 4  //癌胚抗原
        const val MAU_T:Int = 5  //微量白蛋白
        const val HBA1C_T:Int = 6  //糖化血红蛋白

        const val WCRP_T:Int = 7  //微量CRP
        const val ACRP_T:Int = 8
        const val PCT_T:Int = 9 /* 降钙素原 */
        const val CAL_T:Int = 10   //Calpro勒质蛋白
        const val TNI_T:Int = 11
        const val DIM_T:Int = 12 //D-二聚体
        const val T4_T:Int = 13   //甲状腺素
        const val TSH_T:Int = 14   //促甲状腺激素
        const val HBS_T:Int = 15

        const val LH_T:Int = 16   //黄体生成素
        const val HCG_T:Int = 17   //妊娠指示
        const val TES_T:Int = 18   //睾酮
        const val PRO_T:Int = 19   //孕酮
        const val COR_T:Int = 20   //皮质醇
        const val FSH_T:Int = 21   //促卵泡激素
        const val PRL_T:Int = 22   //泌乳素
        const val RF_T:Int = 23   //类风湿性因子
        const val FLU_T:Int = 24   //A-B流感
        const val FOB_T:Int = 25 //粪便隐血

        const val SYS_T:Int = 26 /* 系统检查 */
        const val ASO_T:Int = 27   //抗链球菌溶血素O
        // Codes 6, 28 and 33 carry the same Chinese note but are distinct codes with distinct
        // short names and icons, so they are not interchangeable.
        const val HBA_T:Int = 28   //糖化血红蛋白
        const val FER_T:Int = 29  //血清铁蛋白
        const val CKM_T:Int = 30   //肌酸激酶
        const val BNP_T:Int = 31     //利钠肽
        const val MYO_T:Int = 32 //肌红蛋白
        const val NA1C_T:Int = 33   //糖化血红蛋白
        const val MAL_T:Int = 34  //疟疾
        const val THC_T:Int = 35
        const val RFI_T:Int = 36 /* 风湿 */
        const val SPA_T:Int = 37
        const val N38_T:Int = 38
        const val N39_T:Int = 39
        const val NEW_T:Int = 40

        ///////////////////////////////////////////////////
        const val MAX_RF_ID_DATA_LENGTH:Int 	= 2048		// Max buffer bytes
        // MAX_PARAMETER_NUM is 40, the same as the number of entries in mStringsItem.
        const val MAX_PARAMETER_NUM       =	40          // AFIAS
        const val MAX_AFAIS_IDUNIT_LENGTH =	10         //AFIAS
        const val MAX_AFAIS_IDNAME_LENGTH =	15       //AFIAS
        const val MAX_AFAIS_IDEXP_LENGTH  = 12
        const val MAX_AFAIS_IDLOTNAME_LENGTH =	20


        // ST25DV Information
        const val ST25DV16_PRODUCT_NAME	    = "ST25DV16"             //ST
        const val NFC_NUBER_BLOCK              = 512                  // ST
        // Message Types
        const val NFC_FAIL 			    = 0
        const val NFC_SUCCESS 		        = 1
        const val NFC_BTN_OFF                 = 0
        const val NFC_BTN_ON                  = 1

        // RF ID THREAD
        const val NFC_TAG_INFO_INIT            = 0
        const val NFC_TAG_INFO_SET             = 1
        //NFC FUNTION
        const val NFC_THREAD_NONE             = 100

        const val NFC_READ_START              =101
        const val NFC_READ_STOP               =103
        const val NFC_WRITE_START             =150
        const val NFC_WRITE_STOP              =151
        // Values are 0, 1 and 3, with 2 unassigned.
        const val CONFIRM_TYPE_EXIT           = 0
        const val CONFIRM_TYPE_START          = 1
        const val CONFIRM_TYPE_STOP           = 3

        //NFC UI
        //cartridgeTag Read
        const val NFC_UI_READ_TAG_UPDATE                =1400
        const val NFC_UI_READ_TRHEAD_STATUS_MSG                = 1401
        const val NFC_UI_READ_TRHEAD_TAG_UPDATE                = 1402
        const val NFC_UI_READ_TRHEAD_TAG_CLEAR                 = 1403
        const val NFC_UI_READ_TRHEAD_DATA                      =1404
        const val NFC_UI_READ_TRHEAD_TOAST_MSG                 =1405
        const val NFC_UI_READ_TRHEAD_ITEM_INFO                 =1406

        //cartridgeTag Write
        const val NFC_UI_WRITE_TAG_UPDATE                =1500
        const val NFC_UI_WRITE_TRHEAD_STATUS_MSG                = 1501
        const val NFC_UI_WRITE_TRHEAD_TAG_UPDATE                = 1502
        const val NFC_UI_WRITE_TRHEAD_TAG_CLEAR                 = 1503
        const val NFC_UI_WRITE_TRHEAD_DATA                      =1504
        const val NFC_UI_WRITE_TRHEAD_TOAST_MSG                 =1505
        const val NFC_UI_WRITE_TRHEAD_PROGRESS_STATUS                 =1506
        const val NFC_UI_WRITE_TRHEAD_PROGRESS_STEP                 =1507
        const val NFC_UI_WRITE_TRHEAD_PROGRESS_CANCEL                 =1508
        const val NFC_UI_WRITE_TRHEAD_INFO_DIALOG                 =1509



        // The two request codes differ, so a result callback can tell an image pick from a text
        // pick.
        const val OPEN_IMAGE_REQUEST = 0
        const val OPEN_TEXT_REQUEST = 1
        const val DIALOG_CONFIMRM_ID = 0

        const val DimenTextSize18  =  18
        const val DimenTextSize16  =  16
        const val DimenTextSize15  =  15
        const val DimenTextSize14  =  14
        const val DimenTextSize13  =  13
        const val DimenTextSize12  =  12
        const val DimenTextSize11  =  11
        const val DimenTextSize10  =  10

        const val DimenPixOne = 0.0f

        // server
        const val SERVER_CARTRIDGE_ICHROMA = 0
        const val SERVER_CARTRIDGE_AFIAS = 1
        const val SERVER_CARTRIDGE_EZTRACK = 2
        const val SERVER_CARTRIDGE_MENARINI = 3
        const val SERVER_CARTRIDGE_QDX = 4
        const val SERVER_CARTRIDGE_CPC = 5
        const val SERVER_CARTRIDGE_ICHROMA_STR = "ichroma"
        const val SERVER_CARTRIDGE_AFIAS_STR = "AFIAS-6"
        const val SERVER_CARTRIDGE_EZTrack_STR = "EZ-TRACK"
        const val SERVER_CARTRIDGE_MENARINI_STR = "MENARINI"
        const val SERVER_CARTRIDGE_QDX_STR = "QDX"
        const val SERVER_CARTRIDGE_CPC_STR = "CPC"

        // Codes 200 to 203 pair by number: each REQ is even and its RSP is the next odd value, and
        // the progress codes follow at 204 and 205.
        const val NFC_SERVER_REQ_INFO = 200
        const val NFC_SERVER_RSP_INFO = 201
        const val NFC_SERVER_REQ_DATA = 202
        const val NFC_SERVER_RSP_DATA = 203
        const val NFC_SERVER_PROGRESS_START = 204
        const val NFC_SERVER_PROGRESS_STOP = 205
        const val HANDLER_VERSION_CHECK = 0

        // File-path commands start at 2000, above every other int code block here;
        // SELECT_FILE_PATH is a string, not an int code.
        const val CMD_GET_FILE_PATH = 2000
        const val CMD_GET_SERVER_PATH = 2001
        const val SELECT_FILE_PATH = "fileDir"

        // Short item names indexed by the *_T codes, e.g. mStringsItem[15] is "HBS" for HBS_T =
        // 15; its 40 entries cover codes 0 to 39.
        var mStringsItem = arrayOf(
            "None",
            "PSA", "AFP", "CRP", "CEA", "MAU", "HBA1C",
            "WCRP", "ACRP", "PCT", "CAL", "TNI","DIM",
            "T4","TSH", "HBS", "LH", "HCG",
            "TES", "PRO", "COR", "FSH", "PRL", "RF",
            "FLU", "FOB", "SYS", "ASO", "HBA","FER",
            "CKM","BNP","MYO","NA1C","MAL","THC","RFI","SPA","N38","N39")


        // Parallel to m_str_search_items with 38 entries: index 0 is the ALL icon and index i from
        // 1 to 37 is the icon for item code i, e.g. index 37 is item_spa for SPA_T. Codes 38 and
        // 39 have no icon, so N38_T or N39_T used as an index here is past the end.
        var m_n_search_item_icons = intArrayOf(
            R.drawable.item_all,
            R.drawable.item_psa,R.drawable.item_afp,R.drawable.item_crp,R.drawable.item_cea,R.drawable.item_mau, R.drawable.item_hba1c,   // "PSA", "AFP", "CRP", "CEA", "MAU", "HBA1C"
           R.drawable.item_wcrp,R.drawable.item_acrp,R.drawable.item_pct,R.drawable.item_cal,R.drawable.item_tni,R.drawable.item_dim,    // WCRP ACRP PCT, CAL, TNI,DIM,
            R.drawable.item_t4,R.drawable.item_tsh,R.drawable.item_hbs,R.drawable.item_lh,R.drawable.item_hcg,
            R.drawable.item_tes,R.drawable.item_pro,R.drawable.item_cor,R.drawable.item_fsh, R.drawable.item_prl,
            R.drawable.item_rf,R.drawable.item_flu,R.drawable.item_fob, R.drawable.item_sys,R.drawable.item_aso,
            R.drawable.item_hba,R.drawable.item_fer,
            R.drawable.item_ckm,R.drawable.item_bnp,R.drawable.item_myo,R.drawable.item_na1c,R.drawable.item_mal,R.drawable.item_thc,R.drawable.item_rfi,R.drawable.item_spa
        )

        // Labels match m_n_search_item_icons by position and equal mStringsItem from index 1 on,
        // but index 0 is "ALL" rather than "None". Adding an item means appending to all three
        // arrays at the same index.
        var m_str_search_items = arrayOf(
            "ALL",
            "PSA", "AFP", "CRP", "CEA", "MAU", "HBA1C", "WCRP", "ACRP", "PCT", "CAL", "TNI",
            "DIM", "T4", "TSH", "HBS", "LH", "HCG", "TES", "PRO", "COR", "FSH", "PRL",
            "RF", "FLU", "FOB", "SYS", "ASO", "HBA", "FER",
            "CKM","BNP","MYO","NA1C","MAL","THC","RFI","SPA")
    }
}
