// Stand-in for the lock-cloud server, for running and testing the app on this machine: the account calls.
package lockserver

/*
 * Tables, empty unless seeded:
 *   versions {version, down_url, is_force}: the app's releases; getAppVersion answers the highest, or null.
 *   hotels {hotel_id, uid, name, member}: the hotel a user belongs to; none: "not a member".
 *   messages {message_id, uid, ...}: what the cloud pushed to a user (lock events); no app call adds one.
 *   files {file_id, uid, type, name, file (Base64), url, create_time}: uploads; one of type "auth" (the face that
 *   IdentityAuthenActivity took) marks its user authenticated (is_auth 1, as getMyInfo reports).
 */

import com.google.gson.JsonObject
import com.rennovo.xyyd.bean.APPBean
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.HotelInfoBean
import com.rennovo.xyyd.bean.MessageBean
import java.util.Base64

private val LockServer.versions get() = table("versions")
private val LockServer.hotels get() = table("hotels")
private val LockServer.messages get() = table("messages")
private val LockServer.files get() = table("files")

private fun LockServer.base() = "http://127.0.0.1:${server?.address?.port ?: 8080}/"

/** The user's categories that [p] picks, one page of them as a plain list. */
private fun LockServer.categoryPage(u: JsonObject, j: JsonObject, p: (JsonObject) -> Boolean) =
    page(categories.objs().filter { it.i("uid") == u.i("uid") && p(it) }.map { shape(Category::class.java, it) }, j)["data"]

/** Puts the admin's lock [l] in the user's category [id]; 0 takes it out of any. */
private fun LockServer.group(u: JsonObject, l: JsonObject, id: Int) {
    if (id != 0 && category(id)?.i("uid") != u.i("uid")) no("分组不存在")
    l.put("room_category_id" to id)
}

/** The admin gives the lock up: their manage record goes, with its cards and PINs, as in deleteDevice. */
private fun LockServer.abandon(u: JsonObject, l: JsonObject): String {
    val m = admin(u.i("uid"), l)
    manages.remove(m)
    listOf(cards, passwords).forEach { a -> a.removeWhere { it.i("manage_id") == m.i("manage_id") } }
    return "已放弃管理权限"
}

/** GET: the newest release (asked before anyone signs in), and the uploaded files by their address. */
internal fun LockServer.download(name: String): Pair<String, ByteArray>? = when {
    name == "getAppVersion" -> "application/json" to gson.toJson(envelope(0, "",
        tree(versions.objs().maxByOrNull { it.i("version") }?.let { shape(APPBean::class.java, it) }))).toByteArray()
    else -> files.objs().find { it.s("url").endsWith("/$name") }?.let { "application/octet-stream" to Base64.getDecoder().decode(it.s("file")) }
}

internal fun LockServer.accountApi(): Map<String, Handler> = mapOf<String, Handler>(
    // AbandonLockModel
    "abandonLock" to { u, j ->
        val l = lock(j.s("mac_id"))
        val m = admin(u.i("uid"), l)
        if (passwords.objs().none { it.i("manage_id") == m.i("manage_id") && it.s("password") == j.s("adminPassWord") }) no("管理员密码错误")
        abandon(u, l)
    },
    "abandonLock2" to { u, j -> abandon(u, lockById(j.i("lock_id")) ?: no("门锁不存在")) },
    // CategoryModel2: floors, and buildings (parent_id 0)
    "categoryList" to { u, j -> categoryPage(u, j) { it.i("parent_id") != 0 } },
    "parentCategoryList" to { u, j -> categoryPage(u, j) { it.i("parent_id") == 0 } },
    // DeviceInfoModel
    "getDeviceInfo" to { u, j -> deviceInfo(myManage(u.i("uid"), j.i("manage_id"))) },
    "getWechatQrAddress" to { u, j ->
        val l = lockById(j.i("lock_id")) ?: no("门锁不存在")
        manageOf(u.i("uid"), l) ?: no("无权操作该门锁")
        "${base()}wxqr/${j.s("appId").ifEmpty { no("appId不能为空") }}/${l.i("lock_id")}.png"
    },
    // JgModel
    "bindJg" to { u, j -> u.put("registrationId" to j.s("registrationId").ifEmpty { no("注册ID不能为空") }); "绑定成功" },
    // StoreInformationModel
    "getHotelInfo" to { u, _ -> shape(HotelInfoBean::class.java, hotels.objs().find { it.i("uid") == u.i("uid") } ?: no("您还不是会员")) },
    // MessageModel
    "getMessageList" to { u, j ->
        page(messages.objs().filter { it.i("uid") == u.i("uid") }.sortedByDescending { it.i("message_id") }
            .map { shape(MessageBean::class.java, it) }, j)
    },
    "deleteMessage" to { u, j ->
        if (messages.removeWhere { it.i("message_id") == j.i("id") && it.i("uid") == u.i("uid") } == 0) no("消息不存在")
        "删除成功"
    },
    // MakeGroupModel
    "setGroup" to { u, j ->
        val m = myManage(u.i("uid"), j.i("manage_id"))
        val l = lockById(m.i("lock_id")) ?: no("门锁不存在")
        admin(u.i("uid"), l)
        group(u, l, j.i("room_category_id"))
        "设置成功"
    },
    // UpdateDeviceInfoModel: fields sent empty stay as they are
    "setLockDta" to { u, j ->
        val l = lock(j.s("mac_id"))
        admin(u.i("uid"), l)
        listOf("note", "img", "notice", "cover", "room_desc").forEach { if (j.s(it).isNotEmpty()) l.put(it to j.s(it)) }
        if (j.i("room_category_id") != 0) group(u, l, j.i("room_category_id"))
        "修改成功"
    },
    // UploadFileModel
    "uploadFile" to { u, j ->
        val bytes = runCatching { Base64.getDecoder().decode(j.s("file")) }.getOrNull() ?: no("文件数据有误")
        if (bytes.isEmpty()) no("文件不能为空")
        val id = nextId(files, "file_id")
        val url = "${base()}upload/$id.${j.s("name").substringAfterLast('.', "jpg")}"
        files.add(obj("file_id" to id, "uid" to u.i("uid"), "type" to j.s("type"), "name" to j.s("name"), "file" to j.s("file"),
            "url" to url, "create_time" to nowStr()))
        if (j.s("type") == "auth") u.put("is_auth" to 1)
        url
    },
)
