package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface AddFingerprintView {

    interface View: IBaseView{
        @Throws(InterruptedException::class)
        fun addFingerprint(list: MutableList<LockInfo>, id: Int)

        fun dealCallbackInfo(info: String)
    }

    interface Presenter: IPresenter<View> {
        /**
         * 添加指纹接口
         * @param uid Int
         * @param mac_id String
         * @param start_time Int
         * @param end_time Int
         * @param manage_id Int
         * @param note String
         */
        fun addFingerprint(uid: Int,
                           mac_id: String,
                            start_time: Int,
                            end_time: Int,
                            manage_id: Int,
                            note:String)

        /**
         * 添加指纹回调
         * @param uid Int
         * @param fingerprint_id String
         * @param action String
         * @param step Int
         */
        fun addFingerCallBack(uid: Int, fingerprint_id: String, action: String, step: Int)


        /**
         * Takes mac_id and a raw string, while addFingerCallBack takes fingerprint_id, action and
         * step.
         */
        fun getLockCallbackInfo(uid: Int, mac_id: String, str: String)
    }
}
