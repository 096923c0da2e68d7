/*
 * Contract for binding an account, with two bindWx overloads and View callbacks for user info and
 * bind success.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.UserInfo

interface BindView {

    interface View: IBaseView {

        fun showUserInfo(userinfo: UserInfo)

        fun bindSuccess()
    }


    interface Presenter: IPresenter<View> {

        fun bindWx(uid: Int, code: String)

        /**
         * Resolved by its arguments: this overload takes five Strings and no uid.
         */
        fun bindWx(mobile: String, nickname: String,
                   code: String, avatar: String, unionid: String)
    }
}
