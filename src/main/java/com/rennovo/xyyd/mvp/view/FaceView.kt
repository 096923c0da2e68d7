package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.json.LockInfo

interface FaceView {

    interface View: IBaseView {

        fun showFaceList(list: BaseList<FaceBean>)

        @Throws(InterruptedException::class)
        fun addFace(list: MutableList<LockInfo>, face_id: Int)

        @Throws(InterruptedException::class)
        fun addOrDeletePwd(list: MutableList<LockInfo>)

        fun notifySuccess()

        fun showDecryptResult(result: String)

        /**
         * Takes a raw String, while showBleInfoList takes FaceBleBean objects.
         */
        fun showFaceBleBean(bleStr: String)

        fun showBleInfoList(list: MutableList<FaceBleBean>)

        fun showAddFaceId(id: Int)
    }

    /**
     * Times are Strings in emFace but Ints in addFaceByBlue, so check types for each method.
     */
    interface Presenter: IPresenter<View> {

        /**
         * The faces the user uploaded (uploadFace), a page of them, through showFaceList.
         */
        fun faceList(uid: Int, page: Int, pageSize: Int)

        fun lockFaceList(uid:Int,manage_id: Int,page: Int, pageSize: Int)

        fun addFacePwd(uid: Int, id: Int)

        fun emFace(uid: Int, lock_id: Int, isLocal: Int,
                   face_id: Int, note: String, start_time: String,
                   end_time: String)

        fun emFace(uid: Int, lock_id: Int, isLocal: Int,
                   face_id: Int, note: String, start_time: String,
                   end_time: String, is_lora_send:Int)

        /**
         *
         * @param uid Int
         * @param lock_id Int
         * @param isLocal Int
         * @param face_id Int
         * @param note String
         * @param start_time String
         * @param end_time String
         * @param is_lora_send Int
         * @param isGateWay Int
         */
        fun emFace(uid: Int, lock_id: Int, isLocal: Int,
                   face_id: Int, note: String, start_time: String,
                   end_time: String, is_lora_send:Int, isGateWay: Int)

        /**
         * There are several delete paths: by id (deleteFacePwd, deleteEmFace, deleteEmFaceByGateway,
         * deleteFaceByGateWay) and by face_id over BLE (deleteFaceByBlue).
         */
        fun deleteFacePwd(uid: Int, id: Int)

        fun deleteEmFace(uid: Int, id: Int)

        fun deleteEmFaceByGateway(uid: Int, id: Int)

        /**
         * isFirst is an Int flag, not a Boolean.
         */
        fun syncAllFace(uid: Int, lock_id: Int, isFirst: Int)

        fun uploadFace(uid: Int, faceImg: String, note: String)

        /**
         * Takes both id and face_id, unlike the single-id delete methods.
         */
        fun deleteFaceByGateWay(uid: Int, id: Int, face_id: Int)

        /**
         * 人脸密码解密
         * @param uid Int
         * @param mac_id String
         * @param str String
         */
        fun decryptFaceStr(uid: Int, mac_id: String, str: String)

        /**
         * 人脸密码通知(蓝牙)
         * @param uid Int
         * @param lock_id Int
         */
        fun emFaceByBleNotify(uid: Int, lock_id: Int)

        /**
         * 删除人脸(蓝牙)
         * @param uid Int
         * @param mac_id String
         * @param face_id Int
         */
        fun deleteFaceByBlue(uid: Int, mac_id:String, face_id: Int)

        /**
         * 删除人脸(蓝牙)通知
         * @param uid Int
         * @param face_id Int
         * @param action String
         */
        fun deleteFaceByBlueNotify(uid: Int, face_id: Int, action: String)

        /**
         * 人脸绑定锁(蓝牙)
         * @param uid Int
         * @param mac_id String
         * @param manage_id Int
         * @param start_time Int
         * @param end_time Int
         * @param note String
         */
        fun addFaceByBlue(uid: Int, mac_id: String,
                          manage_id: Int, start_time: Int,
                          end_time: Int, note: String)
    }
}
