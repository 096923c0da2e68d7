/*
 * Sends lock, administrator, card-sender and elevator-floor requests through AddLoackModel and
 * reports each outcome to the attached AddLockView.View. Most methods follow one path: read the
 * DES key from UserPreference, turn a request object into JSON with GsonUtils, encrypt it with
 * DesCbcUtil, and pass it with the uid to the matching model call. The reply is then decrypted
 * from hex with the same key, parsed into BaseBean and routed to a view callback. getAdmin
 * differs: it passes plain parameters and parses the reply as BaseBean2 with no decryption. Every
 * callback first checks that mRootVIew is non-null, so a reply that arrives after the view is gone
 * is dropped.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BaseBean2
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.LockAdmin
import com.rennovo.xyyd.bean.json.AddAdminJson
import com.rennovo.xyyd.bean.json.AddCardSenderJson
import com.rennovo.xyyd.bean.json.AddLockManageJson
import com.rennovo.xyyd.bean.json.AddSuccessJson
import com.rennovo.xyyd.bean.json.GetAdminJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.UpdateElevatorFloorNumJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.AddLoackModel
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

/**
 * 添加门锁、管理员及发卡器等请求的presenter
 */
class AddLockPresenter : BasePresenter<AddLockView.View>(), AddLockView.Presenter {

    /**
     * Built on first access, so the model is only created when the first request method runs.
     * Every method below shares this one instance.
     */
    val model by lazy { AddLoackModel() }

    /**
     * Registers a lock with an encrypted AddLockManageJson body. On success the view receives the
     * server's data string through showSuccess.
     */
    override fun addLock(
        uid: Int,
        mac_id: String,
        bluetooth: String,
        note: String,
        quantity: String,
        open_id: String,
        key: String,
        lockType: Int
    ) {
        checkViewAttached()

        // 请求数据用本地保存的DES密钥加密，响应为十六进制密文，用同一密钥解密
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // key字段填入的是本地保存的DES密钥
        val data = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(
                AddLockManageJson(
                    uid,
                    mac_id,
                    bluetooth,
                    note,
                    quantity,
                    open_id,
                    desKey,
                    lockType
                )
            )
        )
        // The uid goes to the model both as an argument and inside the encrypted body. desKey is
        // captured by the success lambda, so the reply is decrypted with the same key that
        // encrypted this request, even if the stored preference changes meanwhile.
        val disposable = model.addLock(uid, data)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    val info = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                    LogUtil.i("api", "+++++++$info")
                    // An empty decrypted reply skips parsing entirely and calls lastLogin on the
                    // view instead.
                    if (!Util.isEmpty(info)) {

                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean<String>>(
                                info,
                                object : TypeToken<BaseBean<String>>() {}.type
                            )
                        // Two checks run in order: statusCode must be 200, then errno must equal
                        // StatusCode.API_SUCCESS. For example, statusCode 200 with any other errno
                        // shows errmsg, while statusCode 500 shows the fixed server-error text
                        // whatever errno holds.
                        if (baseEntiy.statusCode == 200) {
                            if (baseEntiy.errno == StatusCode.API_SUCCESS) {
                                view.showSuccess(baseEntiy.data)

                            } else {
                                view.showError(baseEntiy.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    } else {
                        view.lastLogin()
                    }
                    // info is logged after the branch as well, so each reply appears in the log
                    // twice.
                    LogUtil.i("api", info)

                }

            }, { error ->
                mRootVIew?.let {
                    // Only errors with a non-null cause reach the view, and it is the cause, not
                    // the error itself, that throwException turns into the message. An error whose
                    // cause is null shows nothing.
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        // The disposable is registered with the base presenter. This method keeps no other
        // reference to it and returns nothing; results arrive only through view callbacks.
        addSubscription(disposable)
    }


    /**
     * Shortest overload: it fills is_new_openid with 0 and forwards to the twelve-argument
     * version, which then fills copy and lock_id with 0. An eleven-argument call therefore reaches
     * the overriding method with its last three values set to 0, 0, 0.
     */
    fun addAdmin(
        uid: Int,
        mac_id: String,
        bluetooth: String,
        quantity: String,
        lockType: String,
        bigLockType: Int,
        version: Int,
        isTest: Int,
        room_category_id: Int,
        parent_room_category_id: Int,
        _model: String
    ) {
        addAdmin(
            uid,
            mac_id,
            bluetooth,
            quantity,
            lockType,
            bigLockType,
            version,
            isTest,
            room_category_id,
            parent_room_category_id,
            _model,
            0
        )
    }

    /**
     * Middle overload: it keeps the caller's is_new_openid and forwards with copy and lock_id set
     * to 0.
     */
    fun addAdmin(
        uid: Int,
        mac_id: String,
        bluetooth: String,
        quantity: String,
        lockType: String,
        bigLockType: Int,
        version: Int,
        isTest: Int,
        room_category_id: Int,
        parent_room_category_id: Int,
        _model: String,
        is_new_openid: Int
    ) {
        addAdmin(
            uid,
            mac_id,
            bluetooth,
            quantity,
            lockType,
            bigLockType,
            version,
            isTest,
            room_category_id,
            parent_room_category_id,
            _model,
            is_new_openid,
            0,
            0
        )
    }

    /**
     * Registers an administrator for a lock through AddAdminJson. Unlike addLock, a successful
     * reply is parsed as a list of LockInfo and passed to dealInfo. Only this fourteen-argument
     * form implements the contract method; the other two are overloads of this class.
     */
    override fun addAdmin(
        uid: Int,
        mac_id: String,
        bluetooth: String,
        quantity: String,
        lockType: String,
        bigLockType: Int,
        version: Int,
        isTest: Int,
        room_category_id: Int,
        parent_room_category_id: Int,
        _model: String,
        is_new_openid: Int,
        copy: Int,
        lock_id: Int

    ) {
        checkViewAttached()


        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // desKey!! throws a NullPointerException if the preference lookup gave null, before any
        // request is sent, so the key used for decoding below is non-null.
        val data = DesCbcUtil.encode(
            desKey!!, GsonUtils.toJson(
                AddAdminJson(
                    uid,
                    mac_id,
                    bluetooth,
                    quantity,
                    lockType,
                    bigLockType,
                    version,
                    isTest,
                    room_category_id,
                    parent_room_category_id,
                    _model,
                    is_new_openid,
                    copy,
                    lock_id
                )
            )
        )

        val disposable = model.addAdmin(uid, data)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    val info = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                    LogUtil.i("api", "+++++++$info")
                    if (!Util.isEmpty(info)) {
                        // The anonymous TypeToken keeps the generic element type, so Gson builds
                        // LockInfo objects for the list rather than untyped maps.
                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                                info,
                                object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                            )
                        if (baseEntiy.statusCode == 200) {
                            if (baseEntiy.errno == StatusCode.API_SUCCESS) {
                                // dealInfo receives the parsed list as it is; an empty list from
                                // the server is passed through unchanged.
                                view.dealInfo(baseEntiy.data)

                            } else {
                                view.showError(baseEntiy.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    } else {
                        view.lastLogin()
                    }
                    LogUtil.i("api", info)

                }

            }, { error ->
                mRootVIew?.let {
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        addSubscription(disposable)
    }

    /**
     * Reports that a lock bind finished, sending uid, mac_id and bind_type as AddSuccessJson. The
     * success path forwards the reply's data string to showSuccess.
     */
    override fun addSuccess(uid: Int, mac_id: String, bind_type: Int) {
        checkViewAttached()


        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(
                AddSuccessJson(
                    uid,
                    mac_id,
                    bind_type
                )
            )
        )
        // The handler repeats addLock's decrypt, empty check and two-level status check; only the
        // parse type and the success callback change from method to method.
        val disposable = model.addSuccess(uid, data)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    val info = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                    LogUtil.i("api", "+++++++$info")
                    if (!Util.isEmpty(info)) {
                        // A non-empty reply that lacks the substring statusCode also calls
                        // lastLogin. There is no return, so execution continues into the parse
                        // below.
                        if (!info.contains("statusCode"))
                            view.lastLogin()

                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean<String>>(
                                info,
                                object : TypeToken<BaseBean<String>>() {}.type
                            )
                        if (baseEntiy.statusCode == 200) {
                            if (baseEntiy.errno == StatusCode.API_SUCCESS) {
                                view.showSuccess(baseEntiy.data)

                            } else {
                                view.showError(baseEntiy.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    } else {
                        view.lastLogin()
                    }
                    LogUtil.i("api", info)

                }

            }, { error ->
                mRootVIew?.let {
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        addSubscription(disposable)
    }
    /**
     * Sends the same request body as addSuccess, but to the model's addSuccessNew. The reply data
     * is a DeviceInfo, and its lock_id and manage_id go to showId.
     */
    override fun addSuccessNew(uid: Int, mac_id: String, bind_type: Int) {
        checkViewAttached()


        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(
                AddSuccessJson(
                    uid,
                    mac_id,
                    bind_type
                )
            )
        )
        val disposable = model.addSuccessNew(uid, data)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    val info = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                    LogUtil.i("api", "+++++++$info")
                    if (!Util.isEmpty(info)) {
                        if (!info.contains("statusCode"))
                            view.lastLogin()

                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean<DeviceInfo>>(
                                info,
                                object : TypeToken<BaseBean<DeviceInfo>>() {}.type
                            )
                        if (baseEntiy.statusCode == 200) {
                            if (baseEntiy.errno == StatusCode.API_SUCCESS) {
                                // Reads lock_id and manage_id from the parsed data object, so this
                                // path relies on data being present whenever errno signals
                                // success.
                                view.showId(baseEntiy.data.lock_id, baseEntiy.data.manage_id)

                            } else {
                                view.showError(baseEntiy.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    } else {
                        view.lastLogin()
                    }
                    LogUtil.i("api", info)

                }

            }, { error ->
                mRootVIew?.let {
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        addSubscription(disposable)
    }

    /**
     * Looks up a lock's administrator. The model receives the raw mac_id and bluetooth values, and
     * no DES encryption is applied in either direction here.
     */
    override fun getAdmin(uid: Int, mac_id: String, bluetooth: String) {
        checkViewAttached()


        // The GetAdminJson is built only for this log line; the model call below takes the
        // parameters directly.
        LogUtil.i("api", "data === ${GsonUtils.toJson(GetAdminJson(bluetooth, mac_id))}")
        val disposable = model.getAdmin(uid, mac_id,bluetooth)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    LogUtil.i("api", "+++++++$result")
                    if (!Util.isEmpty(result)) {
                        // The marker checked here is the substring code, which matches BaseBean2's
                        // field names rather than BaseBean's. As in the other methods, parsing
                        // continues after lastLogin.
                        if (!result.contains("code"))
                            view.lastLogin()

                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean2<LockAdmin>>(
                                result,
                                object : TypeToken<BaseBean2<LockAdmin>>() {}.type
                            )
                        // BaseBean2 needs only one check: code 0 means success, and the admin's
                        // mobile and manage_id are read from lockInfo. Any other code shows msg.
                        if (baseEntiy.code == 0) {
                            view.showAdmin(baseEntiy.lockInfo.mobile, baseEntiy.lockInfo.manage_id)


                        } else {
                            view.showError(baseEntiy.msg)
                        }
                    } else {
                        view.lastLogin()
                    }
                    LogUtil.i("api", "da = $result")

                }

            }, { error ->
                mRootVIew?.let {
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        addSubscription(disposable)
    }

    /**
     * Registers a card sender. The third AddCardSenderJson field is the fixed string CRFD-04 on
     * every call, and a success delivers the reply's DeviceInfo to showDeviceInfo.
     */
    override fun addCardSender(
        uid: Int,
        mac_id: String,
        title: String,
        note: String,
        name: String,
        password: String
    ) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(
            desKey!!, GsonUtils.toJson(
                AddCardSenderJson(
                    uid,
                    mac_id,
                    "CRFD-04",
                    title,
                    note,
                    name,
                    password
                )
            )
        )

        val disposable = model.addCardSender(uid, data)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    val info = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                    LogUtil.i("api", "+++++++$info")
                    if (!Util.isEmpty(info)) {
                        if (!info.contains("statusCode"))
                            view.lastLogin()

                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean<DeviceInfo>>(
                                info,
                                object : TypeToken<BaseBean<DeviceInfo>>() {}.type
                            )
                        if (baseEntiy.statusCode == 200) {
                            if (baseEntiy.errno == StatusCode.API_SUCCESS) {
                                view.showDeviceInfo(baseEntiy.data)

                            } else {
                                view.showError(baseEntiy.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    } else {
                        view.lastLogin()
                    }
                    LogUtil.i("api", info)

                }

            }, { error ->
                mRootVIew?.let {
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        addSubscription(disposable)
    }

    /**
     * Updates a card sender with the same AddCardSenderJson body as addCardSender, including the
     * fixed CRFD-04 value. Only the model endpoint and the success handling differ.
     */
    override fun updateCardSender(
        uid: Int,
        mac_id: String,
        title: String,
        note: String,
        name: String,
        password: String
    ) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(
            desKey!!, GsonUtils.toJson(
                AddCardSenderJson(
                    uid,
                    mac_id,
                    "CRFD-04",
                    title,
                    note,
                    name,
                    password
                )
            )
        )
        val disposable = model.updateCardSender(uid, data)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    val info = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                    LogUtil.i("api", "+++++++$info")
                    if (!Util.isEmpty(info)) {
                        if (!info.contains("statusCode"))
                            view.lastLogin()

                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean<String>>(
                                info,
                                object : TypeToken<BaseBean<String>>() {}.type
                            )
                        if (baseEntiy.statusCode == 200) {
                            if (baseEntiy.errno == StatusCode.API_SUCCESS) {
                                // On success the view gets the caller's own note argument rather
                                // than the reply's data, so no server text is shown on this path.
                                view.showSuccess(note)

                            } else {
                                view.showError(baseEntiy.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    } else {
                        view.lastLogin()
                    }
                    LogUtil.i("api", info)

                }

            }, { error ->
                mRootVIew?.let {
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        addSubscription(disposable)
    }

    /**
     * Sends a new floor count for an elevator device through UpdateElevatorFloorNumJson, encrypted
     * like the other requests.
     */
    override fun updateElevatorFloorNum(
        uid: Int,
        mac_id: String,
        floor_num: Int
    ) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(
            desKey!!, GsonUtils.toJson(
                UpdateElevatorFloorNumJson(
                    uid,
                    mac_id,
                    floor_num
                )
            )
        )
        val disposable = model.updateElevatorFloorNum(uid, data)
            .subscribe({ result ->
                mRootVIew?.let { view ->

                    val info = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                    LogUtil.i("api", "+++++++$info")
                    if (!Util.isEmpty(info)) {
                        if (!info.contains("statusCode"))
                            view.lastLogin()

                        // The reply is parsed as BaseBean<DeviceInfo>, but the success branch
                        // below only calls setSuccess and never reads data.
                        val baseEntiy =
                            GsonUtils.fromJson<BaseBean<DeviceInfo>>(
                                info,
                                object : TypeToken<BaseBean<DeviceInfo>>() {}.type
                            )
                        if (baseEntiy.statusCode == 200) {
                            if (baseEntiy.errno == StatusCode.API_SUCCESS) {
                                view.setSuccess()

                            } else {
                                view.showError(baseEntiy.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    } else {
                        view.lastLogin()
                    }
                    LogUtil.i("api", info)

                }

            }, { error ->
                mRootVIew?.let {
                    error.cause?.let { result ->
                        it.showError(throwException(result))
                    }
                }

            })
        // The subscription is registered with the base presenter, as in every method here. Success
        // and failure reach the view only through its callbacks.
        addSubscription(disposable)
    }


}
