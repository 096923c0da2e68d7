/*
 * Contract that loads device details by manage_id and a WeChat QR address by lock_id and appId,
 * with one View callback for each.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.DeviceInfo

interface DeviceInfoView {
    interface View: IBaseView {
        fun showDeviceInfo(info: DeviceInfo)

        fun showQcAddress(path: String)
    }

    interface Presenter: IPresenter<View> {
        fun getDeviceInfo(uid: Int, manage_id: Int)

        fun getWechatQrAddress(uid: Int, lock_id: Int, appId: String)
    }
}
