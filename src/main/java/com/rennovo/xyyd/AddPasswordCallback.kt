/*
 * Turns the result of the add-password BLE write into EventBus Notify events and logs each outcome
 * under the blue_tooth tag; unlike the administrator write, it leaves MyApp.globalLock as it is.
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
 * 添加密码
 *
 *************************/
class AddPasswordCallback : BleWriteCallback() {

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("blue_tooth", "onWriteFailure=添加失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_PSWD_FAIL))
    }

    /**
     * Posted for every packet of a split write, carrying current and total rather than the bytes
     * written.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_PSWD_SUC, current, total))
        LogUtil.i("blue_tooth", "onWriteFailure=添加成功")
    }
}
