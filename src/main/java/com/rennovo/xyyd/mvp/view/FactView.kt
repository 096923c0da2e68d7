/*
 * Contract for factory checks: check and getFact both take a mac_id, and each View callback also
 * receives a mac_id.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.CheckBean

interface FactView {

    interface View: IBaseView {
        fun showTime(bean: CheckBean, mac_id: String)

        fun showUpSuccess(mac_id: String)

        fun upMark(mac_id: String, mark: String)
    }

    interface Presenter: IPresenter<View> {
        /**
         * factory_sn, feature_version and model are all Ints, so their order must be kept by hand.
         */
        fun check(uid: Int, mac_id: String, factory_sn: Int, feature_version: Int, model: Int)

        fun getFact(uid: Int, mac_id: String)
    }
}
