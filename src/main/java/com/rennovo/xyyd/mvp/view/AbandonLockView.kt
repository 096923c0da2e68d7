/*
 * Contract whose Presenter has two ways to abandon a lock and whose View has one success callback.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface AbandonLockView{
    interface View : IBaseView {
        fun abandonSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun abandonLock(uid:Int,mac_id:String,adminPassWord:String)

        /**
         * Identifies the lock by lock_id alone, with no mac_id or admin password.
         */
        fun abandonLock2(uid:Int,lock_id:Int)
    }
}
