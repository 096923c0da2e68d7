package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface LockSettingView {

    interface View : IBaseView {

        /**
         * The one frame that asks the lock for its clock.
         */
        fun getTime(info: LockInfo)

        /**
         * The one frame that sets the lock's clock.
         */
        fun syncTime(info: LockInfo)

        /**
         * The lock's clock as read over LoRa: a whole frame in hex, the time under key 2a.
         */
        fun showDataTime(timeData: String)

        fun resetLock(list: List<LockInfo>)

        fun resetSucceed()

        fun setUpdateSuccess()
    }

    interface Presenter : IPresenter<View> {

        fun update(uid: Int, lock_id: Int, is_update: Int)

        fun resetLock(uid: Int, mac_id: String)

        fun resetCallback(uid: Int, mac_id: String)

        fun syncTime(uid: Int, mac_id: String)

        fun getLockTime(uid: Int)

        fun getTimeLora(uid: Int, mac_id: String)

        fun syncTimeLora(uid: Int, mac_id: String)
    }
}
