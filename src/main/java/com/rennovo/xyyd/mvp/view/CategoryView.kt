/*
 * Contract for room categories and rooms: the Presenter lists, adds, binds and deletes them, and
 * the View gets category and room lists and success callbacks.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.RoomBean

interface CategoryView {

    interface View : IBaseView {

        /**
         * Categories arrive as a plain List, while rooms come as a BaseList through showRoomList.
         */
        fun showCategoryList(list: List<Category>)

        fun addSuccess()

        fun showRoomList(list: BaseList<RoomBean>)

        fun showRoom(room: RoomBean)

        fun deleteSuccess()

    }

    interface Presenter : IPresenter<View> {
        fun categoryList(uid: Int, page: Int, pageSize: Int)

        fun addRoomCategory(uid: Int, room_category_id: Int, name: String, parent_id: Int)

        fun roomList(uid: Int, page: Int, pageSize: Int)

        /**
         * room_id, room_category_id and lock_id are all Ints, so misordered arguments still
         * compile.
         */
        fun addRoom(uid: Int, room_name: String, room_id: Int,
                    room_category_id: Int, start_time: Int, end_time: Int, lock_id: Int)

        fun bindCategory(uid: Int, room_category_id: Int, room_id: Int)

        /**
         * Takes mac_id as well as room_id and lock_id.
         */
        fun roomBindLock(uid: Int, room_id: Int, lock_id: Int, mac_id: String)

        fun getRoomByMac(uid: Int, mac_id: String)

        fun delCategory(uid: Int, room_category_id: Int)

        fun parentCategoryList(uid: Int, page: Int, pageSize: Int)

        fun deleteRoom(uid: Int, room_id: Int)
    }
}
