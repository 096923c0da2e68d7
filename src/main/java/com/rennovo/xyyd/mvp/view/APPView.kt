/*
 * Pairs a View that receives an APPBean with a Presenter that starts the request through update,
 * which takes no arguments.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.APPBean

interface APPView {
    interface View : IBaseView {
        /**
         * The bean is nullable, so implementations must handle null.
         */
        fun appUpdate(bean: APPBean?)
    }

    interface Presenter : IPresenter<View> {
        fun update()
    }
}
