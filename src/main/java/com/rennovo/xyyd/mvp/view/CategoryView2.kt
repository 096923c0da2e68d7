/*
 * A narrower category contract: the Presenter lists categories or parent categories by page, and
 * the View shows categories or a build list, both as plain Lists of Category.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Category

interface CategoryView2 {

    interface View: IBaseView {

        fun showCategoryList(list: List<Category>)

        fun showBuildList(list: List<Category>)

    }

    interface Presenter: IPresenter<View> {
        fun categoryList(uid: Int, page: Int, pageSize: Int)

        fun parentCategoryList(uid: Int, page: Int, pageSize: Int)
    }
}
