/*
 * Contract for paging through OpenLockHistory: checkHistory takes uid, page and pageSize, and
 * showHistory receives a BaseList of records.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.OpenLockHistory

interface CHView {

    interface View: IBaseView {

        fun showHistory(list: BaseList<OpenLockHistory>)
    }


    interface Presenter: IPresenter<View> {

        fun checkHistory(uid: Int, page: Int, pageSize: Int)
    }
}
