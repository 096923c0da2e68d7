/*
 * Contract for adding a group under a room category; its View declares nothing beyond IBaseView.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface AddGroupView {

    interface View : IBaseView {



    }

    interface Presenter : IPresenter<View> {

        fun addGroup(uid: Int, room_category_id: Int, name: String)


    }
}
