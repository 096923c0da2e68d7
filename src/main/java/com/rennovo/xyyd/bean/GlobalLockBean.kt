/*
 * Ties a mac_id string to a FastBle BleDevice; equality covers both fields.
 */
package com.rennovo.xyyd.bean

import com.clj.fastble.data.BleDevice

data class GlobalLockBean(var mac_id: String, var bledevice: BleDevice)
