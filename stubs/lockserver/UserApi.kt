// Stand-in for the lock-cloud server, for running and testing the app on this machine: the user calls.
package lockserver

/*
 * The users of a lock are its manage records: is_admin 1 the owner, 2 an admin the owner added, 0 a
 * user; type 0 (admins only) and 1 no limit, 2 from start_time to end_time (epoch seconds), 3 one
 * opening, 4 weekly (week_days "1,3,0", 0 = Sunday, from day_start_time to day_end_time, "9:00").
 * Opening by face (is_face 1) is paid: asking for it leaves it off and puts an unpaid order in the
 * table "orders" {order_id, uid, manage_id, item, money (fen), prepay_id, status 0, create_time};
 * paying it is to set status 1 and the record's is_face 1. A face opening is recorded in "histories"
 * {history_id, lock_id, manage_id, uid, open_type "face", status 0 (until the app reports it), create_time}.
 *
 * New frame op, in the form of the table in LockServer.kt:
 *
 *   key  value
 *   01   op, 1 byte: 07 open the lock for a user (the lock answers 4c000b020a0103020067a9); the
 *        face screen writes it with MyApp.dealInfo, takes the last written packet as the opening and
 *        reports it with openNotify(history_id, 1, battery)
 *
 *   command                                      keys, in order
 *   getOpenLockAndFace                           01=07 04 07 0b 0c (the user's window; 0 = no limit)
 */

import com.google.gson.JsonObject
import com.rennovo.xyyd.bean.ContactBean
import com.rennovo.xyyd.bean.PayBean
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.utils.Util
import java.util.Calendar

private const val FACE_PRICE = 100

private val LockServer.orders get() = table("orders")
private val LockServer.histories get() = table("histories")

private fun LockServer.lockOf(j: JsonObject) = lockById(j.i("lock_id")) ?: no("门锁不存在")

private fun LockServer.userOf(l: JsonObject, j: JsonObject) =
    manages.objs().find { it.i("manage_id") == j.i("manage_id") && it.i("lock_id") == l.i("lock_id") } ?: no("授权记录不存在")

private fun LockServer.userBean(m: JsonObject): JsonObject {
    val u = userById(m.i("uid")) ?: JsonObject()
    return shape(UserBean::class.java, m.deepCopy().put("nickname" to u.s("nickname"), "avatar" to u.s("avatar"), "mobile" to u.s("mobile")))
}

/** Sets a grant's kind, window and powers on m from j. */
private fun grant(m: JsonObject, j: JsonObject): JsonObject {
    val type = j.i("type")
    if (type !in (if (m.i("is_admin") >= 1) 0 else 1)..4) no("授权类型错误")
    val timed = type == 2
    val weekly = type == 4
    if (timed && j.i("end_time") <= j.i("start_time")) no("结束时间必须大于开始时间")
    m.put("type" to type, "manageStatus" to when (type) { 2 -> 2; 3 -> 5; else -> 1 },
        "start_time" to (if (timed) j.i("start_time") else 0).toString(), "end_time" to (if (timed) j.i("end_time") else 0).toString(),
        "week_days" to if (weekly) j.s("week_days") else "", "day_start_time" to if (weekly) j.s("day_start_time") else "",
        "day_end_time" to if (weekly) j.s("day_end_time") else "", "note" to j.s("note"), "big_lock_ids" to j.s("big_lock_ids"),
        "floor" to j.s("floor"), "update_time" to nowStr())
    listOf("card_power", "fingerprint_power", "power_password", "mobile_password_power").forEach { m.put(it to j.i(it)) }
    return m
}

/** A new grant on lock l for the account with j's mobile, made when the number is unknown. */
private fun LockServer.addManage(l: JsonObject, j: JsonObject, isAdmin: Int): JsonObject {
    val mobile = j.s("mobile")
    if (!mobile.matches(Regex("\\d{5,15}"))) no("手机号格式错误")
    val known = users.objs().find { it.s("mobile") == mobile }
    if (known != null && manageOf(known.i("uid"), l) != null) no("该用户已有此门锁的授权")
    val m = grant(obj("manage_id" to nextId(manages, "manage_id"), "lock_id" to l.i("lock_id"), "is_admin" to isAdmin,
        "is_face" to 0, "create_time" to nowStr()), j)
    val u = known ?: obj("uid" to nextId(users, "uid"), "mobile" to mobile, "des_key" to "%08x".format(random.nextInt()),
        "nickname" to "", "avatar" to "", "status" to 1, "create_time" to nowStr(), "token" to "").also { users.add(it) }
    return m.put("uid" to u.i("uid")).also { manages.add(it) }
}

/** Face opening is paid: asked for where m lacks it, it stays off and the answer is an order to pay. */
private fun LockServer.pay(u: JsonObject, m: JsonObject, j: JsonObject): JsonObject {
    if (j.i("is_face") != 1 || m.i("is_face") == 1) {
        m.put("is_face" to if (j.i("is_face") == 1) 1 else 0)
        return shape(WXPayBean::class.java, obj("needPay" to 0, "payData" to shape(PayBean::class.java, JsonObject())))
    }
    val o = orders.objs().find { it.i("manage_id") == m.i("manage_id") && it.i("status") == 0 } ?: obj(
        "order_id" to nextId(orders, "order_id"), "uid" to u.i("uid"), "manage_id" to m.i("manage_id"), "item" to "is_face",
        "money" to FACE_PRICE, "prepay_id" to "wx%016x".format(random.nextLong()), "status" to 0, "create_time" to nowStr()
    ).also { orders.add(it) }
    val p = obj("appId" to "wx00000000lockstub", "package_name" to "prepay_id=" + o.s("prepay_id"),
        "nonceStr" to "%08x".format(random.nextInt()), "timeStamp" to now().toString(), "signType" to "MD5")
    p.put("paySign" to Util.encodeMd5(listOf("appId", "nonceStr", "package_name", "signType", "timeStamp").joinToString("&") { "$it=${p.s(it)}" }))
    return shape(WXPayBean::class.java, obj("needPay" to 1, "payMoney" to o.i("money"), "payData" to shape(PayBean::class.java, p)))
}

/** Whether m's grant lets its user open now. */
internal fun opens(m: JsonObject): Boolean {
    val c = Calendar.getInstance()
    fun hour(k: String) = m.s(k).substringBefore(":").toIntOrNull() ?: 0
    return when (m.i("type")) {
        2 -> now() in m.i("start_time")..m.i("end_time")
        4 -> (c.get(Calendar.DAY_OF_WEEK) - 1).toString() in m.s("week_days").split(",") &&
            c.get(Calendar.HOUR_OF_DAY) in hour("day_start_time") until hour("day_end_time")
        else -> m.i("manageStatus") in listOf(1, 5)
    }
}

internal fun LockServer.userApi(): Map<String, Handler> = mapOf<String, Handler>(
    // AddUserModel
    "addUser" to { u, j ->
        val l = lockOf(j)
        admin(u.i("uid"), l)
        if (j.i("is_face") == 1) no("开通人脸开锁需支付，请在授权页面添加")
        addManage(l, j.deepCopy().put("type" to if (j.i("end_time") > 0) 2 else 1), 0)
        "添加成功"
    },
    // NewAddUserModel
    "newAddUser" to { u, j ->
        val l = lockOf(j)
        admin(u.i("uid"), l)
        pay(u, addManage(l, j, 0), j)
    },
    // NewAddUserModel, UpdateUserModel
    "addSecondaryAdmin" to { u, j ->
        val l = lockOf(j)
        if (admin(u.i("uid"), l).i("is_admin") != 1) no("只有门锁管理员可以添加管理员")
        val m = users.objs().find { it.s("mobile") == j.s("mobile") }?.let { manageOf(it.i("uid"), l) }
        when {
            m == null -> addManage(l, j.deepCopy().put("type" to 0), 2)
            m.i("is_admin") >= 1 -> no("该用户已是管理员")
            else -> m.put("is_admin" to 2, "type" to 0, "manageStatus" to 1, "start_time" to "0", "end_time" to "0",
                "note" to j.s("note"), "update_time" to nowStr())
        }
        "添加成功"
    },
    // SearchUserModel
    "searchUserData" to { u, j ->
        val l = lockOf(j)
        admin(u.i("uid"), l)
        page(manages.objs().filter { it.i("lock_id") == l.i("lock_id") && (it.i("is_admin") >= 1) == (j.i("is_admin") == 1) }
            .map { userBean(it) }, j)
    },
    "deleteManager" to { u, j ->
        val l = lockOf(j)
        val me = admin(u.i("uid"), l)
        val m = userOf(l, j)
        if (m.i("is_admin") == 1) no("不能删除门锁管理员")
        if (m.i("is_admin") == 2 && me.i("is_admin") != 1) no("只有门锁管理员可以删除管理员")
        manages.remove(m)
        listOf(cards, passwords).forEach { a -> a.removeWhere { it.i("manage_id") == m.i("manage_id") } }
        "删除成功"
    },
    // ContactModel: the accounts holding grants on the caller's administered locks, to pick from when adding a user
    "getUserList" to { u, j ->
        val mine = manages.objs().filter { it.i("uid") == u.i("uid") && it.i("is_admin") >= 1 }.map { it.i("lock_id") }
        page(manages.objs().filter { it.i("lock_id") in mine && it.i("uid") != u.i("uid") }.map { it.i("uid") }.distinct().sorted()
            .mapNotNull { userById(it) }.map { shape(ContactBean::class.java, it) }, j)
    },
    // UpdateUserModel
    "getUserInfo" to { u, j ->
        val m = manages.objs().find { it.i("manage_id") == j.i("manage_id") } ?: no("授权记录不存在")
        if (m.i("uid") != u.i("uid")) admin(u.i("uid"), lockById(m.i("lock_id")) ?: no("门锁不存在"))
        userBean(m)
    },
    "updateUserInfo" to { u, j ->
        val l = lockOf(j)
        admin(u.i("uid"), l)
        val m = userOf(l, j)
        if (j.i("type") != 0 && m.i("is_admin") == 1) no("不能取消门锁管理员")
        pay(u, grant(m, j).apply { if (j.i("type") != 0) put("is_admin" to 0) }, j)
    },
    // UserFaceOpenModel
    "getOpenLockAndFace" to { u, j ->
        val l = lock(j.s("mac_id"))
        val m = myManage(u.i("uid"), j.i("manage_id"))
        if (m.i("lock_id") != l.i("lock_id")) no("授权记录与门锁不符")
        if (j.s("img").isEmpty()) no("未检测到人脸")
        if (!opens(m)) no("不在授权时间内")
        if (m.i("manageStatus") == 5) m.put("manageStatus" to 3)
        val h = obj("history_id" to nextId(histories, "history_id"), "lock_id" to l.i("lock_id"), "manage_id" to m.i("manage_id"),
            "uid" to u.i("uid"), "open_type" to "face", "status" to 0, "create_time" to nowStr()).also { histories.add(it) }
        obj("sendLockData" to frames(7, "07" to hex(u.i("uid"), 4), "0b" to hex(m.i("start_time"), 4), "0c" to hex(m.i("end_time"), 4)),
            "history_id" to h.i("history_id"))
    },
)
