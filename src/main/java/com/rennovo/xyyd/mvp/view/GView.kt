/*
 * Contract that fetches a list of GBean for a manage_id and type and hands it to showPass.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.GBean

interface GView {

    interface View: IBaseView {

        fun showPass(list: List<GBean>)
    }

    interface Presenter: IPresenter<View> {

        fun getPassList(uid: Int, manage_id: Int, type: Int)
    }
}
