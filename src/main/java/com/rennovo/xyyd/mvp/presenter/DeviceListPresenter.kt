/*
 * Runs the device, access-control, delete and user-info requests for a device list screen and
 * hands each result to the attached view. Each public request method follows the same path: it
 * reads the DES key from UserPreference, serializes a request object to JSON with GsonUtils,
 * encrypts it with DesCbcUtil and passes it with the uid to the lazily built DeviceListModel. The
 * success callback decrypts the hex reply with the same key, parses it into a BaseBean wrapper and
 * routes the data or an error message to the view. The error callback reports only the throwable's
 * cause, and every Disposable is registered through addSubscription.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceHolder
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.AddSuccessJson
import com.rennovo.xyyd.bean.json.DeleteDeviceJson
import com.rennovo.xyyd.bean.json.DeviceListJson
import com.rennovo.xyyd.bean.json.DeviceListJson2
import com.rennovo.xyyd.bean.json.OnlyUidJson
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.DeviceListModel
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

/**
 * Acts as the presenter side of the DeviceListView contract, so each callback reaches the screen
 * only through the nullable mRootVIew held by BasePresenter.
 */
class DeviceListPresenter : BasePresenter<DeviceListView.View>(), DeviceListView.Presenter {

    /**
     * Created on first use and then shared by every request method of this presenter.
     */
    val model: DeviceListModel by lazy {  DeviceListModel() }

    /**
     * Shortest overload, which sorts by "note" ascending with big_lock_type 0 and dispenser 0. For
     * example, getDeviceList(7, 1, 20, "3", sn) sends the same request as the full overload called
     * with "note", "asc", 0, 0.
     */
    fun getDeviceList(uid: Int, page: Int, pageSize: Int, room_category_id: String, factorySn: Int) {
        getDeviceList(uid, page, pageSize, room_category_id, factorySn, "note", "asc", 0, 0)
    }

    /**
     * Lets the caller choose the sort and big_lock_type while fixing dispenser at 0.
     */
    fun getDeviceList(uid: Int, page: Int, pageSize: Int, room_category_id: String, factorySn: Int, sort_field: String, sort_type: String, big_lock_type: Int) {
        getDeviceList(uid, page, pageSize, room_category_id, factorySn, sort_field, sort_type, big_lock_type,0)
    }

    /**
     * Full device-list request, whose reply carries both the locks and the room categories.
     */
    override fun getDeviceList(uid: Int, page: Int, pageSize: Int, room_category_id: String, factorySn: Int, sort_field: String, sort_type: String, big_lock_type: Int, dispenser: Int) {
        // The key is read once and captured by the callback, so the reply is decrypted with the
        // same key that encrypted the request, even if the preference changes in between.
        val key = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeviceListJson2(uid, page, pageSize, room_category_id, Constants.XYYD_F, sort_field, sort_type, big_lock_type, dispenser)))
        // Here the attachment check runs after encryption, whereas getDeviceList2 checks before
        // reading the key; in both cases the check comes before subscribing.
        checkViewAttached()
        val disposable = model.getDeviceList(uid, data)
                 .subscribe({
                     // If the view has detached before the reply arrives, the whole block is
                     // skipped, including the decryption and the logging.
                     mRootVIew?.run {
                         // responses arrive as hex-encoded DES ciphertext
                         val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                         // Logs the raw hex reply next to its decrypted text, so the two can be
                         // compared while debugging.
                         LogUtil.i("api","it ====== $it")
                         LogUtil.i("api","+++++++$jsStr")
                         if (!Util.isEmpty(jsStr)) {
                             // A non-empty reply without a statusCode field triggers lastLogin,
                             // but there is no return here, so parsing and the status checks below
                             // still run on that text.
                             if (!jsStr.contains("statusCode")) {
                                 lastLogin()
                             }
                             // The anonymous TypeToken subclass keeps the nested generic type at
                             // runtime, so Gson can fill DeviceHolder and BaseList<Device> rather
                             // than plain maps.
                             val baseList  = GsonUtils.fromJson<BaseBean<DeviceHolder<BaseList<Device>>>>(jsStr, object : TypeToken<BaseBean<DeviceHolder<BaseList<Device>>>>() {}.type)
                             // Checks two levels: statusCode must be 200 and errno must equal
                             // API_SUCCESS. A reply with statusCode 200 and any other errno shows
                             // the server's errmsg, while a statusCode such as 500 shows the fixed
                             // server-error text.
                             if (baseList.statusCode == 200) {
                                 if (baseList.errno == StatusCode.API_SUCCESS) {
                                     // Pushes the device list to the view before the category
                                     // list, from the same reply.
                                     showDeviceList(baseList.data.lockList)
                                     showGroupList(baseList.data.category_list)
                                 } else{
                                     showError(baseList.errmsg)
                                 }
                             } else {
                               showError("服务器出错！")
                             }
                         } else {
                             // An empty decrypted reply is handled like a lost session and sends
                             // the user to lastLogin.
                             lastLogin()
                         }
                         // Logs the decrypted text a second time, after any view callback has run.
                         LogUtil.i("api", jsStr)
                     }
                 }, {
                     mRootVIew?.run {
                         // A failure with no cause shows nothing to the user; otherwise
                         // throwException turns the cause into the displayed message.
                         if (it.cause != null) {
                             showError(throwException(it.cause!!))
                         }
                     }
                 })
        // Registering the Disposable lets the base presenter dispose of the request, for example
        // when the view goes away.
        addSubscription(disposable)
    }

    /**
     * Sends a search request through the same model endpoint as getDeviceList, with a
     * DeviceListJson body that carries searchData and the literal 1. The reply is handled exactly
     * like the one in the full getDeviceList.
     */
    override fun getDeviceList2(uid: Int, page: Int, pageSize: Int, searchData: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeviceListJson(uid, page, pageSize, searchData, 1, Constants.XYYD_F)))
        // Only the encrypted body differs from getDeviceList; the model call and the reply shape
        // are the same.
        val disposable = model.getDeviceList(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Uses the same nested reply shape as the full list request, so both
                            // showDeviceList and showGroupList are called on success.
                            val baseList  = GsonUtils.fromJson<BaseBean<DeviceHolder<BaseList<Device>>>>(jsStr, object : TypeToken<BaseBean<DeviceHolder<BaseList<Device>>>>() {}.type)
                            if (baseList.statusCode == 200) {
                                if (baseList.errno == StatusCode.API_SUCCESS) {
                                    showDeviceList(baseList.data.lockList)
                                    showGroupList(baseList.data.category_list)
                                } else{
                                    showError(baseList.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", jsStr)
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Fetches one page of access-control devices using a PageJson body that holds only uid, page
     * and pageSize.
     */
    override fun getAccessControlList(uid: Int, page: Int, pageSize: Int) {
        val key = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        checkViewAttached()
        val disposable = model.getAccessControlList(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Here data is the BaseList<Device> itself with no DeviceHolder around
                            // it, so only showDeviceList is called and the group list is left
                            // untouched.
                            val baseList  = GsonUtils.fromJson<BaseBean<BaseList<Device>>>(jsStr, object : TypeToken<BaseBean<BaseList<Device>>>() {}.type)
                            if (baseList.statusCode == 200) {
                                if (baseList.errno == StatusCode.API_SUCCESS) {
                                    showDeviceList(baseList.data)
                                } else{
                                    showError(baseList.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", jsStr)
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Same request body, parsing and view calls as getAccessControlList, but sent through
     * model.getAccessControlList2.
     */
    override fun getAccessControlList2(uid: Int, page: Int, pageSize: Int) {
        val key = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        checkViewAttached()
        val disposable = model.getAccessControlList2(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Parses the same BaseBean<BaseList<Device>> shape as
                            // getAccessControlList, so the two replies reach the view the same
                            // way.
                            val baseList  = GsonUtils.fromJson<BaseBean<BaseList<Device>>>(jsStr, object : TypeToken<BaseBean<BaseList<Device>>>() {}.type)
                            if (baseList.statusCode == 200) {
                                if (baseList.errno == StatusCode.API_SUCCESS) {
                                    showDeviceList(baseList.data)
                                } else{
                                    showError(baseList.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", jsStr)
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Deletes a lock using a DeleteDeviceJson built from uid, lock_id and manage_id, and reports
     * the outcome through deleteSuccess or showError.
     */
    override fun deleteDevice(uid: Int, lock_id: Int, manage_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteDeviceJson(uid, lock_id, manage_id)))
        // Builds and serializes a second DeleteDeviceJson only for this log line, so the logged
        // JSON is the plaintext form of the body encrypted above.
        LogUtil.i("api","data = ${GsonUtils.toJson(DeleteDeviceJson(uid, lock_id, manage_id))}")
        val disposable = model.deleteDevice(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The payload is read as a plain String and passed unchanged to
                            // deleteSuccess.
                            val baseList  = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseList.statusCode == 200) {
                                if (baseList.errno == StatusCode.API_SUCCESS) {
                                    deleteSuccess(baseList.data)
                                } else{
                                    showError(baseList.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", jsStr)
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Reuses AddSuccessJson with 0 as its third value to carry mac_id for the delete.
     */
    override fun deleteCardSender(uid: Int, mac_id: String) {
        val key = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddSuccessJson(uid, mac_id, 0)))
        checkViewAttached()
        val disposable = model.deleteCardSender(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val baseList = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseList.statusCode == 200) {
                                if (baseList.errno == StatusCode.API_SUCCESS) {
                                    // Card-sender deletion reports success through the same
                                    // deleteSuccess callback as deleteDevice, so the view receives
                                    // both results on one path.
                                    deleteSuccess(baseList.data)
                                } else{
                                    showError(baseList.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", jsStr)
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Requests the current user's profile using a body that carries only the uid.
     */
    override fun userInfo(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val disposable = model.userInfo(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Parses the reply into a UserInfo, which on success is handed to
                            // refreshUserInfo rather than to any list callback.
                            val baseList = GsonUtils.fromJson<BaseBean<UserInfo>>(jsStr, object : TypeToken<BaseBean<UserInfo>>() {}.type)
                            if (baseList.statusCode == 200) {
                                if (baseList.errno == StatusCode.API_SUCCESS) {
                                    refreshUserInfo(baseList.data)
                                } else{
                                    showError(baseList.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", jsStr)
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        // Registered like every other request in this presenter, so pending profile loads can be
        // disposed together with the list requests.
        addSubscription(disposable)
    }


}
