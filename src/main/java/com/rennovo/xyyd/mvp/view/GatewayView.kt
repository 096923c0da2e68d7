package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2

interface GatewayView {

    interface View : IBaseView {

        fun showGateList(list: BaseList<GateBean>)

        fun showInfo(info: GateBean)

        fun showLocks(list: BaseList<DeviceInfo2>)

        /**
         * A remote open was sent; isWifi is the way it went (0 gateway, 1 Wi-Fi, 2 LoRa) and picks
         * the TCP check of its result.
         */
        fun showRemoteSuccess(isWifi: Int)

        /**
         * A battery reading was asked of the lock over LoRa.
         */
        fun showRemoteSuccess()

        fun upgradeSetSuccess()
    }

    interface Presenter : IPresenter<View> {

        fun gatewayInfo(uid: Int, id: Int)

        fun addGateway(uid: Int, id: Int, bluetooth: String, note: String, mac_id: String, cover: String)

        fun updateGateway(uid: Int, id: Int, version: String)

        /**
         * Binds the lock mac_id to the gateway id (either kind); the reply goes to showSuccess.
         */
        fun bindLock(uid: Int, id: Int, mac_id: String)

        /**
         * Same as the four-argument form with isWifi 0 (by gateway).
         */
        fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String)

        fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String, isWifi: Int)

        fun remoteByLora(uid: Int, lock_id: Int, mac_id: String, isWifi: Int)

        fun updateQuantity(uid: Int, lock_id: Int, mac_id: String)

        fun loraUpdateLog(uid: Int, lock_id: Int, mac_id: String)
    }
}
