/*
 * quitCardDecode asks by uid, and quitCardDecodeSyntony reports a card_num. The view gets a
 * UserInfo list, a delete result or an NfcBean to write.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.UserInfo

interface ReadCardView {

    interface View: IBaseView {

        fun showDeleteSuccess()

        fun showInfo(list: List<UserInfo>)

        fun write(bean: NfcBean)
    }

    interface Presenter: IPresenter<View> {

        fun quitCardDecode(uid: Int)

        fun quitCardDecodeSyntony(uid: Int, card_num: String)
    }
}
