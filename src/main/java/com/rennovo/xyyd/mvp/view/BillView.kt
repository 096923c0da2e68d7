/*
 * Contract for paging through orders: orderList takes a page and page size, and the View shows the
 * resulting BillBean.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.BillBean

interface BillView {

    interface View: IBaseView {

        fun showOrderList(bean: BillBean)
    }

    interface Presenter: IPresenter<View> {

        fun orderList(uid: Int, page: Int, pageSize: Int)
    }
}
