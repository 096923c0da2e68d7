package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.PassBean

interface ManagerView {

    interface View : IBaseView {

        /**
         * The user's general passes: type 1 passwords and type 3 cards.
         */
        fun showPass(list: MutableList<PassBean>)
    }

    interface Presenter : IPresenter<View> {

        fun getPassList(uid: Int)

        fun deletePass(uid: Int, manager_id: Int)

        /**
         * Adds a general pass: type 1 a password, type 3 a card (by its number); answers showSuccess.
         */
        fun addPass(uid: Int, type: Int, password: String, card_num: String, note: String)
    }
}
