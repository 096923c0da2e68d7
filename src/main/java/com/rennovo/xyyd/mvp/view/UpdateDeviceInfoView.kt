package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface UpdateDeviceInfoView {

    interface View : IBaseView {
        fun setSuccess()

        fun setPassword(list: List<LockInfo>)
    }

    interface Presenter : IPresenter<View> {
        /**
         * Empty strings leave the lock's field as it is, and so does room_category_id 0.
         */
        fun setLockDta(uid: Int, mac_id: String, note: String, img: String, notice: String, cover: String, room_desc: String, room_category_id: Int)
    }
}
