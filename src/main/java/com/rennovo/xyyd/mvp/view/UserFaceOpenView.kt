package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Paramer
import com.rennovo.xyyd.bean.json.LockInfo
import java.io.File

interface UserFaceOpenView {

    interface View : IBaseView {

        /**
         * Overridden by UserFaceOpenDoorActivty; getOpenLockAndFace answers through lockOpen.
         */
        fun showParamer(parame: Paramer)

        /**
         * The frames that open the lock once the face matched, and the open record they belong to.
         */
        fun lockOpen(list: List<LockInfo>, history_id: Int)
    }

    interface Presenter : IPresenter<View> {

        fun getOpenLockAndFace(uid: Int, mac_id: String, manage_id: Int, file: File)
    }
}
