/*
 * Reports each sighting of a device that MyApp does not hold connected as BLE_SCAN_SUCCESS over
 * EventBus. myApp is asked again on every sighting, so one device may be posted many times.
 */
package com.rennovo.xyyd

import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.LogUtil

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 扫描未连接设备
 *
 *************************/
class ScanBleNotConnectCallback(val className: String, val myApp: MyApp) : BleScanCallback() {

    override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
        LogUtil.i("device", "onScanFinished$scanResultList")
        if (scanResultList == null || scanResultList.size <= 0) { //说明本次扫描失败
            // Only the failure notice carries className; the success notice in onScanning carries
            // the device and no class name.
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    /**
     * Reports the device only while it is not connected; connecting is left to the subscriber.
     */
    override fun onScanning(bleDevice: BleDevice?) {
        if (bleDevice != null && !myApp.isConnectBle(bleDevice)) {
            EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, bleDevice))
        }
    }
}
