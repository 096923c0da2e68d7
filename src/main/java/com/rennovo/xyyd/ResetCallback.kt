/*
 * Reports the result of the reset BLE write as EventBus Notify events and clears MyApp.globalLock
 * once the final packet of the write succeeds.
 */
package com.rennovo.xyyd

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.LogUtil

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 重置写入回调
 *
 *************************/
class ResetCallback : BleWriteCallback() {

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("device", "onWriteFailure=重置失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_RESET_FAIL))
    }

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // e.g. packets 1 and 2 of 3 leave the lock set; only 3 of 3 clears it.
        if (current == total) MyApp.globalLock = null
        EventBus.getDefault().post(Notify(Constants.BLE_RESET_SUC, current, total))
    }
}
