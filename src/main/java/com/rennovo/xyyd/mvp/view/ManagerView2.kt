/*
 * Looks up who manages a lock by lock_id. The view shows that manager's mobile number and a
 * ParentStatus.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.ParentStatus

interface ManagerView2 {

    interface View : IBaseView {

        fun showManager(mobile: String)

        fun showStatue(status: ParentStatus)
    }

    interface Presenter : IPresenter<View> {

        fun getUserInfoByLockId(uid: Int, lock_id: Int)
    }
}
