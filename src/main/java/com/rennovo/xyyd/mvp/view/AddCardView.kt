package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.json.LockInfo

interface AddCardView {

    interface View: IBaseView {

        @Throws(InterruptedException::class)
        fun addTwo(list: List<LockInfo>, card_id: Int)

        /**
         * addOne gets only the lock list, while addTwo also gets the card_id.
         */
        @Throws(InterruptedException::class)
        fun addOne(list: List<LockInfo>)

        fun addTwoInAccessControlSuccess()

    }

    /**
     * The step-two variants share the uid, mac_id, card_num and manage_id prefix but differ in
     * trailing flags, so check the argument order for each method.
     */
    interface Presenter: IPresenter<View> {

        /**
         * 添加卡步骤一
         * @param uid Int
         * @param mac_id String
         * @param manage_id Int
         * @param start_time Int
         * @param end_time Int
         */
        fun addCardStepOne(uid: Int, mac_id: String, manage_id: Int, start_time: Int, end_time: Int)

        /**
         * 添加卡步骤二
         * @param uid Int
         * @param mac_id String
         * @param card_num String
         * @param manage_id Int
         * @param type Int
         * @param end_time Int
         * @param start_time Int
         */
        fun addCardStepTwo(uid: Int, mac_id: String, card_num: String, manage_id: Int, type: Int, end_time: Int, start_time: Int, note:String)

        /**
         * As in addCardStepTwo, end_time comes before start_time. isGateWay is inserted just
         * before note, so positional callers must keep that order.
         */
        fun addCardStepTwo2(uid: Int, mac_id: String, card_num: String, manage_id: Int, type: Int, end_time: Int, start_time: Int,
                            isGateWay: Int, note:String)

        /**
         * 添加卡
         * @param uid Int
         * @param mac_id String
         * @param card_num String
         * @param manage_id Int
         * @param end_time Int
         * @param start_time Int
         * @param note String
         */
        fun addOneCard(uid: Int, mac_id: String,
                        card_num: String,
                        manage_id: Int,
                        end_time: Int,
                        start_time: Int,
                        note:String
        )

        /**
         * 添加卡步骤二(门禁)
         * @param uid Int
         * @param mac_id String
         * @param card_num String
         * @param manage_id Int
         * @param type Int
         * @param end_time Int
         * @param start_time Int
         */
        fun addCardStepTwoAccessControl(uid: Int, mac_id: String, card_num: String, manage_id: Int, type: Int, end_time: Int, start_time: Int, is_lora:Int, note:String)

        /**
         * 添加卡步骤二(通用)
         * @param uid Int
         * @param mac_id String
         * @param card_num String
         * @param manage_id Int
         * @param type Int
         * @param end_time Int
         * @param start_time Int
         * @param note String
         */
        fun addCardInGateway(uid: Int, mac_id: String,
                             card_num: String,
                             manage_id: Int,
                             type: Int,
                             end_time: Int,
                             start_time: Int,
                             note: String
        )

        /**
         * 根据卡号和锁的id去删除卡
         * @param uid Int
         * @param card_num String
         * @param lock_id Int
         */
        fun removeCardByCardNumAndLockId(uid: Int, card_num: String, lock_id: Int)

        /**
         * Same signature as CardManageView.Presenter.deleteCallback.
         */
        fun deleteCallback(uid: Int, card_id: Int, action: String, is_now: Int)
    }
}
