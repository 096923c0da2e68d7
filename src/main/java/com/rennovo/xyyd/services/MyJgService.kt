/*
 * Handles push SDK callbacks: it logs the registration id when the device registers, and when the
 * user taps a notification it parses the notification's JSON extras into a Device and opens a
 * screen for it. Type 1 opens WebRtcDeviceActivity with only the MAC id, while every other type,
 * including a missing one, opens BluetoothActivity with the whole Device.
 */
package com.rennovo.xyyd.services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.activity.WebRtcDeviceActivity
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil

class MyJgService : JPushMessageReceiver() {

    override fun onRegister(context: Context?, registrationId: String?) {
        super.onRegister(context, registrationId)
        LogUtil.i("api", "p1 === $registrationId")
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        message?.run {
            LogUtil.i("api", "msg === $notificationExtras")

            // The extras string is read as a JSON object shaped like Device, and the TypeToken
            // gives Gson that target type.
            val device: Device =
                GsonUtils.fromJson<Device>(notificationExtras, object : TypeToken<Device>() {}.type)
            val bundle = Bundle()

            if (device.type != null && device.type == 1) {
                LogUtil.i("api", "1111111111111")
                bundle.putString("mac", device.mac_id)
                val intent = Intent(Intent.ACTION_CALL)
                intent.setClass(context!!, WebRtcDeviceActivity::class.java)
                // A receiver context is not an activity, so NEW_TASK is required for startActivity
                // to launch the screen from here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtras(bundle)
                context.startActivity(intent)

            } else {
                LogUtil.i("api", "2222222222")
                bundle.putSerializable("device", device)//传递设备
                bundle.putInt("type", 1001)

                val intent = Intent(Intent.ACTION_CALL)
                intent.setClass(context!!, BluetoothActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
        }
    }
}
