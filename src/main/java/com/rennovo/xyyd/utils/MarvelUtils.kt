/*
 * Wraps the FastBle BleManager singleton to check, enable and disable Bluetooth, scan for devices,
 * connect by MAC, and parse advertisement bytes into DeviceData. Each scan method first installs a
 * fresh BleScanRuleConfig with a 10000 ms timeout and auto-connect off, then starts the scan.
 * Every library callback is passed on unchanged to the matching MvLockCallBack interface, except
 * that a null scan-and-connect result is dropped. Connection and scan state lives in the library
 * singleton, so these methods act on one shared Bluetooth session. getDevice does not use
 * BleManager: it finds a marker in the hex form of the bytes and slices fixed-width fields after
 * it.
 */
package com.rennovo.xyyd.utils

import android.bluetooth.BluetoothGatt
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanAndConnectCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.rennovo.xyyd.bean.DeviceData
import com.rennovo.xyyd.interfaces.MvLockCallBack
import com.rennovo.xyyd.toIntOrDefault
import java.math.BigInteger

class MarvelUtils {
    private var ble_do_type: Int = 1

    private var ifSupportBle = true //手机是否支持ble
    /**
     * 检查蓝牙是否支持
     *
     */
    fun checkBle(): Boolean {
        // Records the missing support in ifSupportBle. Nothing here sets the flag back to true, so
        // once it is false it stays false for this instance.
        if (!BleManager.getInstance().isSupportBle()) {
            ifSupportBle = false
            return false
        }
        return true
    }

    /**
     * 开启蓝牙
     */
    fun enableBlue() {
        // Bluetooth is only turned on when it is currently off, so repeated calls while it is on
        // do nothing.
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth()
        }
    }

    /**
     * 关闭蓝牙
     */
    fun closeBle() {
        BleManager.getInstance().disableBluetooth()
    }

    /**
     * 断开ble
     */
    fun disConnectBle(ble: BleDevice) {
        BleManager.getInstance().disconnect(ble)
    }

    /**
     * 停止主动扫描ble
     */
    fun cancelScanBle() {
        BleManager.getInstance().cancelScan()
    }

    /**
     * 查询是否已连接
     */
    fun isConnected(mac: String): Boolean{
       return BleManager.getInstance().isConnected(mac)
    }

    /**
     * 查询是否已连接
     */
    fun isConnected(ble: BleDevice): Boolean{
        return BleManager.getInstance().isConnected(ble)
    }


    /**
     * 开始扫描（列表）
     */
    fun scanAllBle(mvScanBlesCallBack: MvLockCallBack.ScanBleCallBack) {
        //扫描其他的不连接
        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setScanTimeOut(10000)
            .build()

        // The rule is registered on the shared BleManager before scan starts. It has no MAC
        // filter, so any device seen within the timeout is reported.
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                mvScanBlesCallBack.onScanStarted(success)
            }

            override fun onScanning(bleDevice: BleDevice?) {
                mvScanBlesCallBack.onScanning(bleDevice)
            }

            // The whole list of devices seen during the scan arrives here once the scan ends, and
            // it is handed to the caller as is.
            override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
                mvScanBlesCallBack.onScanFinished(scanResultList)
            }
        })
    }

    /**
     * 扫描并连接
     */
    fun startScanAndConnect(
        mac: String,
        mvScanBleCallBack: MvLockCallBack.ScanAndConnectBleCallBack
    ) {
        //扫描其他的不连接
        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setDeviceMac(mac)
            .setScanTimeOut(10000)
            .build()

        // With this MAC-filtered rule in place, scanAndConnect looks only for the given address
        // and then connects to it.
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().scanAndConnect(object: BleScanAndConnectCallback(){
            override fun onScanStarted(success: Boolean) {
                mvScanBleCallBack.onScanStarted(success)
            }

            override fun onScanning(bleDevice: BleDevice?) {
                mvScanBleCallBack.onScanning(bleDevice)
            }

            override fun onScanFinished(scanResult: BleDevice?) {
                // scanResult is null when no device with the MAC was found before the timeout. In
                // that case the caller gets no onScanFinished.
                if (scanResult != null) {
                    mvScanBleCallBack.onScanFinished(scanResult)
                }
            }

            override fun onStartConnect() {mvScanBleCallBack.onStartConnect()}

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                mvScanBleCallBack.onConnectFail(bleDevice,exception)
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                mvScanBleCallBack.onConnectSuccess(bleDevice,gatt,status)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                mvScanBleCallBack.onDisConnected(isActiveDisConnected,device,gatt,status)
            }
        })
    }


    /**
     * 扫描特定的ble
     */
    fun startScanBle(
        mac: String,
        mvScanBleCallBack: MvLockCallBack.ScanBleCallBack
    ) {
        //扫描其他的不连接
        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setDeviceMac(mac)
            .setScanTimeOut(10000)
            .build()
        // This uses the same MAC filter as startScanAndConnect, but it only reports scan results.
        // Connecting is left to connectBle.
        BleManager.getInstance().initScanRule(scanRuleConfig)

        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                mvScanBleCallBack.onScanStarted(success)
            }

            override fun onScanning(bleDevice: BleDevice?) {
                mvScanBleCallBack.onScanning(bleDevice)
            }

            override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
                mvScanBleCallBack.onScanFinished(scanResultList)
            }
        })
    }

    /**
     * 通过mac连接
     */
    fun connectBle(macString: String,connectBleCallBack: MvLockCallBack.ConnectCallBack) {
        // This connects by MAC string with no prior scan. The library's nullable device, gatt and
        // exception arguments are forwarded unchecked, so ConnectCallBack must accept null.
        BleManager.getInstance().connect(macString, object : BleGattCallback() {
            override fun onStartConnect() {
                connectBleCallBack.onStartConnect()
            }

            override fun onConnectFail(
                bleDevice: BleDevice?,
                exception: BleException?
            ) {
                connectBleCallBack.onConnectFail(bleDevice,exception)
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                connectBleCallBack.onConnectSuccess(bleDevice,gatt,status)
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                connectBleCallBack.onDisConnected(isActiveDisConnected,device,gatt,status)
            }
        })

    }

    /**
     * Returns null when the hex form of bs has no "534c", or when fewer than 26 hex characters (13
     * bytes) follow its first occurrence. Otherwise it builds DeviceData from exactly those 26
     * characters.
     */
    fun getDevice(bs: ByteArray, deviceName: String?, deviceMac: String): DeviceData? {
        var model: DeviceData? = null

        var tempMac = ""
        val result = ByteTool.bytesToHex(bs)
        if (result.contains("534c")) {
            // Adding 4 skips the marker itself, so start points at the first field character.
            val start = result.indexOf("534c", 0, false) + 4
            if (result.length < 26 + start) return null
            val tempStr = result.substring(start, 26 + start)
            // The MAC comes from the caller, not from the payload.
            tempMac = deviceMac

            LogUtil.i("api_device","deviceName == ${deviceName}  deviceMac == ${deviceMac}  result == ${tempStr}")
            // 解析固件版本
            var fw = ""
            val s_Fw = tempStr.substring(0, 2)
            // fw is read as hex through BigInteger, so for example "1a" gives fw "26".
            val numInt32 = BigInteger(s_Fw, 16)
            fw = "" + numInt32
            // 解析电量
            val s_Bat = tempStr.substring(2, 4)
            // Unlike fw, bat goes through toIntOrDefault with 0 as the default argument, not
            // through a radix-16 parse. Characters 4 to 16 of tempStr are skipped, and tag keeps
            // its two characters raw.
            val bat = s_Bat.toIntOrDefault(0)
            // 解析绑定标识
            val tag = tempStr.substring(16, 18)
            // 解析报警信息
            val s_alm = tempStr.substring(18, 20)
            // alm and mode are parsed the same way as bat, with 0 as the default argument, and are
            // stored as strings.
            val alm = s_alm.toIntOrDefault(0)

            // 解析锁模式
            val s_mode = tempStr.substring(20, 22)
            val mode = s_mode.toIntOrDefault(0)

            //固件版本号  解析fwb
            var fwb = "1"
            val s_Fwb = tempStr.substring(22, 24)
            // fwb passes 1 as the default argument, and the parse result replaces its initial "1".
            fwb = s_Fwb.toIntOrDefault(1).toString()

            // 解析 fpd
            var fpd = "00"
            if (tempStr.length >= 26) {
                fpd = tempStr.substring(24, 26)
            }


            // Values are passed by position, so reordering them changes which DeviceData field
            // gets each one.
            model = DeviceData(
                deviceName,
                tempMac,
                fw,
                bat.toString(),
                tag,
                fwb,
                mode.toString(),
                alm.toString(),
                fpd
            )
        }
        return model
    }

    /**
     * True only for null or a zero-length string; a string of spaces returns false.
     */
    fun isEmpty(aString: String?): Boolean {
        return aString == null || "" == aString
    }

}
