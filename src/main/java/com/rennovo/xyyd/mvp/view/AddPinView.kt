/*
 * Contract for adding passwords: the Presenter offers a general addPwd with an isGateWay flag, a
 * gateway variant and two access-control overloads. The View receives the lock info list with an
 * id to write, plus remoteCheck.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface AddPinView {

    interface View: IBaseView {

        @Throws(InterruptedException::class)
        fun addPwd(list: MutableList<LockInfo>, id: Int, isGateWay: Int)

        fun remoteCheck()
    }

    interface Presenter: IPresenter<View> {

        /**
         * 添加密码
         * @param uid Int
         * @param mac_id String
         * @param start_time Int
         * @param end_time Int
         * @param password String
         * @param note String
         * @param isGateWay Int
         */
        fun addPwd(uid: Int,
                   mac_id: String,
                   start_time: Int,
                   end_time: Int,
                   password: String,
                   note: String,
                   isGateWay: Int
         )

        /**
         * Takes no isGateWay flag, unlike addPwd and the access-control overloads.
         */
        fun addPwdInGateway(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String)

        /**
         * The two overloads differ only in the trailing is_lora Int, so a call with seven
         * arguments resolves to the other one.
         */
        fun addPwdInAccessControl(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String, isGateWay: Int, is_lora: Int)

        /**
         * Wi-Fi locks: is_lora 0.
         */
        fun addPwdInAccessControl(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String, isGateWay: Int)
    }
}
