package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UploadFileModel {

    /**
     * This calls service.uploadFile, not a service method named upload.
     */
    fun upload(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.uploadFile(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
