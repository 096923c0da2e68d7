/*
 * Joins a view of devices, ManageCardBean cards, NFC data, room groups and an EncryptBean to a
 * presenter. The presenter pages through cards and fetches decode and encrypt info for a uid.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.json.ManageCardBean

interface MvView {

    interface View: IBaseView {

        fun showDeviceList(deviceList: BaseList<Device>)

        fun showCardList(list: BaseList<ManageCardBean>)

        fun showNfcDatas(list: MutableList<NfcBean>)

        fun showGroupList(groupList: MutableList<Category>)

        fun encrypt(bean: EncryptBean)
    }

    interface Presenter: IPresenter<View> {

        fun getCardList(uid: Int, page: Int, pageSize: Int)

        fun getDecodeInfo(uid: Int)

        fun getEncryptInfo(uid: Int)
    }
}
