/*
 * Contract with one Presenter method, cardNotify, and a View that adds nothing to IBaseView.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface CardCallbackView {

    interface View: IBaseView {

    }

    interface Presenter: IPresenter<View> {

        fun cardNotify(uid: Int, card_id: Int, action: String)
    }
}
