package com.rennovo.xyyd.api

import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Every call posts the user id and the request JSON in DES text (DesCbcUtil with the user's key);
 * the reply is the same encoding of a BaseBean, unless a method says otherwise.
 */
interface ApiService {

    @FormUrlEncoded
    @POST("addAdmin")
    fun addAdmin(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardInGateway")
    fun addCardInGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardSender")
    fun addCardSender(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardStepOne")
    fun addCardStepOne(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardStepTwo")
    fun addCardStepTwo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardStepTwo2")
    fun addCardStepTwo2(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardStepTwoAccessControl")
    fun addCardStepTwoAccessControl(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addFaceByBlue")
    fun addFaceByBlue(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addFacePwd")
    fun addFacePwd(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addLock")
    fun addLock(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addOneCard")
    fun addOneCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addSuccess")
    fun addSuccess(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addSuccessNew")
    fun addSuccessNew(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("cardEncryption")
    fun cardEncryption(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("check")
    fun check(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("decryptFaceStr")
    fun decryptFaceStr(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteCardSender")
    fun deleteCardSender(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteDevice")
    fun deleteDevice(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteEmFace")
    fun deleteEmFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteEmFaceByGateway")
    fun deleteEmFaceByGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteFace")
    fun deleteFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteFaceByBlue")
    fun deleteFaceByBlue(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteFaceByBlueNotify")
    fun deleteFaceByBlueNotify(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteFaceByGateWay")
    fun deleteFaceByGateWay(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteFacePwd")
    fun deleteFacePwd(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("doubleAuth")
    fun doubleAuth(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("emFace")
    fun emFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("emFaceByBle")
    fun emFaceByBle(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("emFaceByBleNotify")
    fun emFaceByBleNotify(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("faceList")
    fun faceList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getAccessControlList")
    fun getAccessControlList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getAccessControlList2")
    fun getAccessControlList2(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getDeviceInfo")
    fun getDeviceInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getDeviceList")
    fun getDeviceList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getEncryptCardNum")
    fun getEncryptCardNum(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getFact")
    fun getFact(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getMyInfo")
    fun getMyInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getPassList2")
    fun getPassList2(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getWechatQrAddress")
    fun getWechatQrAddress(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("lockFaceList")
    fun lockFaceList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("lockInfo")
    fun lockInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("lockSet")
    fun lockSet(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("notifyCard")
    fun notifyCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("passageway")
    fun passageway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("preventOpen")
    fun preventOpen(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("readCard")
    fun readCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("removeCardByCardNumAndLockId")
    fun removeCardByCardNumAndLockId(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("sendCardDecode")
    fun sendCardDecode(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("sendCardDecodeSyntony")
    fun sendCardDecodeSyntony(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("sendCardEncryption")
    fun sendCardEncryption(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("sendCardEncryptionSyntony")
    fun sendCardEncryptionSyntony(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("sendMail")
    fun sendMail(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setAllowReset")
    fun setAllowReset(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setCallBack")
    fun setCallBack(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setDirection")
    fun setDirection(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setLanguage")
    fun setLanguage(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setLora")
    fun setLora(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setVolume")
    fun setVolume(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncAllFace")
    fun syncAllFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncAllNotify")
    fun syncAllNotify(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateCardSender")
    fun updateCardSender(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateElevatorFloorNum")
    fun updateElevatorFloorNum(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateFaceNote")
    fun updateFaceNote(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateLockFaceNote")
    fun updateLockFaceNote(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateMail")
    fun updateMail(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("uploadFace")
    fun uploadFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: account

    // calls: gateway

    // calls: lock

    // calls: pin

    // calls: card

    // calls: bio

    // calls: user

    /**
     * Plain JSON reply: a BaseBean2 whose lockInfo is the lock's admin.
     */
    @FormUrlEncoded
    @POST("getAdmin")
    fun getAdmin(@Field("uid") uid: Int, @Field("mac_id") mac_id: String, @Field("bluetooth") bluetooth: String): Observable<String>

    /**
     * The lock's data goes up as it is; the reply is plain text.
     */
    @FormUrlEncoded
    @POST("uploadLockData")
    fun uploadLockData(@Field("uid") uid: Int, @Field("mac_id") mac_id: String, @Field("lock_id") lock_id: Int,
                       @Field("syncData") syncData: String): Observable<String>
}
