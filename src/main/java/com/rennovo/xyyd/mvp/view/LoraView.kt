/*
 * Pairs a gateway screen with its presenter. The presenter lists gateways page by page, fetches or
 * adds one, and deletes either kind. The view shows the gateway list, one gateway's info, its
 * locks and the results.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2

interface LoraView {

    interface View : IBaseView {

        fun showGateList(list: BaseList<GateBean>)

        fun showInfo(info: GateBean)

        fun showLocks(list: BaseList<DeviceInfo2>)

        /**
         * Takes no arguments, unlike GatewayView's form that carries the isWifi route.
         */
        fun showRemoteSuccess()

        fun deleteSuccess(data: String)
    }

    interface Presenter : IPresenter<View> {

        fun gatewayInfo(uid: Int, id: Int)

        fun addGateway(uid: Int, id: Int, bluetooth: String, note: String, mac_id: String, cover: String)

        fun gatewayList(uid: Int, page: Int, pageSize: Int)

        /**
         * Deletes a LoRa gateway; the reply goes to showSuccess.
         */
        fun deleteLock(uid: Int, gateway_id: Int)

        /**
         * Deletes a (non-LoRa) gateway; the reply goes to deleteSuccess.
         */
        fun deleteLock2(uid: Int, gateway_id: Int)
    }
}
