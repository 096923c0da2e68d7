/*
 * Lists the user's messages page by page as a BaseList of MessageBean, and deletes one at a time
 * by message_id.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.MessageBean

interface MessageView {

    interface View : IBaseView {
        fun showMessageList(list: BaseList<MessageBean>)
    }

    interface Presenter : IPresenter<View> {
        fun getMessageList(uid: Int, page: Int, pageSize: Int)

        fun deleteMessage(uid: Int, message_id: Int)
    }
}
