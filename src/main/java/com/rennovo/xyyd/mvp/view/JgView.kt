/*
 * Binds a registrationId to a uid. The view adds no callbacks beyond IBaseView.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface JgView {

    interface View : IBaseView {
    }

    interface Presenter : IPresenter<View> {
        fun bindJg(uid: Int, registrationId: String)
    }
}
