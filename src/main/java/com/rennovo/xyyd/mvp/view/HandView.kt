package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.json.LockInfo

/**
 * Palm veins. A palm is a FaceBean whose palm_id is set.
 */
interface HandView {

    interface View : IBaseView {

        fun showHandList(list: BaseList<FaceBean>)

        /**
         * Frames to enrol (addHand) or delete (deleteHandByBlue) the palm palm_id.
         */
        @Throws(InterruptedException::class)
        fun addHand(list: MutableList<LockInfo>, palm_id: Int)

        fun notifySuccess()
    }

    interface Presenter : IPresenter<View> {

        fun handList(uid: Int, manage_id: Int, page: Int, pageSize: Int)

        fun addHand(uid: Int, mac_id: String, manage_id: Int, start_time: Int, end_time: Int, note: String)

        /**
         * isGateWay 1 for a gateway delete, is_lora 1 for a LoRa one.
         */
        fun deleteHandByGateway(uid: Int, palm_id: Int, isGateWay: Int, is_lora: Int)

        fun deleteHandByBlue(uid: Int, mac_id: String, palm_id: Int)

        fun deleteHandByBlueNotify(uid: Int, palm_id: Int, action: String)
    }
}
