package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.PassWordBean
import com.rennovo.xyyd.bean.json.LockInfo

interface GetPwdListView {

    interface View : IBaseView {

        fun showPwdList(list: BaseList<PassWordBean>)

        /**
         * The lock commands that remove password id; the server drops it on passwordCallback "remove".
         */
        fun deletePasswordFinish(list: MutableList<LockInfo>, id: Int)

        /**
         * A gateway (Wi-Fi or LoRa) carries the change out: the screen asks it over TCP.
         */
        fun remoteCheck()
    }

    interface Presenter : IPresenter<View> {

        fun getPwdList(uid: Int, mac_id: String, page: Int, pageSize: Int)

        fun deletePassword(uid: Int, mac_id: String, password_id: Int)

        /**
         * Wi-Fi locks: is_lora 0.
         */
        fun deletePasswordInAccessControl(uid: Int, mac_id: String, password_id: Int)

        fun deletePasswordInAccessControl(uid: Int, mac_id: String, password_id: Int, is_lora: Int)

        fun deletePasswordInGateway(uid: Int, mac_id: String, password_id: Int)

        /**
         * isGateWay 1 when the user chose gateway sync, 0 for a LoRa lock.
         */
        fun deleteLimitPasswordInGateway(uid: Int, mac_id: String, password_id: Int, isGateWay: Int)
    }
}
