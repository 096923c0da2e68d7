/*
 * Contract for card encryption: the Presenter sends encrypt, decode and read requests and their
 * follow-up calls, and the View receives a card count, encryption data and NFC data.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.NfcBean
import java.io.IOException

interface EncryptView {

    interface View: IBaseView {

        fun showCardNum(num: Int)

        @Throws(IOException::class)
        fun clearAllSection(bean: EncryptBean)

        @Throws(IOException::class)
        fun encrypt(bean: EncryptBean)

        fun handleData(bean: NfcBean)
    }

    interface Presenter: IPresenter<View> {

        fun sendCardEncryption(uid: Int, card_num: String, mobile: String)

        fun sendCardEncryptionSyntony(uid: Int, card_num: String)

        fun sendCardDecode(uid: Int, card_num: String, mobile: String)

        fun sendCardDecodeSyntony(uid: Int, card_num: String)

        fun getEncryptCardNum(uid: Int)
        //读取卡
        fun readCard(uid: Int)
    }
}
