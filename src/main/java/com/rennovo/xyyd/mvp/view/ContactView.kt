/*
 * Contract for paging through users: getUserList takes uid, page and pageSize, and showList
 * receives a BaseList of ContactBean.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.ContactBean

interface ContactView {

    interface View: IBaseView {

        fun showList(list: BaseList<ContactBean>)
    }

    interface Presenter: IPresenter<View> {

        fun getUserList(uid: Int, page: Int, pageSize: Int)
    }

}
