package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface PasswordCallView {

    interface View : IBaseView {

        fun addPassword(value: String, id: Int)
    }

    interface Presenter : IPresenter<View> {

        /**
         * Not confirmed by the lock itself: is_now 0.
         */
        fun passwordCallback(uid: Int, mac_id: String, password_id: Int, action: String)

        /**
         * action "add" makes the password valid, "remove" deletes it; is_now 1 when the lock has just done it.
         */
        fun passwordCallback(uid: Int, mac_id: String, password_id: Int, action: String, is_now: Int)
    }
}
