package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.MainCardBean
import com.rennovo.xyyd.bean.NfcBean

interface MainCardView {

    interface View: IBaseView {

        fun deleteSuccess()

        fun showKey(key: String)

        fun showCardList2(list: BaseList<MainCardBean>)

        fun notifySuccess()

        fun handleData(bean: NfcBean)

        fun showCardData(data: NfcBean)
    }

    interface Presenter: IPresenter<View> {

        fun m1List(uid: Int, page: Int, pageSize: Int)

        fun getCardKey(uid: Int)

        fun m1Delete(uid: Int, id: Int)

        /**
         * Records an M1 card whose sector 13 now holds the user's key; end_time in epoch seconds.
         * Answers showSuccess.
         */
        fun m1Add(uid: Int, card_num: String, note: String, end_time: Int)
    }
}
