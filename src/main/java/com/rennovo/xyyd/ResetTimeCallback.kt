/*
 * Reports the result of the time-setting BLE write as EventBus Notify events; success carries
 * current and total for each packet, while failure carries only its code and drops the exception.
 */
package com.rennovo.xyyd

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 标定时间
 *
 *************************/
class ResetTimeCallback : BleWriteCallback() {

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(Constants.BLE_RESETTIME_SUC, current, total))
    }

    override fun onWriteFailure(exception: BleException?) {
        EventBus.getDefault().post(Notify(Constants.BLE_RESETTIME_FAIL))
    }
}
