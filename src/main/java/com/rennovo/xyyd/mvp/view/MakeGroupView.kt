/*
 * setGroup files manage_id under room_category_id. The view gets the Category list, a name
 * callback and a delete result.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Category

interface MakeGroupView {

    interface View : IBaseView {
        fun showGroup(list: List<Category>)

        fun callbackGroupName(namePosition: Int)

        fun deleteSuccess()
    }

    /**
     * namePosition lets the screen match the reply to the row that asked.
     */
    interface Presenter : IPresenter<View> {
        /**
         * namePosition comes back unchanged in callbackGroupName.
         */
        fun setGroup(uid: Int, manage_id: Int, room_category_id: Int, namePosition: Int)
    }
}
