/*
 * Contract for managing cards on a lock: the Presenter lists, deletes and syncs cards, with
 * gateway and access-control delete variants. The View receives a card list, lock info lists for
 * delete and sync, and remoteCheck.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.CardInfo
import com.rennovo.xyyd.bean.json.LockInfo

interface CardManageView {

    interface View: IBaseView {

        fun deleteCard(info: List<LockInfo>, card_id: Int)

        fun showCardList(list: BaseList<CardInfo>)

        @Throws(InterruptedException::class)
        fun syncCard(info: List<LockInfo>)

        fun remoteCheck()
    }

    interface Presenter: IPresenter<View> {
        fun getCardList(uid: Int, manage_id: Int, page: Int, pageSize: Int)

        /**
         * 删除卡
         * @param uid Int
         * @param card_id Int
         */
        fun deleteCard(uid: Int, card_id: Int)

        /**
         * 删除指定卡（通用）
         * @param uid Int
         * @param card_id Int
         */
        fun deleteCardInGateway(uid: Int, card_id: Int)

        /**
         * Of the delete variants, only this one takes is_lora.
         */
        fun deleteCardInAccessControl(uid: Int, card_id: Int, is_lora: Int)

        fun deleteCallback(uid: Int, card_id: Int, action: String, is_now: Int)

        fun syncCard(uid: Int, card_id: Int)
    }
}
