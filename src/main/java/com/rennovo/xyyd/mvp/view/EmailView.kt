/*
 * Contract for profile edits: sendEmail and updateEmail have View callbacks, while the name,
 * avatar and sex updates have no matching callback on the View.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface EmailView {

    interface View: IBaseView {

        fun sendSuccess()

        fun updateSuccess()
    }

    interface Presenter: IPresenter<View> {
        fun sendEmail(uid: Int, mail: String)

        fun updateEmail(uid: Int, mail: String, code: String)

        fun updateName(uid: Int, nickname: String)

        fun updateAvatar(uid: Int, avatar: String)

        fun updateSex(uid: Int, sex: Int)
    }
}
