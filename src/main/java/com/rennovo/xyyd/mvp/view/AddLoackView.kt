/*
 * Declares paired view and presenter contracts for adding locks; the presenter is tied to this
 * View through IPresenter's type parameter, and the view receives lock info lists and an admin
 * phone with its manager id.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface AddLoackView {
    interface View : IBaseView {
        fun dealInfo(info: List<LockInfo>)
        fun showAdmin(phone: String,manager_id:Int)

    }

    interface Presenter : IPresenter<View> {
        /**
         * lockType is a String here, but addLock takes it as an Int.
         */
        fun addAdmin(uid: Int, mac_id: String,bluetooth: String,quantity:String,lockType:String,bigLockType:Int,version:Int,isTest:Int,room_category_id:Int,parent_room_category_id:Int)
        fun addSuccess(uid: Int, mac_id: String,bind_type:Int)
        fun addLock(uid: Int, mac_id: String,bluetooth: String,note:String,quantity:String,open_id:String,key:String,lockType:Int)
        fun getAdmin(uid: Int, mac_id: String,bluetooth:String)

    }
}
