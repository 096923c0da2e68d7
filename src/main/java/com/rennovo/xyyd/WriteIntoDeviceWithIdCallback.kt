/*
 * Maps the outcome of a device write onto the caller's own notice codes over EventBus: FAIL once
 * when the write fails, and SUCCESS with current and total after each packet.
 */
package com.rennovo.xyyd

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.utils.LogUtil

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 按指令号写入设备回调
 *
 *************************/
class WriteIntoDeviceWithIdCallback(val SUCCESS: Int, val FAIL: Int) : BleWriteCallback() {

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("api_device", "onWriteFailure=$exception")
        // Nothing but the FAIL type is posted, so the cause shows only in the log.
        EventBus.getDefault().post(Notify(FAIL))
    }

    /**
     * Posts the caller's success code once per packet; subscribers act when current equals total.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(SUCCESS, current, total))
    }
}
