/*
 * Fetches the hotel information for a uid. The view shows it as a HotelInfoBean or, when refused,
 * a not-member message.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.HotelInfoBean

interface StoreInformationView {

    interface View : IBaseView {
        fun showHotelInfo(info: HotelInfoBean)

        /**
         * A refused getInfo comes here instead of showError.
         */
        fun showNotMember(msg: String)
    }

    interface Presenter : IPresenter<View> {
        fun getInfo(uid: Int)
    }
}
