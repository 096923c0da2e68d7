package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter

interface RecordView {

    interface View : IBaseView {

        fun deleteSuccess(position: Int)

        fun setCoercionStatusSuccess(position: Int)
    }

    interface Presenter : IPresenter<View> {

        /**
         * One of fingerprint_id, password_id, palm_id and card_id names the key; the others are 0.
         * position comes back in setCoercionStatusSuccess.
         */
        fun setCoercionStatus(uid: Int, fingerprint_id: Int, password_id: Int, palm_id: Int, card_id: Int, is_coercion: Int, position: Int)

        fun deleteHistory(uid: Int, history_id: Int, position: Int)
    }
}
