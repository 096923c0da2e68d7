package com.rennovo.xyyd

import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.rennovo.xyyd.bean.GlobalLockBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.LogUtil

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 扫描指定MAC的锁并连接
 *
 *************************/
class StartScanBleCallback(
    val mac: String,
    val myApp: MyApp,
    var noty: Boolean,
    val className: String
) : BleScanCallback() {

    /**
     * The scan rule holds this MAC, so any device reported is the one wanted. An empty list means
     * it was not found.
     */
    override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
        LogUtil.i("device", "onScanFinished$scanResultList" + "mac = $mac")
        if (scanResultList == null || scanResultList.size <= 0) {
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            found(scanResultList[0])
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    override fun onScanning(bleDevice: BleDevice?) {
        if (bleDevice != null) found(bleDevice)
    }

    /**
     * Only the first sighting counts (noty). The device becomes the global lock and is connected
     * here, so screens that ignore BLE_SCAN_SUCCESS still get BLE_CONNECT_SUC. A screen that
     * connects on the event finds the connect already under way, and MyApp.connectBle leaves it.
     */
    private fun found(device: BleDevice) {
        if (noty) return
        noty = true
        myApp.cancelScanBle()
        MyApp.globalLock = GlobalLockBean(mac, device)
        if (!myApp.isConnectBle(device)) {
            myApp.connectBle(device, className, MyApp.connectVersion)
        }
        EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, device))
    }
}
