/*
 * Scans for a lock by advertised name prefix and connects to the first match, whether it turns up
 * during the scan in onScanning or in the result list in onScanFinished. The noty flag is shared
 * by both paths and set from the constructor, and only the first match acts on it: it stops the
 * scan, stores the device with mac in MyApp.globalLock and calls myApp.connectBle with className
 * and MyApp.connectVersion. Passing noty as true turns connecting off entirely. mac is never
 * compared with the found device; it is only stored.
 */
package com.rennovo.xyyd

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.rennovo.xyyd.bean.GlobalLockBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.LogUtil

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 重新扫描蓝牙
 *
 *************************/
class ReStartScanBleCallback(
    val mac: String,
    val className: String,
    var noty: Boolean,
    val myApp:MyApp
) : BleScanCallback() {

    /**
     * Only the first entry of the result list is checked, so a matching lock at a later index is
     * ignored.
     */
    override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
        LogUtil.i("device", "onScanFinished$scanResultList" + "mac = $mac")
        if (scanResultList == null || scanResultList.size <= 0) { //说明本次扫描失败
            LogUtil.i("device", "onScanFinished fail2")
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else if (scanResultList[0].name != null) {
            // Prefixes are matched case-sensitively: XSUN-01 matches, mvl-01 does not.
            if (scanResultList[0].name.startsWith("MVL").or(
                    scanResultList[0].name.startsWith("COS")
                ).or(scanResultList[0].name.startsWith("XSUN"))
            ) {
                LogUtil.i("device", "onScaning connect1 = false0")
                LogUtil.i("device", "noty = " + noty)
                // noty is still false only if onScanning has not acted on a match and the
                // constructor passed false.
                if (!noty) {
                    LogUtil.i("device", "onScaning connect1 = true0")
                    noty = true
                    // An already connected device is skipped, yet noty stays true, so nothing else
                    // in this scan will connect.
                    if (!BleManager.getInstance().isConnected(scanResultList[0])) {
                        BleManager.getInstance().cancelScan()
                        // Here the success event is posted before connecting; onScanning posts it
                        // after.
                        EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, scanResultList[0]))
                        MyApp.globalLock = GlobalLockBean(mac, scanResultList[0])
                        LogUtil.i("device", "onScaning connect1 = false")
                        if (!myApp.isConnectBle(MyApp.globalLock!!.bledevice)) {
                            LogUtil.i("device", "onScaning connect1 = true")
                            myApp.connectBle(
                                MyApp.globalLock!!.bledevice, className, MyApp.connectVersion
                            )
                        }
                    }
                } else {
                    LogUtil.i("device", "onScaning connect1 = false1")
                }
            }
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    override fun onScanning(bleDevice: BleDevice?) {
        LogUtil.i("device", "noty1 = " + noty)
        // Same prefix test as onScanFinished; a null device or null name is skipped.
        if (bleDevice != null && bleDevice.name != null && bleDevice.name.startsWith("MVL").or(
                bleDevice.name.startsWith("COS")
            ).or(bleDevice.name.startsWith("XSUN"))
        ) {
            LogUtil.i("device", "noty1 = " + noty)
            if (!noty) {
                // Set before the connected check, so a later match in onScanning or onScanFinished
                // is ignored even when this device is skipped.
                noty = true
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan()
                    MyApp.globalLock = GlobalLockBean(mac, bleDevice)
                    if (!myApp.isConnectBle(MyApp.globalLock!!.bledevice)) {
                        LogUtil.i("device", "onScaning connect2 = true")
                        myApp.connectBle(
                            MyApp.globalLock!!.bledevice, className, MyApp.connectVersion
                        )
                    }
                    LogUtil.i("device", "onScaning connect = false")
                    EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, bleDevice))
                } else {
                    LogUtil.i("device", "onScaning connect = true")
                }
            } else {
                LogUtil.i("device", "onScaning connect2 = false")
            }
        }
    }
}
