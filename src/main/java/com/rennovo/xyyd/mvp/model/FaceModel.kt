/*
 * Gathers twenty stateless face-related remote calls covering upload, listing, notes, syncing,
 * deletion, decryption and passwords. Several come in plain, ByBle/ByBlue and gateway forms. Each
 * method passes uid and data untouched to one RetrofitManager.service method and returns its
 * Observable<String> composed with SchedulerUtils.ioToMain(). Nothing here sequences the calls, so
 * paired requests such as emFaceByBle and emFaceByBleNotify are each issued by whoever subscribes.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class FaceModel {

    fun uploadFace(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.uploadFace(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateFaceNote(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateFaceNote(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun faceList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.faceList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun emFace(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.emFace(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun syncAllFace(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncAllFace(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * syncAllNotify is a separate request from syncAllFace, and this model never calls one after
     * the other.
     */
    fun syncAllNotify(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncAllNotify(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun emFaceByBle(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.emFaceByBle(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * This is the Notify counterpart of emFaceByBle and is a distinct service call. emFaceByBle
     * does not trigger it.
     */
    fun emFaceByBleNotify(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.emFaceByBleNotify(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun lockFaceList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.lockFaceList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Targets service.updateLockFaceNote rather than updateFaceNote, because lock face entries and
     * their notes have their own service methods, such as lockFaceList.
     */
    fun updateLockFaceNote(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateLockFaceNote(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteEmFace(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteEmFace(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls service.deleteEmFaceByGateway. deleteFaceByGateWay further down is a different service
     * method whose name differs in letter case as well as in the Em prefix, so keep the two apart
     * when renaming.
     */
    fun deleteEmFaceByGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteEmFaceByGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteFace(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteFace(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addFaceByBlue(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addFaceByBlue(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * No decryption is done locally. data goes to service.decryptFaceStr as-is, and the decrypted
     * result, if any, arrives in the emitted string.
     */
    fun decryptFaceStr(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.decryptFaceStr(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteFaceByBlue(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteFaceByBlue(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * This is the Notify counterpart of deleteFaceByBlue and is issued independently of it, just
     * like the emFaceByBle pair.
     */
    fun deleteFaceByBlueNotify(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteFaceByBlueNotify(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addFacePwd(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addFacePwd(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteFacePwd(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteFacePwd(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Note the capital W: this forwards to service.deleteFaceByGateWay, not to the
     * deleteEmFaceByGateway call used above.
     */
    fun deleteFaceByGateWay(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteFaceByGateWay(uid, data).compose(SchedulerUtils.ioToMain())
    }

}
