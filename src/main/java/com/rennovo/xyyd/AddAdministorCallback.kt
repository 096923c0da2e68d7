/*
 * Turns the result of the add-administrator BLE write into EventBus Notify events, and clears the
 * shared MyApp.globalLock once the last packet of the write has gone out.
 */
package com.rennovo.xyyd

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 添加管理员回调
 *
 *************************/
class AddAdministorCallback : BleWriteCallback() {

    override fun onWriteFailure(exception: BleException?) {
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_ADMIN_FAIL))
    }

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // current equals total only for the final packet, e.g. 2 of 2, so the lock is cleared
        // once, after the whole write.
        if (current == total) MyApp.globalLock = null
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_ADMIN_SUC, current, total))
    }
}
