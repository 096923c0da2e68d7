/*
 * Declares three listener interfaces for Bluetooth LE work through the FastBle types: scanning
 * alone, scanning followed by connecting, and connecting alone.
 */
package com.rennovo.xyyd.interfaces

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

/** What MarvelUtils reports from its BLE scans and connections. */
interface MvLockCallBack {

    interface ScanBleCallBack {
        fun onScanStarted(success: Boolean)
        fun onScanning(bleDevice: BleDevice?)
        fun onScanFinished(scanResultList: List<BleDevice>)
    }

    /**
     * Unlike ScanBleCallBack, a finished scan reports one non-null device instead of a list, and
     * every connection argument is non-null.
     */
    interface ScanAndConnectBleCallBack {
        fun onScanStarted(success: Boolean)
        fun onScanning(bleDevice: BleDevice?)
        fun onScanFinished(scanResult: BleDevice)
        fun onStartConnect()
        fun onConnectFail(bleDevice: BleDevice, exception: BleException)
        fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int)
        fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int)
    }

    /**
     * Carries the same connection events, but device, gatt and exception are nullable here, so
     * handlers must check them before use.
     */
    interface ConnectCallBack {
        fun onStartConnect()
        fun onConnectFail(bleDevice: BleDevice?, exception: BleException?)
        fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int)
        fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int)
    }
}
