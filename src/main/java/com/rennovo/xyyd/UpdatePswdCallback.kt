/*
 * Turns the result of the BLE write that changes the admin password into EventBus notices:
 * BLE_UPDATE_ADMIN_PAS_FAIL on failure, and BLE_UPDATE_ADMIN_PAS_SUC with progress for each packet
 * written.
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
 * 修改管理员密码
 *
 *************************/
class UpdatePswdCallback : BleWriteCallback() {

    override fun onWriteFailure(exception: BleException?) {
        // The exception goes only to the log; the posted notice holds just the type.
        LogUtil.i("device", "onWriteFailure=修改密码失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_UPDATE_ADMIN_PAS_FAIL))
    }

    /**
     * Posted once per written packet with current and total. The global lock stays set.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(Constants.BLE_UPDATE_ADMIN_PAS_SUC, current, total))
    }
}
