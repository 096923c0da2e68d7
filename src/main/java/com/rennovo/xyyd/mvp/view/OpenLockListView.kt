package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.json.LockInfo

interface OpenLockListView {

    interface View : IBaseView {

        fun showOpenLockList(openLockList: BaseList<OpenLockHistory>)

        /**
         * The frames that ask the lock for its next part of the open log; isContinue 2 (with no
         * frames) once the log is read.
         */
        fun getInfo(isContinue: Int, list: List<LockInfo>)
    }

    interface Presenter : IPresenter<View> {

        fun getOpenLockList(uid: Int, lock_id: Int, page: Int, pageSize: Int)

        fun getOpenLog(uid: Int, mac_id: String)

        /**
         * value is what the lock answered under key 1a.
         */
        fun syncOpenLog(uid: Int, mac_id: String, value: String)
    }
}
