// Stand-in for the lock-cloud server, for running and testing the app on this machine: the lock calls.
package lockserver

/*
 * Opening, the open log, syncing a lock with what the server holds, its clock and its factory reset.
 * New frame ops and keys, in the form of the table in LockServer.kt:
 *
 *   key  value
 *   01   op, 1 byte: 50 forget the users, PINs and cards a sync brought, 51 set a user, 52 set the admin
 *        PIN, 53 report the open log, 54 factory reset
 *   50   one command of a sync: the command's attributes as in a frame (len key value ...); the app
 *        writes each 50 in a frame of its own (BLE_SYNC_MANAGER)
 *   51   user may open, 1 byte: 1 if manageStatus is 1 or 5, else 0
 *   52   user role, 1 byte: is_admin (0 user, 1 owner, 2 admin)
 *   53   the user's manage_id, 4 bytes
 *   54   first open-log record to report, 4 bytes (the lock's records count from 0)
 *
 *   command                                      keys, in order
 *   openLock (as getOpenLockAndFace)             01=07 04 07 0b 0c
 *   getOpenLog, syncOpenLog (next part)          01=53 04 54
 *   syncManager, sendLockData one 50 each:       01=50 04; each user 01=51 04 07 53 0b 0c 51 52;
 *                                                each PIN as addPwd 01=41 04 07 41 42 0b 0c;
 *                                                each card as addOneCard 01=03 04 07 08 0d 10 0b 0c
 *   updateAdmin                                  01=52 04 07 42 (the owner's first PIN)
 *   resetLock                                    01=54 04 09
 *   syncTime, one attribute alone (MyApp.resetTime writes the same with message id 0d):
 *     0a   the time, 16 bytes: epoch seconds, 4 bytes little-endian, then 12 bytes 00
 *   getLockTime, one attribute alone:
 *     2a   00: report the clock; the lock answers with 2a = its clock, epoch seconds, 4 bytes
 *          little-endian (LockTimeActivity); getTimeLora answers with such a frame, the clock being
 *          the server's
 *
 * To 53 the lock answers a frame with 1a = up to 16 records of 9 bytes: the time (epoch seconds, 4
 * bytes), the user id (4 bytes, 0 for none), the way (1 byte: 1 app, 2 PIN, 3 card, 4 fingerprint,
 * 5 face, 6 palm, 7 key); the app posts 1a to syncOpenLog, which asks for the next part while a part
 * is full. To 07 the lock answers 4c000b020a0103020067a9 when it opened, 4c000e020a02030201030b8531e7
 * when not; to the others 4c000b020a0103020067a9. Byte 8 of its advertisement (isHasAdmi) is 0 while
 * no admin is bound.
 *
 * Openings are in "histories" (as in UserApi.kt): {history_id, lock_id, manage_id, uid, open_type
 * (ble, face, or the way from the lock's log), status 1 = opened, else 0, battery, create_time}; app
 * openings get status from openNotify, the lock's log skips way 1 (the server has those). On a lock:
 * is_update 1 = a sync is due, sync_state / sync_sent = what the last notified / the last handed-out
 * sync held, admin_pin = the admin PIN last handed out, log_index = open-log records read. What a
 * gateway, Wi-Fi or LoRa channel is to do goes into "gateway_tasks", as in GatewayApi.kt.
 */

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.rennovo.xyyd.bean.Item
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.ParentStatus
import com.rennovo.xyyd.utils.ProtocalUtils
import java.text.SimpleDateFormat
import java.util.Date

private val LockServer.histories get() = table("histories")

private val ways = listOf("", "ble", "password", "card", "fingerprint", "face", "palm", "key")

private fun LockServer.lockAt(j: JsonObject) = lockById(j.i("lock_id")) ?: no("门锁不存在")

private fun LockServer.held(u: JsonObject, l: JsonObject) = manageOf(u.i("uid"), l) ?: no("无权操作该门锁")

/** Records an action for the gateway, Wi-Fi or LoRa channel to carry out on lock l. */
private fun LockServer.task(u: JsonObject, l: JsonObject, way: String, action: String, vararg more: Pair<String, Any?>): String {
    val all = table("gateway_tasks")
    all.add(obj("task_id" to nextId(all, "task_id"), "uid" to u.i("uid"), "lock_id" to l.i("lock_id"), "way" to way,
        "action" to action, "create_time" to nowStr()).put(*more))
    return "指令已发送"
}

/** The lock mac_id, if the user is one of its admins and it takes LoRa. */
private fun LockServer.loraLock(u: JsonObject, j: JsonObject): JsonObject {
    val l = lock(j.s("mac_id"))
    admin(u.i("uid"), l)
    if (!hasLora(l)) no("该门锁未接入LoRa")
    return l
}

private fun littleEndian(n: Long) = hex(n, 4).chunked(2).reversed().joinToString("")

private fun logFrames(l: JsonObject) = frames(0x53, "54" to hex(l.i("log_index"), 4))

/** A command's attributes in frame form, the value of a 50. */
private fun body(f: JsonArray) = f.objs().joinToString("") { hex(it.i("l"), 1) + it.s("k") + it.s("v") }

/** The commands that bring lock l to what the server holds: forget, then its users, PINs and cards. */
private fun LockServer.syncCommands(l: JsonObject): List<JsonArray> {
    val id = l.i("lock_id")
    return listOf(frames(0x50)) +
        manages.objs().filter { it.i("lock_id") == id }.map {
            frames(0x51, "07" to hex(it.i("uid"), 4), "53" to hex(it.i("manage_id"), 4), "0b" to hex(it.i("start_time"), 4),
                "0c" to hex(it.i("end_time"), 4), "51" to hex(if (it.i("manageStatus") in listOf(1, 5)) 1 else 0, 1),
                "52" to hex(it.i("is_admin"), 1))
        } +
        passwords.objs().filter { it.i("lock_id") == id && it.i("status") == 1 }.map {
            frames(0x41, "07" to hex(it.i("uid"), 4), "41" to hex(it.i("password_id"), 4), "42" to it.s("password"),
                "0b" to hex(it.i("start_time"), 4), "0c" to hex(it.i("end_time"), 4))
        } +
        cards.objs().filter { it.i("lock_id") == id && it.i("status") == 1 }.map { cardFrames(it) }
}

/** What a sync of lock l holds, its commands without their time. */
private fun syncState(l: JsonObject, c: List<JsonArray>) =
    l.s("mac_id") + c.joinToString("") { f -> f.objs().filter { it.s("k") != "04" }.joinToString("") { it.s("k") + it.s("v") } }

internal fun LockServer.lockApi(): Map<String, Handler> = mapOf<String, Handler>(
    // GetOpenParamerModel
    "openLock" to { u, j ->
        val (l, m) = cardPlace(u, j)
        if (j.i("isHasAdmi") == 0) no("门锁已恢复出厂设置，请重新添加")
        if (!opens(m)) no("不在授权时间内")
        if (m.i("manageStatus") == 5) m.put("manageStatus" to 3)
        if (j.s("version").isNotEmpty()) l.put("version" to j.s("version"))
        val h = obj("history_id" to nextId(histories, "history_id"), "lock_id" to l.i("lock_id"), "manage_id" to m.i("manage_id"),
            "uid" to u.i("uid"), "open_type" to "ble", "status" to 0, "create_time" to nowStr()).also { histories.add(it) }
        obj("sendLockData" to frames(7, "07" to hex(u.i("uid"), 4), "0b" to hex(m.i("start_time"), 4), "0c" to hex(m.i("end_time"), 4)),
            "history_id" to h.i("history_id"))
    },
    "openLockFloor" to { u, j ->
        val (l, m) = cardPlace(u, j)
        if (!opens(m)) no("不在授权时间内")
        val floor = j.s("floor").toIntOrNull() ?: 0
        if (floor < 1 || (l.i("floor_num") > 0 && floor > l.i("floor_num"))) no("楼层错误")
        task(u, l, "wifi", "openFloor", "floor" to floor)
    },
    "openNotify" to { u, j ->
        val l = lock(j.s("mac_id"))
        val h = histories.objs().find { it.i("history_id") == j.i("history_id") && it.i("lock_id") == l.i("lock_id") && it.i("uid") == u.i("uid") }
            ?: no("开锁记录不存在")
        h.put("status" to j.i("status"), "battery" to j.s("battery"))
        if (j.s("battery").toDoubleOrNull() != null) l.put("quantity" to j.s("battery"))
        j.i("status")
    },
    // MangerModel2: the status and mobile of the lock's owner
    "getUserInfoByLockId" to { u, j ->
        val l = lockAt(j)
        held(u, l)
        val p = adminOf(l)?.let { userById(it.i("uid")) } ?: no("该门锁暂无管理员")
        shape(ParentStatus::class.java, obj("status" to p.i("status"), "parentMobile" to p.s("mobile")))
    },
    // LockSettingModel
    "updateLock" to { u, j -> lockAt(j).also { held(u, it) }.put("is_update" to j.i("is_update")); "设置成功" },
    "resetLock" to { u, j ->
        val l = lock(j.s("mac_id"))
        admin(u.i("uid"), l)
        frames(0x54, "09" to l.s("admin_key"))
    },
    "resetCallback" to { u, j ->
        val l = lock(j.s("mac_id"))
        admin(u.i("uid"), l)
        locks.remove(l)
        listOf(manages, cards, passwords, histories, table("fingerprints"), table("faces"), table("palms"))
            .forEach { a -> a.removeWhere { it.i("lock_id") == l.i("lock_id") } }
        "重置成功"
    },
    "syncTime" to { u, j -> admin(u.i("uid"), lock(j.s("mac_id"))); kv("0a", littleEndian(now()) + "00".repeat(12)) },
    "getLockTime" to { _, _ -> kv("2a", "00") },
    "getTimeLora" to { u, j ->
        task(u, loraLock(u, j), "lora", "readTime")
        ProtocalUtils.objectParse16array("0A", arrayListOf(Item("2a", littleEndian(now()), 6))).joinToString("")
    },
    "syncTimeLora" to { u, j -> task(u, loraLock(u, j), "lora", "syncTime") },
    // OpenLockListModel: an admin sees every opening, a user his own
    "getOpenLockList" to { u, j ->
        val l = lockAt(j)
        val m = held(u, l)
        page(histories.objs().filter { it.i("lock_id") == l.i("lock_id") && it.i("status") == 1 && (m.i("is_admin") >= 1 || it.i("uid") == u.i("uid")) }
            .sortedWith(compareBy<JsonObject>({ it.s("create_time") }, { it.i("history_id") })).reversed()
            .map { shape(OpenLockHistory::class.java, it) }, j)
    },
    "getOpenLog" to { u, j -> logFrames(lock(j.s("mac_id")).also { held(u, it) }) },
    "syncOpenLog" to { u, j ->
        val l = lock(j.s("mac_id"))
        held(u, l)
        val records = j.s("str").chunked(18).filter { it.length == 18 }
        records.filter { it.takeLast(2) != "01" }.forEach { r ->
            val who = r.substring(8, 16).toLong(16).toInt()
            histories.add(obj("history_id" to nextId(histories, "history_id"), "lock_id" to l.i("lock_id"),
                "manage_id" to (manageOf(who, l)?.i("manage_id") ?: 0), "uid" to who,
                "open_type" to ways.getOrElse(r.takeLast(2).toInt(16)) { "lock" }, "status" to 1,
                "create_time" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(r.take(8).toLong(16) * 1000))))
        }
        l.put("log_index" to l.i("log_index") + records.size)
        if (records.size == 16) logFrames(l) else JsonArray()
    },
    // RecordModel
    "setCoercionStatus" to { u, j ->
        val (a, k) = listOf(table("fingerprints") to "fingerprint_id", passwords to "password_id", table("palms") to "palm_id", cards to "card_id")
            .find { j.i(it.second) != 0 } ?: no("记录不存在")
        val r = a.objs().find { it.i(k) == j.i(k) } ?: no("记录不存在")
        val m = lockById(r.i("lock_id"))?.let { manageOf(u.i("uid"), it) }
        if (m == null || (r.i("uid") != u.i("uid") && m.i("is_admin") < 1)) no("无权操作该记录")
        if (j.i("is_coercion") !in 0..1) no("设置值错误")
        r.put("is_coercion" to j.i("is_coercion"))
        "设置成功"
    },
    "deleteHistory" to { u, j ->
        val h = histories.objs().find { it.i("history_id") == j.i("id") } ?: no("开锁记录不存在")
        admin(u.i("uid"), lockById(h.i("lock_id")) ?: no("门锁不存在"))
        histories.remove(h)
        "删除成功"
    },
    // SyncModel: a sync is due when the lock is marked or what the server holds changed since the last one
    "syncManager" to { u, j ->
        val l = lockAt(j).also { held(u, it) }
        val c = syncCommands(l)
        val s = syncState(l, c)
        val due = l.i("is_update") == 1 || s != l.s("sync_state")
        l.put("sync_sent" to s)
        obj("sendLockData" to if (due) c.map { kv("50", body(it)) } else emptyList(), "card_id" to 0, "is_update" to if (due) 1 else 0)
    },
    "syncNotify" to { u, j ->
        lockAt(j).also { held(u, it) }.apply { put("sync_state" to s("sync_sent"), "is_update" to 0) }
        "同步成功"
    },
    "syncPwdAndCard" to { u, j ->
        task(u, lockAt(j).also { held(u, it) }, if (j.i("isWifi") == 1) "wifi" else "gateway", "sync", "type" to j.i("type"), "pwd" to j.i("pwd"))
    },
    "updateAdmin" to { u, j ->
        val l = lockAt(j).also { held(u, it) }
        val a = adminOf(l)
        val pin = passwords.objs().filter { a != null && it.i("manage_id") == a.i("manage_id") && it.i("status") == 1 }
            .minByOrNull { it.i("password_id") }?.s("password").orEmpty()
        val due = pin.isNotEmpty() && pin != l.s("admin_pin")
        if (due) l.put("admin_pin" to pin)
        obj("sendLockData" to if (due) frames(0x52, "07" to hex(a!!.i("uid"), 4), "42" to pin) else JsonArray(),
            "card_id" to 0, "is_update" to if (due) 1 else 0)
    },
)
