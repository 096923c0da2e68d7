package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface SyncView {

    interface View : IBaseView {

        /**
         * With is_update 1, sendLockData holds the entries to write to the lock one by one.
         */
        fun sync(updateData: BaseData<LockInfo>)

        /**
         * The gateway was asked to sync; the app checks the result over TCP.
         */
        fun sync()

        /**
         * With is_update 1, sendLockData is the frame that sets the admin PIN.
         */
        fun update(updateData: BaseData<LockInfo>)

        fun notifySuccess()
    }

    interface Presenter : IPresenter<View> {

        fun syncManager(uid: Int, lock_id: String)

        fun syncNotify(uid: Int, lock_id: String)

        fun syncPwdAndCard(uid: Int, lock_id: Int, type: Int, pwd: Int, isWifi: Int)

        fun updateAdmin(uid: Int, lock_id: String)
    }
}
