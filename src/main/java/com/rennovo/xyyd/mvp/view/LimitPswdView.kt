/*
 * getLimitePswd asks for a password by lock_id and type. The view shows the password itself, a
 * paged history of LimitPswd, or LockInfo frames for deletePassword.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.LimitPswd
import com.rennovo.xyyd.bean.json.LockInfo

interface LimitPswdView {

    interface View : IBaseView {

        fun showPswd(pswd: String)

        /**
         * Declared to throw InterruptedException, so a Kotlin caller that overrides or calls it
         * from Java must allow for that.
         */
        @Throws(InterruptedException::class)
        fun deletePassword(list: MutableList<LockInfo>)

        fun showPswdHistoryList(pswdList: BaseList<LimitPswd>)
    }

    interface Presenter : IPresenter<View> {

        /**
         * type 1 time-limited (start_time, end_time as "yyyy-MM-dd HH:mm:ss"), 2 permanent, 3 single use.
         */
        fun getLimitePswd(uid: Int, lock_id: Int, type: Int, note: String, start_time: String, end_time: String)
    }
}
