/*
 * Contract for adding a user; here start_time and end_time are Strings, while other contracts pass
 * them as Ints.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface AddUserView {

    interface View: IBaseView

    interface Presenter: IPresenter<View> {

        fun addUser(uid: Int, mobile: String, start_time: String, end_time: String, is_face: Int, lock_id: Int)
    }
}
