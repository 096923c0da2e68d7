/*
 * Contract for binding a lock: the Presenter sends lock, admin, success and card sender requests,
 * and the View receives ids, admin details, device info and lists of lock info. Parameter types
 * differ between methods: lockType is an Int in addLock but a String in addAdmin, which also takes
 * a separate Int bigLockType.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.json.LockInfo

interface AddLockView {

    interface View : IBaseView {
        /**
         * Receives the lock id and then the manager id; both are Ints, so swapping them still
         * compiles.
         */
        fun showId(lock_id: Int, manager_id: Int)

        fun setSuccess()

        fun showAdmin(phone: String, manager_id: Int)

        fun showDeviceInfo(info: DeviceInfo)

        @Throws(InterruptedException::class)
        fun dealInfo(info: List<LockInfo>)
    }

    interface Presenter : IPresenter<View> {
        fun addLock(uid: Int, mac_id: String, bluetooth: String, note: String, quantity: String, open_id: String, key: String, lockType:Int)

        fun getAdmin(uid: Int, mac_id: String, bluetooth: String)

        fun addAdmin(uid: Int, mac_id: String, bluetooth: String, quantity: String, lockType: String, bigLockType: Int, version: Int, isTest:Int, room_category_id:Int, parent_room_category_id: Int, model: String, is_new_openid: Int, copy:Int, lock_id: Int)

        /**
         * 通知服务器添加成功
         * @param uid Int
         * @param mac_id String
         * @param bind_type Int
         */
        fun addSuccess(uid: Int, mac_id: String, bind_type: Int)

        fun addSuccessNew(uid: Int, mac_id: String, bind_type: Int)

        /**
         * 更新电梯层数
         * @param uid Int
         * @param mac_id String
         * @param floor_num Int
         */
        fun updateElevatorFloorNum(uid: Int, mac_id: String, floor_num: Int)

        /**
         * addCardSender and updateCardSender take the same six parameters in the same order.
         */
        fun addCardSender(uid: Int, mac_id: String, title: String, note: String, name: String, password: String)

        fun updateCardSender(uid: Int, mac_id: String, title: String, note: String, name: String, password: String)
    }
}
