package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface GetOpenParamerView {

    interface View : IBaseView {

        fun showParamer(paramer: String)

        /**
         * The frames that open the lock, and the open record they belong to.
         */
        fun lockOpen(list: List<LockInfo>, history_id: Int)

        /**
         * The status the app reported for the open: 1 opened.
         */
        fun showOpenResult(result: Int)

        fun openLockFloorSuccess()
    }

    interface Presenter : IPresenter<View> {

        fun openLock(uid: Int, mac_id: String, manage_id: Int, isHasAdmi: Int, version: String)

        fun openLockFloor(uid: Int, mac_id: String, manage_id: Int, isHasAdmi: Int, version: String, floor: String)

        fun openNotify(uid: Int, mac_id: String, history_id: Int, status: Int, battery: String)
    }
}
