/*
 * Contract for CPU cards: the Presenter lists, adds and deletes cards and requests codes and
 * per-lock data. The View shows card lists, a code with its time, and lock AES keys.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.CpuCardBean

interface CpuView {

    interface View: IBaseView {

        fun showCardList(list: BaseList<CpuCardBean>)

        fun showCode(code: Int, time: String)

        fun showLockAesKeys(keys: List<String>)
    }

    interface Presenter: IPresenter<View> {
        fun getCardList(uid: Int, page: Int, pageSize: Int)

        fun addCpuCard(uid: Int, card_num: String, lockNum: Int, time: String, is_check:Int, nickname: String)

        fun getCode(uid: Int, time: String, is_check:Int)

        fun deleteCard(uid: Int, id: Int)

        /**
         * Takes all mac ids together as one String.
         */
        fun getCpuData(uid: Int, macIds: String)
    }
}
