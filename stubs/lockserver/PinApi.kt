// Stand-in for the lock-cloud server, for running and testing the app on this machine: the pin calls.
package lockserver

/*
 * PINs are in the table "passwords" (with the seed's, which getPassList2 also lists): {password_id, lock_id,
 * manage_id (the adder's manage record), uid, password, start_time, end_time (epoch seconds, 0 = no limit), note,
 * status (0 = sent to the lock, not yet confirmed; 1 = valid), is_custom (1 typed by the user; 0 made by the server:
 * type 1 time-limited, 2 permanent, 3 single use), is_now (1 = the lock itself confirmed it), via, is_coercion,
 * create_time, update_time}. Server-made PINs are valid at once and come in no frames here. What a gateway, Wi-Fi or
 * LoRa is to do with a PIN goes into "gateway_tasks" (action addPassword / deletePassword, with password_id).
 * The user's general passes (PassBean) are in "manager_passes": {manager_id, uid, type (1 password, 3 card),
 * password, card_num, note, create_time}; addPass adds one (UpdatePasswordNoteActivity).
 *
 * New frame ops and keys, in the form of the table in LockServer.kt:
 *
 *   key  value
 *   01   op, 1 byte: 41 add a password, 42 delete a password
 *   41   password id on the server, 4 bytes
 *   42   the password, its digits as they are (135790 -> 135790)
 *
 *   command                                      keys, in order
 *   addPwd                                       01=41 04 07 41 42 0b 0c
 *   deletePassword                               01=42 04 41 42
 *
 * What the app reads back from the lock (AddPinAdmianActivity, LimitPswdActivity, PinManageActivity: notifications
 * on, then MyApp.writeIntoDevice): after an add, 4c000b020a0103020067a9 (key 02 = 00), and the app posts
 * notifyPassword "add"; any other answer makes it ask deletePassword, then notifyPassword "remove". After a delete,
 * the same frame, or 4c000b020a010302062ea8 (key 02 = 06: the lock holds no such password); either makes the app
 * post notifyPassword "remove".
 */

import com.google.gson.JsonObject
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.bean.PassWordBean
import java.text.ParsePosition
import java.text.SimpleDateFormat

private val LockServer.managerPasses get() = table("manager_passes")

/** The lock mac_id and the user's manage record on it. */
private fun LockServer.pinPlace(u: JsonObject, j: JsonObject): Pair<JsonObject, JsonObject> {
    val l = lock(j.s("mac_id"))
    return l to (manageOf(u.i("uid"), l) ?: no("无权操作该门锁"))
}

/** A new password under manage record [m] on lock [l]. */
private fun LockServer.pinNew(l: JsonObject, m: JsonObject, vararg more: Pair<String, Any?>) = obj(
    "password_id" to nextId(passwords, "password_id"), "lock_id" to l.i("lock_id"), "manage_id" to m.i("manage_id"),
    "uid" to m.i("uid"), "is_coercion" to 0, "is_now" to 0, "create_time" to nowStr(), "update_time" to nowStr()
).put(*more).also { passwords.add(it) }

/** The user's six-digit password on the lock mac_id, with [status] 0 until the lock confirms it. */
private fun LockServer.pinCustom(u: JsonObject, j: JsonObject, status: Int, via: String): JsonObject {
    val (l, m) = pinPlace(u, j)
    val pwd = j.s("password")
    if (!pwd.matches(Regex("\\d{6}"))) no("请输入6位数字密码")
    if (j.i("end_time") != 0 && j.i("end_time") < j.i("start_time")) no("结束时间必须大于开始时间")
    val same = passwords.objs().filter { it.i("lock_id") == l.i("lock_id") && it.s("password") == pwd }
    if (same.any { it.i("status") == 1 }) no("该密码已存在")
    same.forEach { passwords.remove(it) } // an earlier try that the lock never confirmed
    return pinNew(l, m, "password" to pwd, "start_time" to j.i("start_time"), "end_time" to j.i("end_time"),
        "note" to j.s("note"), "status" to status, "is_custom" to 1, "type" to 4, "via" to via)
}

/** The password password_id on the lock mac_id, if it is the user's or the user is an admin of the lock. */
private fun LockServer.pinOf(u: JsonObject, j: JsonObject): JsonObject {
    val l = lock(j.s("mac_id"))
    val p = passwords.objs().find { it.i("lock_id") == l.i("lock_id") && it.i("password_id") == j.i("password_id") } ?: no("密码不存在")
    if (p.i("uid") != u.i("uid")) admin(u.i("uid"), l)
    return p
}

private fun pinFrames(p: JsonObject) = frames(0x41, "07" to hex(p.i("uid"), 4), "41" to hex(p.i("password_id"), 4),
    "42" to p.s("password"), "0b" to hex(p.i("start_time"), 4), "0c" to hex(p.i("end_time"), 4))

private fun LockServer.pinTask(u: JsonObject, p: JsonObject, way: String, action: String) = table("gateway_tasks").let { all ->
    all.add(obj("task_id" to nextId(all, "task_id"), "uid" to u.i("uid"), "lock_id" to p.i("lock_id"), "way" to way,
        "action" to action, "password_id" to p.i("password_id"), "create_time" to nowStr()))
}

/** Deletes the password at once; [way] is to take it off the lock. */
private fun LockServer.pinDrop(u: JsonObject, j: JsonObject, way: String): String {
    val p = pinOf(u, j)
    passwords.remove(p)
    pinTask(u, p, way, "deletePassword")
    return "删除成功"
}

private fun pinWay(j: JsonObject) = if (j.i("is_lora") == 1) "lora" else "wifi"

/** "yyyy-MM-dd HH:mm:ss", or epoch seconds, as epoch seconds. */
private fun pinSecs(s: String): Int = s.toIntOrNull()
    ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s, ParsePosition(0))?.let { (it.time / 1000).toInt() } ?: no("时间格式错误")

internal fun LockServer.pinApi(): Map<String, Handler> = mapOf<String, Handler>(
    // AddPinModel
    "addPwd" to { u, j ->
        val p = pinCustom(u, j, 0, if (j.i("isGateWay") == 1) "gateway" else "ble")
        obj("sendLockData" to pinFrames(p), "card_id" to p.i("password_id"), "is_update" to 0)
    },
    "addPwdInGateway" to { u, j -> pinTask(u, pinCustom(u, j, 1, "gateway"), "gateway", "addPassword"); "添加成功" },
    "addPwdInAccessControl" to { u, j -> pinTask(u, pinCustom(u, j, 1, pinWay(j)), pinWay(j), "addPassword"); "添加成功" },
    // GetPwdListModel: all valid passwords of the lock for its admin, else the user's own; newest first
    "getPwdList" to { u, j ->
        val (l, m) = pinPlace(u, j)
        page(passwords.objs().filter {
            it.i("lock_id") == l.i("lock_id") && it.i("status") == 1 && (m.i("is_admin") >= 1 || it.i("uid") == m.i("uid"))
        }.reversed().map { shape(PassWordBean::class.java, it) }, j)
    },
    "deletePassword" to { u, j -> pinOf(u, j).let { frames(0x42, "41" to hex(it.i("password_id"), 4), "42" to it.s("password")) } },
    "deletePasswordInAccessControl" to { u, j -> pinDrop(u, j, pinWay(j)) },
    "deletePasswordInGateway" to { u, j -> pinDrop(u, j, "gateway") },
    "deleteLimitPasswordInGateway" to { u, j -> pinDrop(u, j, if (j.i("isGateWay") == 1) "gateway" else "lora") },
    // PasswordCallbackModel
    "notifyPassword" to { u, j ->
        val p = pinOf(u, j)
        when (j.s("action")) {
            "add" -> { p.put("status" to 1, "is_now" to j.i("is_now"), "update_time" to nowStr()); "添加成功" }
            "remove" -> { passwords.remove(p); "删除成功" }
            else -> no("未知操作")
        }
    },
    // LimitPswdModel: an eight-digit password made by the server, for an admin of the lock
    "getLimitePswd" to { u, j ->
        val l = lockById(j.i("lock_id")) ?: no("门锁不存在")
        val m = admin(u.i("uid"), l)
        val (start, end) = when (j.i("type")) {
            1 -> pinSecs(j.s("start_time")) to pinSecs(j.s("end_time"))
            2 -> 0 to 0
            3 -> now().toInt() to 0
            else -> no("密码类型错误")
        }
        if (j.i("type") == 1 && end <= start) no("结束时间必须大于开始时间")
        var pwd: String
        do pwd = "%08d".format(random.nextInt(100000000)) while (passwords.objs().any { it.i("lock_id") == l.i("lock_id") && it.s("password") == pwd })
        pinNew(l, m, "password" to pwd, "start_time" to start, "end_time" to end, "note" to j.s("note"), "status" to 1,
            "is_custom" to 0, "type" to j.i("type"), "via" to "server")
        pwd
    },
    // ManagerModel
    "getPassList" to { u, _ -> managerPasses.objs().filter { it.i("uid") == u.i("uid") }.map { shape(PassBean::class.java, it) } },
    "deletePass" to { u, j ->
        managerPasses.remove(managerPasses.objs().find { it.i("manager_id") == j.i("id") && it.i("uid") == u.i("uid") } ?: no("记录不存在"))
        "删除成功"
    },
    "addPass" to { u, j ->
        val type = j.i("type")
        val value = if (type == 1) j.s("password") else j.s("card_num").uppercase()
        if (value.isEmpty()) no(if (type == 1) "密码不能为空" else "卡号不能为空")
        if (managerPasses.objs().any { it.i("uid") == u.i("uid") && it.i("type") == type &&
                (if (type == 1) it.s("password") else it.s("card_num")) == value }) no("已添加")
        managerPasses.add(obj("manager_id" to nextId(managerPasses, "manager_id"), "uid" to u.i("uid"), "type" to type,
            "password" to (if (type == 1) value else ""), "card_num" to (if (type == 1) "" else value), "note" to j.s("note"),
            "create_time" to nowStr()))
        "添加成功"
    },
)
