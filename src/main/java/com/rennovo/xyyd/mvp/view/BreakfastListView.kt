/*
 * Contract for a paged breakfast list: getBreakfastList takes uid, page and pageSize, and the View
 * receives a BaseList of BreakfastInfo.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.BreakfastInfo

interface BreakfastListView {

    interface View: IBaseView {

        fun showBreakfast(list: BaseList<BreakfastInfo>)
    }

    interface Presenter: IPresenter<View> {

        fun getBreakfastList(uid: Int, page: Int, pageSize: Int)
    }
}
