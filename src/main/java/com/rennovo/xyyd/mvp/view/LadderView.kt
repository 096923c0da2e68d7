/*
 * getLadderList asks for a lock's ladders by uid and lock_id. The view shows the LadderBean list,
 * a success for one row position, and NfcBean data to write.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.LadderBean
import com.rennovo.xyyd.bean.NfcBean

interface LadderView {

    interface View : IBaseView {

        fun showSetSuccess(position: Int)

        fun showLadderList(list: List<LadderBean>)

        fun writeData(bean: NfcBean)
    }

    interface Presenter : IPresenter<View> {

        fun getLadderList(uid: Int, lock_id: Int)
    }
}
