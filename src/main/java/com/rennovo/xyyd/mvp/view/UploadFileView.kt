package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import java.io.File

interface UploadFileView {

    interface View : IBaseView {
        fun doWhitImageUrl(path: String, order: Int)
    }

    interface Presenter : IPresenter<View> {
        /**
         * order comes back unchanged in doWhitImageUrl, with the file's address.
         */
        fun upload(uid: Int, type: String, file: File, order: Int)
    }
}
