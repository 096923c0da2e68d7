/*
 * Contract that asks whether a mobile number is checked in; the View receives the answer as a
 * String.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface CheckView {

    interface View: IBaseView {

        fun isIn(i: String)
    }

    interface Presenter: IPresenter<View> {
        fun isCheckIn(uid: Int, mobile: String)
    }
}
