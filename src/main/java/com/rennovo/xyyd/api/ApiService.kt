/*
 * Declares the app's HTTP calls as a Retrofit interface. RetrofitManager builds an implementation
 * of it, which resolves each relative path against Config.BASE_URL, sets the token header in an
 * interceptor and hands back each reply body as a String. All but four methods take the same two
 * form fields, uid and data, so for them the path string is the only thing on the wire that tells
 * the calls apart. Every method returns a cold Observable: calling it sends nothing, each
 * subscription sends one request, and encrypting data beforehand and decoding the reply afterwards
 * are left to the callers.
 */
package com.rennovo.xyyd.api

import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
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

    /**
     * The relative path has no leading slash, so it is appended to the base URL's own path;
     * writing "/addCardSender" would resolve against the host root and drop that path.
     */
    @FormUrlEncoded
    @POST("addCardSender")
    fun addCardSender(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardStepOne")
    fun addCardStepOne(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * addCardStepTwo, addCardStepTwo2 and addCardStepTwoAccessControl send the same two fields;
     * the path is the only thing that tells the server which one was called.
     */
    @FormUrlEncoded
    @POST("addCardStepTwo")
    fun addCardStepTwo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardStepTwo2")
    fun addCardStepTwo2(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCardStepTwoAccessControl")
    fun addCardStepTwoAccessControl(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * RxJava2CallAdapterFactory.create() makes these Observables synchronous: the request runs on
     * whatever thread subscribes, so callers have to subscribe off the main thread, where Android
     * throws NetworkOnMainThreadException.
     */
    @FormUrlEncoded
    @POST("addFaceByBlue")
    fun addFaceByBlue(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addFacePwd")
    fun addFacePwd(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * A reply with a non-2xx status reaches onError as an HttpException; only successful bodies
     * are emitted as the String.
     */
    @FormUrlEncoded
    @POST("addLock")
    fun addLock(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * Nothing is sent when this method is called, only when the returned Observable is subscribed;
     * two subscriptions to the same Observable send two requests.
     */
    @FormUrlEncoded
    @POST("addOneCard")
    fun addOneCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * addSuccess and addSuccessNew have identical signatures, so the compiler cannot catch data
     * built for one path being posted to the other.
     */
    @FormUrlEncoded
    @POST("addSuccess")
    fun addSuccess(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addSuccessNew")
    fun addSuccessNew(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * Disposing the subscription before the reply arrives cancels the underlying OkHttp call.
     */
    @FormUrlEncoded
    @POST("cardEncryption")
    fun cardEncryption(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * Like every call here, this one passes through RetrofitManager's interceptor, which sets the
     * "token" header from the saved preferences just before sending.
     */
    @FormUrlEncoded
    @POST("check")
    fun check(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("decryptFaceStr")
    fun decryptFaceStr(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteCardSender")
    fun deleteCardSender(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * uid is an Int and goes out as its decimal text; nothing here checks it, so 0 or a negative
     * id is posted as given.
     */
    @FormUrlEncoded
    @POST("deleteDevice")
    fun deleteDevice(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteEmFace")
    fun deleteEmFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * This path ends in "Gateway" while deleteFaceByGateWay below ends in "GateWay"; URL paths are
     * case-sensitive, so making the spellings match would change which endpoint is hit.
     */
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

    /**
     * The capital W belongs to the path; it is a different URL from "deleteFaceByGateway".
     */
    @FormUrlEncoded
    @POST("deleteFaceByGateWay")
    fun deleteFaceByGateWay(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteFacePwd")
    fun deleteFacePwd(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * A retry operator resubscribes and so posts the request again; each attempt reaches the
     * server as a separate call.
     */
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

    /**
     * getAccessControlList and getAccessControlList2 differ only in path; the same uid and data
     * can be posted to either.
     */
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

    /**
     * The scalars converter reads the whole reply body into one String before onNext, so a large
     * reply is held in memory all at once.
     */
    @FormUrlEncoded
    @POST("getEncryptCardNum")
    fun getEncryptCardNum(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getFact")
    fun getFact(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getMyInfo")
    fun getMyInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * getPassList2 is declared here, apart from getPassList in the pin group below; both send the
     * same two fields.
     */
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

    /**
     * A connection taking longer than the client's 30-second connect timeout, or a reply slower
     * than its 30-second read timeout, ends in onError rather than an emitted String.
     */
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

    /**
     * sendCardDecode and sendCardDecodeSyntony, like the two Encryption paths below, share one
     * signature; the path alone picks between them.
     */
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

    /**
     * On success the Observable emits exactly one String and then completes; it never emits a
     * second value for the same request.
     */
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

    /**
     * syncAllFace and syncAllNotify post to separate paths; nothing in this interface orders them,
     * so any sequence between the two is kept by the callers.
     */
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

    /**
     * No multipart part is declared, so whatever this call carries must already be text inside the
     * data field.
     */
    @FormUrlEncoded
    @POST("uploadFace")
    fun uploadFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: account

    /**
     * Asked before anyone signs in: plain JSON, a BaseBean of the newest APPBean or null.
     */
    @GET("getAppVersion")
    fun getAppVersion(): Observable<String>

    /**
     * Sign-in, the one call made without a user id or key: plain JSON, a BaseBean of the user's
     * UserInfo (token and des_key included), or errno 1 and the server's message.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("mobile") mobile: String, @Field("password") password: String): Observable<String>

    /**
     * abandonLock and abandonLock2 share a signature; only the path differs between them.
     */
    @FormUrlEncoded
    @POST("abandonLock")
    fun abandonLock(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("abandonLock2")
    fun abandonLock2(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("categoryList")
    fun categoryList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("parentCategoryList")
    fun parentCategoryList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("bindJg")
    fun bindJg(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getHotelInfo")
    fun getHotelInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getMessageList")
    fun getMessageList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteMessage")
    fun deleteMessage(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setGroup")
    fun setGroup(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setLockDta")
    fun setLockDta(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * Like uploadFace, uploadFile declares no multipart body: anything it sends can only travel as
     * text inside data.
     */
    @FormUrlEncoded
    @POST("uploadFile")
    fun uploadFile(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: gateway

    @FormUrlEncoded
    @POST("addGateway")
    fun addGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addLora")
    fun addLora(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("bindGatewayLock")
    fun bindGatewayLock(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteGateway")
    fun deleteGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteLora")
    fun deleteLora(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("gatewayGetLog")
    fun gatewayGetLog(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("gatewayInfo")
    fun gatewayInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("gatewayReadTime")
    fun gatewayReadTime(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("gatewaySyncTime")
    fun gatewaySyncTime(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getLadderList")
    fun getLadderList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("loraList")
    fun loraList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("loraUpdateLog")
    fun loraUpdateLog(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * remoteByGateway and remoteByLora differ only by path; the client picks the route by picking
     * the method.
     */
    @FormUrlEncoded
    @POST("remoteByGateway")
    fun remoteByGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("remoteByLora")
    fun remoteByLora(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateGateway")
    fun updateGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateQuantity")
    fun updateQuantity(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: lock

    @FormUrlEncoded
    @POST("openLock")
    fun openLock(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * openLockFloor has no field beyond uid and data, so anything more it needs than openLock must
     * be carried inside data.
     */
    @FormUrlEncoded
    @POST("openLockFloor")
    fun openLockFloor(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("openNotify")
    fun openNotify(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getUserInfoByLockId")
    fun getUserInfoByLockId(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateLock")
    fun updateLock(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * resetLock and resetCallback are separate requests; nothing here ties the second to the
     * first, so any pairing between them is kept by the caller.
     */
    @FormUrlEncoded
    @POST("resetLock")
    fun resetLock(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("resetCallback")
    fun resetCallback(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * syncTime here and syncTimeLora below post to separate paths with the same fields; the choice
     * of method is the only thing that routes the request.
     */
    @FormUrlEncoded
    @POST("syncTime")
    fun syncTime(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getLockTime")
    fun getLockTime(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getTimeLora")
    fun getTimeLora(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncTimeLora")
    fun syncTimeLora(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getOpenLockList")
    fun getOpenLockList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getOpenLog")
    fun getOpenLog(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncOpenLog")
    fun syncOpenLog(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("setCoercionStatus")
    fun setCoercionStatus(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteHistory")
    fun deleteHistory(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncManager")
    fun syncManager(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncNotify")
    fun syncNotify(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncPwdAndCard")
    fun syncPwdAndCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateAdmin")
    fun updateAdmin(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: pin

    @FormUrlEncoded
    @POST("addPwd")
    fun addPwd(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addPwdInGateway")
    fun addPwdInGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * addPwd, addPwdInGateway and addPwdInAccessControl are three paths with one signature, so
     * calling the wrong one still compiles and is only rejected, if at all, by the server.
     */
    @FormUrlEncoded
    @POST("addPwdInAccessControl")
    fun addPwdInAccessControl(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getPwdList")
    fun getPwdList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * deletePassword, deletePasswordInAccessControl, deletePasswordInGateway and
     * deleteLimitPasswordInGateway all take uid and data; the path alone tells them apart.
     */
    @FormUrlEncoded
    @POST("deletePassword")
    fun deletePassword(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deletePasswordInAccessControl")
    fun deletePasswordInAccessControl(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deletePasswordInGateway")
    fun deletePasswordInGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteLimitPasswordInGateway")
    fun deleteLimitPasswordInGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("notifyPassword")
    fun notifyPassword(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getLimitePswd")
    fun getLimitePswd(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getPassList")
    fun getPassList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deletePass")
    fun deletePass(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addPass")
    fun addPass(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: card

    @FormUrlEncoded
    @POST("getCardList")
    fun getCardList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * deleteCard, deleteCardInGateway and deleteCardInAccessControl share one signature, so the
     * compiler cannot flag data built for one being posted to another.
     */
    @FormUrlEncoded
    @POST("deleteCard")
    fun deleteCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteCardInGateway")
    fun deleteCardInGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteCardInAccessControl")
    fun deleteCardInAccessControl(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("syncCard")
    fun syncCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * quitCardDecode and quitCardDecodeSyntony mirror the sendCardDecode pair: same fields,
     * different paths.
     */
    @FormUrlEncoded
    @POST("quitCardDecode")
    fun quitCardDecode(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("quitCardDecodeSyntony")
    fun quitCardDecodeSyntony(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("updateCheckData")
    fun updateCheckData(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("m1List")
    fun m1List(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getCardKey")
    fun getCardKey(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("m1Delete")
    fun m1Delete(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("m1Add")
    fun m1Add(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("cpuCardList")
    fun cpuCardList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addCpuCard")
    fun addCpuCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getCpuCode")
    fun getCpuCode(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteCpuCard")
    fun deleteCpuCard(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getCpuData")
    fun getCpuData(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("manageCardList")
    fun manageCardList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getDecodeInfo")
    fun getDecodeInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getEncryptInfo")
    fun getEncryptInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: bio

    @FormUrlEncoded
    @POST("addFingerprint")
    fun addFingerprint(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("fingerCallBack")
    fun fingerCallBack(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getLockCallbackInfo")
    fun getLockCallbackInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getFingerprintList")
    fun getFingerprintList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * deleteFingerprint, deleteRemoteFinger and deleteRemoteFingerGateway send identical fields;
     * only the path differs.
     */
    @FormUrlEncoded
    @POST("deleteFingerprint")
    fun deleteFingerprint(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteRemoteFinger")
    fun deleteRemoteFinger(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteRemoteFingerGateway")
    fun deleteRemoteFingerGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("handList")
    fun handList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addHand")
    fun addHand(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteHandByGateway")
    fun deleteHandByGateway(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * deleteHandByBlue and deleteHandByBlueNotify are separate requests; nothing in this interface
     * makes one follow the other.
     */
    @FormUrlEncoded
    @POST("deleteHandByBlue")
    fun deleteHandByBlue(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteHandByBlueNotify")
    fun deleteHandByBlueNotify(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    // calls: user

    @FormUrlEncoded
    @POST("addSecondaryAdmin")
    fun addSecondaryAdmin(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("addUser")
    fun addUser(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("deleteManager")
    fun deleteManager(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getOpenLockAndFace")
    fun getOpenLockAndFace(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getUserInfo")
    fun getUserInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * addUser and newAddUser share a signature; switching a screen from one to the other compiles
     * silently and changes only the path.
     */
    @FormUrlEncoded
    @POST("newAddUser")
    fun newAddUser(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("searchUserData")
    fun searchUserData(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    @FormUrlEncoded
    @POST("getUserList")
    fun getUserList(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

    /**
     * Retrofit's proxy supplies every body here, so a new method needs only its annotations; a
     * return type that the registered factories cannot handle fails when that method is first
     * invoked.
     */
    @FormUrlEncoded
    @POST("updateUserInfo")
    fun updateUserInfo(@Field("uid") uid: Int, @Field("data") data: String): Observable<String>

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
