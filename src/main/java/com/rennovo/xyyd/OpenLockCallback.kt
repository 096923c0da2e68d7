/*
 * Reports the result of the open-lock BLE write as EventBus Notify events, with the same codes as
 * DealInfoCallback, and logs failures under the device tag.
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
 * 写入回调
 *
 *************************/
class OpenLockCallback : BleWriteCallback() {

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("device", "onWriteFailure=开锁成失败" + exception)
        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_FAIL))
    }

    /**
     * Posted for each packet; unlike the reset and administrator writes, globalLock is not cleared
     * when current reaches total.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_SUCCESS, current, total))
    }
}
