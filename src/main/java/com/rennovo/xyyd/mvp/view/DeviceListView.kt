/*
 * Contract for the device list: the Presenter loads devices, access controls and user info, and
 * deletes devices or card senders. The View shows devices, groups, refreshed user info and a
 * delete result.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.UserInfo

interface DeviceListView {

    interface View: IBaseView {
        fun showDeviceList(deviceList: BaseList<Device>)

        fun showGroupList(groupList: List<Category>)

        fun refreshUserInfo(info: UserInfo)

        fun deleteSuccess(data: String)
    }

    interface Presenter: IPresenter<View> {

        /**
         * room_category_id is a String here, although other contracts pass it as an Int; all nine
         * arguments are positional.
         */
        fun getDeviceList(uid: Int, page: Int, pageSize: Int, room_category_id: String,factorySn:Int,sort_field:String, sort_type:String, big_lock_type:Int, dispenser: Int)

        /**
         * Filters by a single searchData String instead of the category, sort and type arguments.
         */
        fun getDeviceList2(uid: Int, page: Int, pageSize: Int, searchData: String)

        fun userInfo(uid: Int)

        fun deleteDevice(uid: Int, lock_id: Int, manage_id: Int)

        fun deleteCardSender(uid: Int, mac_id: String)

        fun getAccessControlList(uid: Int, page: Int, pageSize: Int)

        fun getAccessControlList2(uid: Int, page: Int, pageSize: Int)
    }

}
