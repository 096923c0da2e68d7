/*
 * updateCheckData sends a card_num with its syncdata. The view gets card type, check status, an
 * order, update success and NfcBean data to write.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.NfcBean

interface NfcView {

    interface View: IBaseView {

        fun cardType(isOut: String)

        fun showCheckDataStatus(status: Int)

        fun showOrder(order: Int)

        fun updateSuccess()

        fun writeData(bean: NfcBean, order: Int)
    }

    interface Presenter: IPresenter<View> {

        fun updateCheckData(uid: Int, card_num: String, syncdata: String)
    }
}
