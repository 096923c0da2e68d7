/*
 * Carries one Bluetooth event, whose type is one of Constants' BLE codes. Each secondary
 * constructor sets type plus a single payload: a class name, progress counts, raw bytes, a
 * BleDevice or a scanned bean. The other fields keep their empty, zero or null defaults, so a
 * receiver reads only the payload that its type implies.
 */
package com.rennovo.xyyd.bean

import com.clj.fastble.data.BleDevice

class Notify(var type: Int) {
    var className: String = ""
    var currentPro: Int = 0
    var totalPro: Int = 0
    var byteData: ByteArray? = null
    var device: BleDevice? = null
    var ble: ScanAllBleDeviceBean? = null

    constructor(className: String, type: Int) : this(type) {
        this.className = className
    }

    constructor(type: Int, currentPro: Int, totalPro: Int) : this(type) {
        this.currentPro = currentPro
        this.totalPro = totalPro
    }

    constructor(type: Int, byteData: ByteArray) : this(type) {
        this.byteData = byteData
    }

    constructor(type: Int, device: BleDevice) : this(type) {
        this.device = device
    }

    constructor(type: Int, ble: ScanAllBleDeviceBean) : this(type) {
        this.ble = ble
    }
}
