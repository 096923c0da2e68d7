/*
 * Contract for adding a passenger; the View gets either a WXPayBean through showPay or an is_face
 * flag through showOk.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.WXPayBean

interface AddPassengerView {

    interface View: IBaseView {

        fun showPay(bean: WXPayBean)

        fun showOk(is_face: Int)
    }

    interface Presenter: IPresenter<View> {
        /**
         * startTime and endTime are Ints and are written in camel case here.
         */
        fun addPassenger(uid: Int, manage_uid: Int, user_mobile: String, startTime: Int, endTime: Int, is_face: Int, lock_id: Int, is_check: Int, is_breakfast: Int, price: String)
    }
}
