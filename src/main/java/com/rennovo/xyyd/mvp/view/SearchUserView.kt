/*
 * Lists a lock's users page by page, admins or others by is_admin, and removes one from a lock.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.UserBean

interface SearchUserView {

    interface View : IBaseView {

        fun showUserList(list: BaseList<UserBean>)
    }

    interface Presenter : IPresenter<View> {

        /**
         * is_admin 1 lists the lock's admins, 0 its other users.
         */
        fun searchUserData(uid: Int, lock_id: Int, is_admin: Int, page: Int, pageSize: Int)

        /**
         * manage_id is a String here, not an Int as elsewhere.
         */
        fun deleteManager(uid: Int, manage_id: String, lock_id: Int)
    }
}
