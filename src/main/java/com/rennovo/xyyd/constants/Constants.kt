/*
 * Gathers shared constants in a companion object, read as Constants.NAME. They cover the event
 * codes 101 to 141, the GATT UUIDs, two request codes, a vendor number and page addresses built on
 * Config.BASE_URL. Each event code is distinct, so a receiver matching on Notify.type can tell
 * events apart. A new code must take an unused number.
 */
package com.rennovo.xyyd.constants

class Constants {
    companion object {
        //蓝牙事件，随 Notify 发出
        const val BLE_SPPORT = 101
        const val BLE_UNSPPORTS = 102
        const val BLE_SCAN_SUCCESS = 103
        const val BLE_SCAN_FAIL = 104
        const val BLE_CONNECT_SUC = 105
        const val BLE_CONNECT_FAIL = 106
        const val BLE_CONNECT_DISCON = 107
        const val BLE_NOTIFY_SUC = 108
        const val BLE_NOTIFY_FAIL = 109
        const val BLE_NOTIFY_DATA = 110
        const val BLE_OPEN_SUCCESS = 111
        const val BLE_OPEN_FAIL = 112
        const val BLE_ADD_ADMIN_SUC = 113
        const val BLE_ADD_ADMIN_FAIL = 114
        const val BLE_ADMIN_SERVER_SUC = 115
        const val BLE_ADD_PSWD_SUC = 116
        const val BLE_ADD_PSWD_FAIL = 117
        const val BLE_DELETE_PSWD_SUC = 118
        const val BLE_DELETE_PSWD_FAIL = 119
        const val BLE_DELETE_LIMIT_PSWD_SUC = 120
        const val BLE_DELETE_LIMIT_PSWD_FAIL = 121
        const val BLE_UPDATE_ADMIN_PAS_SUC = 122
        const val BLE_UPDATE_ADMIN_PAS_FAIL = 123
        const val BLE_RESET_SUC = 124
        const val BLE_RESET_FAIL = 125
        const val BLE_RESETTIME_SUC = 126
        const val BLE_RESETTIME_FAIL = 127
        const val BLE_ADD_CARD_ONE_SUC = 128
        const val BLE_ADD_CARD_ONE_FAIL = 129
        const val BLE_ADD_CARD_TWO_SUC = 130
        const val BLE_ADD_CARD_TWO_FAIL = 131
        const val BLE_ADD_FIN_SUC = 132
        const val BLE_ADD_FIN_FAIL = 133
        const val BLE_DELETE_FIN_SUC = 134
        const val BLE_DELETE_FIN_FAIL = 135
        const val BLE_SYNC_MANAGER_SUC = 136
        const val BLE_SYNC_MANAGER_FAIL = 137
        const val BLE_SET_SUC = 138
        const val BLE_SET_FAIL = 139
        const val BLE_REQUEST_DATA_SUC = 140
        const val BLE_REQUEST_DATA_FAIL = 141

        //门锁与发卡器的蓝牙服务
        const val UUID_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb"
        /**
         * Short ids ffe1 and ffe2 sit beside UUID_SERVICE's ffe0 on the Bluetooth base UUID; the
         * card sender pair uses fff0 and fff1.
         */
        const val UUID_WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb"
        const val UUID_NOTIFY = "0000ffe2-0000-1000-8000-00805f9b34fb"
        const val UUID_CARD_SENDER_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val UUID_CARD_SENDER_OPT = "0000fff1-0000-1000-8000-00805f9b34fb"

        /**
         * The values 1000 and 1002 differ, so a result handler can tell the two requests apart.
         */
        const val REQUEST_STRING = 1000
        const val REQUEST_STRING2 = 1002

        //本应用的厂商编号
        const val XYYD_F = 2

        /**
         * The getter rebuilds the address on every read, so a later change to Config.BASE_URL
         * takes effect. The page name is appended directly, which relies on the base ending in a
         * slash, as its default does.
         */
        val USER_AGREEMENT get() = Config.BASE_URL + "agreement.html"
        val USER_AGREEMENT_EN get() = Config.BASE_URL + "agreement_en.html"
        val PRIVACY_ADDRESS get() = Config.BASE_URL + "privacy.html"
        val PRIVACY_ADDRESS_EN get() = Config.BASE_URL + "privacy_en.html"
        val OPEN_VOICE get() = Config.BASE_URL + "open.mp3"
    }
}
