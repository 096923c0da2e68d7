/*
 * Contract whose cancel and changeUser take the same uid, mobile and code, and whose View has only
 * cancelSuccess.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface CancelView {
    interface View: IBaseView {

        fun cancelSuccess()
    }

    interface Presenter: IPresenter<View> {

        fun cancel(uid: Int, mobile: String, code: String)

        fun changeUser(uid: Int, mobile: String, code: String)
    }
}
