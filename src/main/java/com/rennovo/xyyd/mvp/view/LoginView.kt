/*
 * Logs in by mobile number and password. A successful login reaches the view as a UserInfo.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.UserInfo

interface LoginView {

    interface View : IBaseView {

        fun loginSuccess(info: UserInfo)
    }

    interface Presenter : IPresenter<View> {

        fun login(mobile: String, password: String)
    }
}
