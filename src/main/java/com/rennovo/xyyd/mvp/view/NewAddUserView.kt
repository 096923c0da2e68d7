/*
 * Adds a user to a lock, or adds a secondary admin. The two newAddUser forms carry the same
 * validity times and power flags. The view's only extra callback is showPay with a WXPayBean.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.WXPayBean

interface NewAddUserView {

    interface View : IBaseView {

        fun showPay(bean: WXPayBean)
    }

    interface Presenter : IPresenter<View> {

        /**
         * This form has no week fields. The weekly kind uses the overload below.
         */
        fun newAddUser(uid: Int, mobile: String, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                       fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String,
                       big_lock_ids: String, floor: String)

        /**
         * The weekly kind (type 4): week_days such as "1,3,0", and the daily hours such as "9:00" to "17:00".
         */
        fun newAddUser(uid: Int, mobile: String, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                       fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String,
                       week_days: String, day_start_time: String, day_end_time: String, big_lock_ids: String, floor: String)

        /**
         * Needs only a mobile number, lock_id and note, and none of the power or time fields.
         */
        fun addSecondaryAdmin(uid: Int, mobile: String, lock_id: Int, note: String)
    }
}
