/*
 * Forwards a BLE notification subscription's events to EventBus, logging under the api_device tag.
 * Its codes match NotifyCardSenderDataCallback, so subscribers cannot tell which one delivered an
 * event.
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
class NotifyDataCallback : BleNotifyCallback() {

    /**
     * Each value is posted as raw bytes, unparsed; decoding is left to subscribers.
     */
    override fun onCharacteristicChanged(data: ByteArray?) {
        LogUtil.i("api_device", "onCharacteristicChanged")
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_DATA, data!!))
    }

    override fun onNotifyFailure(exception: BleException?) {
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_FAIL))
        LogUtil.i("api_device", "onNotifyFailure = $exception")
    }

    override fun onNotifySuccess() {
        LogUtil.i("api_device", "onNotifySuccess")
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_SUC))
    }
}
