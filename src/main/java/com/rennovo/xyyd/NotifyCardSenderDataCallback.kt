/*
 * Forwards a BLE notification subscription's events to EventBus: each changed characteristic value
 * is posted as BLE_NOTIFY_DATA with its raw bytes, and setup success or failure under their own
 * codes. It posts the same codes as NotifyDataCallback, logging under the api tag instead.
 */
package com.rennovo.xyyd

import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.exception.BleException
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.LogUtil

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 通知回调
 *
 *************************/
class NotifyCardSenderDataCallback : BleNotifyCallback() {


    override fun onCharacteristicChanged(data: ByteArray?) {
        LogUtil.i("api", "onCharacteristicChanged")
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_DATA, data!!))
    }

    override fun onNotifyFailure(exception: BleException?) {
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_FAIL))
        LogUtil.i("api", "onNotifyFailure = $exception")
    }

    override fun onNotifySuccess() {
        LogUtil.i("api", "onNotifySuccess")
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_SUC))
    }
}
