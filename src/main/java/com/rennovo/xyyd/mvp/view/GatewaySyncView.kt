/*
 * Contract with three gateway calls, each taking uid and mac_id, and a View that offers only
 * remoteCheck.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface GatewaySyncView {

    interface View: IBaseView {

        fun remoteCheck()
    }

    interface Presenter: IPresenter<View> {
        fun gatewayReadTime(uid: Int, mac_id: String)

        fun gatewaySyncTime(uid: Int, mac_id: String)

        fun gatewayGetLog(uid: Int, mac_id: String)
    }
}
