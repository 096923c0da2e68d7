/*
 * Contract for deleting a manager from a lock or updating a user's times and permissions.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface AuthorityManageView {

    interface View: IBaseView {

    }

    interface Presenter: IPresenter<View> {

        /**
         * manage_id is a String here but an Int in updateUser.
         */
        fun deleteManager(uid: Int, manage_id: String, lock_id: Int)

        fun updateUser(uid: Int, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int, fingerprint_power: Int, power_password: Int, manage_id: Int)
    }
}
