package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.bean.json.LockInfo

interface ManagerFingerprintView {

    interface View : IBaseView {

        fun showFingerprintList(list: BaseList<FingerPrintInfo>)

        @Throws(InterruptedException::class)
        fun deleteFingerprint(list: List<LockInfo>, fingerprint_id: Int)

        fun deleteSuccess()

        /**
         * The server has taken a gateway delete; the screen checks its result over TCP.
         */
        fun remoteCheck()
    }

    interface Presenter : IPresenter<View> {

        fun getFingerprintList(uid: Int, manage_id: Int, page: Int, pageSize: Int)

        fun deleteFingerprint(uid: Int, fingerprint_id: Int)

        /**
         * Deletes a remote (is_remote = 1) fingerprint by its id, on the server only.
         */
        fun deleteRemoteFinger(uid: Int, id: Int)

        fun deleteRemoteFingerGateway(uid: Int, fingerprint_id: Int)

        /**
         * The lock removed the fingerprint (action "remove"), or enrolment failed.
         */
        fun removeFingerCallBack(uid: Int, fingerprint_id: String, action: String, step: Int)
    }
}
