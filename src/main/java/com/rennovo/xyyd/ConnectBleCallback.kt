/*
 * Keeps MyApp's connection state in step with FastBle GATT events and rebroadcasts each outcome
 * over EventBus, tagged with the className passed in. Disconnect and failure both clear the stored
 * local device and the connecting and real-connect flags, and ask BleManager to drop every device;
 * failure also clears MyApp.globalLock, which disconnect leaves set. Success is only reported if
 * connectAttempt has not been switched to DISCONNECT meanwhile; otherwise the fresh link is
 * dropped straight away.
 */
package com.rennovo.xyyd

import android.bluetooth.BluetoothGatt

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.LogUtil

import org.greenrobot.eventbus.EventBus

/**************************
 *
 * 连接蓝牙的回调
 *
 *************************/
class ConnectBleCallback(val className: String, val myApp: MyApp) : BleGattCallback() {

    override fun onDisConnected(
        isActiveDisConnected: Boolean,
        device: BleDevice?,
        gatt: BluetoothGatt?,
        status: Int,
    ) {
        // Every connection flag is reset here, so code reading MyApp afterwards sees no device, no
        // pending attempt and no real link.
        myApp.setLocalBle(null)
        myApp.connectStatus = myApp.DISCONNECT //连接断开的状态
        MyApp.isRealConnect = false
        myApp.isConntecting = false //不在连接状态了
        LogUtil.i("blue_tooth_device", "onDisConnected=$isActiveDisConnected" + " status === " + status)
        //即使是正常断开 也外抛连接中断的通知
        BleManager.getInstance().disconnectAllDevice()
        EventBus.getDefault().post(Notify(className, Constants.BLE_CONNECT_DISCON))
    }

    //连接成功
    override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
        myApp.isConntecting = false
        myApp.connectStatus = myApp.CONNECTSUCCESS//连接处于成功的状态
        // If connectAttempt became DISCONNECT while this connect was pending and a local device is
        // known, the link is dropped instead of reported; connectStatus is already CONNECTSUCCESS
        // above, and isRealConnect stays false.
        if (myApp.connectAttempt == myApp.DISCONNECT && myApp.getLocalBle() != null) {
            BleManager.getInstance().disconnect(myApp.getLocalBle()!!)
        } else {
            MyApp.isRealConnect = true
            LogUtil.i("blue_tooth_device", "onConnectSuccess=$bleDevice" + "class = " + className)
            EventBus.getDefault().post(Notify(className, Constants.BLE_CONNECT_SUC))
        }
    }

    override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
        myApp.isConntecting = false
        myApp.connectStatus = myApp.DISCONNECT //连接断开的状态
        myApp.setLocalBle(null)
        MyApp.isRealConnect = false
        // Only the failure path clears globalLock; onDisConnected keeps it.
        MyApp.globalLock = null
        BleManager.getInstance().disconnectAllDevice()
        LogUtil.i("blue_tooth_device", "onConnectFail=${exception!!}")
        // Posted with an empty className instead of this callback's className.
        EventBus.getDefault().post(Notify("", Constants.BLE_CONNECT_FAIL))
    }

    //开始连接
    override fun onStartConnect() {
        LogUtil.i("blue_tooth_device", "onStartConnect=" + "  " + className)
    }
}
