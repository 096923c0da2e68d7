/*
 * Scans for devices named exactly CardSender and posts each one together with a MAC cut from its
 * advertisement bytes. Nothing here stops the scan, so several senders can be reported in one run.
 * An empty or null final result list posts BLE_SCAN_FAIL with no className.
 */
package com.rennovo.xyyd

import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.ScanAllBleDeviceBean
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 扫描所有CardSender的蓝牙
 *
 *************************/
class ScanAllCardSenderCallback : BleScanCallback() {

    override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
        LogUtil.i("device", "onScanFinished$scanResultList")
        if (scanResultList == null || scanResultList.size <= 0) { //说明本次扫描失败
            EventBus.getDefault().post(Notify(Constants.BLE_SCAN_FAIL))
        }
    }

    override fun onScanStarted(success: Boolean) {
        LogUtil.i("device", "onScanStarted=$success")
    }

    override fun onScanning(bleDevice: BleDevice?) {
        if (bleDevice!!.name != null) {
            LogUtil.i("api", "${bleDevice.name}}")
        }
        // The name must equal CardSender exactly; a prefix or different case does not match.
        if (bleDevice.name != null && bleDevice.name == "CardSender") {
            val result: ByteArray = bleDevice.scanRecord
            // The cut below takes 12 characters from offset 18; at two hex characters per byte
            // that is bytes 9 through 14 counted from zero, six bytes.
            var str = ByteTool.parseByte2HexStr(result)
            // 广播数据中第 9 到第 15 字节为 MAC
            val mac = str!!.substring(18, 30)
            LogUtil.i("api", "${bleDevice.name}  mac =  ${Util.getMacString(mac)}")
            EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, ScanAllBleDeviceBean(bleDevice, Util.getMacString(mac))))
        }

    }
}
