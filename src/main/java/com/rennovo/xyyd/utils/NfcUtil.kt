package com.rennovo.xyyd.utils

import android.content.Context
import android.nfc.NfcAdapter

object NfcUtil {

    /** True when the phone has NFC hardware, whether or not it is switched on. */
    fun hasNfc(context: Context): Boolean {
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    /**
     * Left-pads hex sync data with zeros to one 16-byte card block (32 hex chars): "2" gives
     * "00000000000000000000000000000002".
     */
    fun dataRepair(data: String): String {
        return data.padStart(32, '0')
    }
}
