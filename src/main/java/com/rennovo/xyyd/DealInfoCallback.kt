/*
 * Reports the result of a BLE write through EventBus using the same open-lock event codes as
 * OpenLockCallback, so subscribers get identical Notify events from either; only the log tag
 * differs.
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
class DealInfoCallback : BleWriteCallback() {

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("api_device", "onWriteFailure=开锁失败" + exception)
        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_FAIL))
    }

    /**
     * Posted once per packet, with current and total.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_SUCCESS, current, total))
    }
}
