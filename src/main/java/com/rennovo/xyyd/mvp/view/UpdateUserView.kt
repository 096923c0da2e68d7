/*
 * Reads and edits one user of a lock by manage_id. The view has showUserInfo for a UserBean and
 * showPay for a WXPayBean. The two updateUserInfo forms resend the user's times and power flags.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.WXPayBean

interface UpdateUserView {

    interface View : IBaseView {

        fun showUserInfo(info: UserBean)

        fun showPay(bean: WXPayBean)
    }

    interface Presenter : IPresenter<View> {

        fun getUserInfo(uid: Int, manage_id: Int)

        fun updateUserInfo(uid: Int, manage_id: Int, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                           fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String,
                           big_lock_ids: String, floor: String)

        /**
         * The weekly form adds week_days and the daily start and end times to the fields of the
         * form above.
         */
        fun updateUserInfo(uid: Int, manage_id: Int, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                           fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String,
                           week_days: String, day_start_time: String, day_end_time: String, big_lock_ids: String, floor: String)

        /**
         * Takes a mobile number, not a manage_id.
         */
        fun addSecondaryAdmin(uid: Int, mobile: String, lock_id: Int, note: String)
    }
}
