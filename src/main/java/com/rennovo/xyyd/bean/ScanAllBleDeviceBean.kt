package com.rennovo.xyyd.bean

import com.clj.fastble.data.BleDevice

/**
 * A data class because CardSenderListActivity drops repeats with deviceList.contains(bean).
 */
data class ScanAllBleDeviceBean(var ble: BleDevice?, var mac_id: String?)
