// Stand-in for the lock-cloud server, for running and testing the app on this machine: the gateway calls.
package lockserver

/*
 * Gateways (table "gateways") belong to one user each: is_lora 1 for a LoRa gateway, 0 for another
 * one; a lock is bound to a gateway by its gateway_id. What a gateway or a LoRa channel is asked to do
 * for a lock (open it, report its battery, upload its log, read or set its clock) goes into the
 * table "gateway_tasks"; the app checks the result over TCP, so no BLE frames come back here.
 */

import com.google.gson.JsonObject
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.LadderBean

/** The user's gateway gateway_id, of either kind when lora is null. */
private fun LockServer.gwOf(u: JsonObject, id: Int, lora: Int? = null) = table("gateways").objs()
    .find { it.i("gateway_id") == id && it.i("uid") == u.i("uid") && (lora == null || it.i("is_lora") == lora) } ?: no("网关不存在")

private fun LockServer.gwBean(g: JsonObject) =
    shape(GateBean::class.java, g.deepCopy().put("lock_count" to locks.objs().count { it.i("gateway_id") == g.i("gateway_id") }))

/** Renames the user's gateway gateway_id, or adds one of this kind under its MAC; answers its gateway_id. */
private fun LockServer.gwSave(u: JsonObject, j: JsonObject, lora: Int): String {
    val all = table("gateways")
    val g = all.objs().find { it.i("gateway_id") == j.i("gateway_id") && it.i("uid") == u.i("uid") } ?: run {
        val mac = j.s("mac_id").uppercase().ifEmpty { no("MAC地址不能为空") }
        all.objs().find { it.s("mac_id").equals(mac, true) }?.also { if (it.i("uid") != u.i("uid")) no("该网关已被其他账号绑定") }
            ?: obj("gateway_id" to nextId(all, "gateway_id"), "uid" to u.i("uid"), "mac_id" to mac, "is_lora" to lora,
                "isOnline" to 0, "create_time" to nowStr()).also { all.add(it) }
    }
    listOf("bluetooth", "note", "cover").forEach { if (j.s(it).isNotEmpty()) g.put(it to j.s(it)) }
    return g.s("gateway_id")
}

private fun LockServer.gwDrop(g: JsonObject): String {
    table("gateways").remove(g)
    locks.objs().filter { it.i("gateway_id") == g.i("gateway_id") }.forEach { it.put("gateway_id" to 0) }
    return "删除成功"
}

/** Records an action for the gateway, Wi-Fi or LoRa channel to carry out on the lock mac_id, which the user must hold. */
private fun LockServer.gwTask(u: JsonObject, j: JsonObject, way: String, action: String): String {
    val l = lock(j.s("mac_id"))
    manageOf(u.i("uid"), l) ?: no("无权操作该门锁")
    val all = table("gateway_tasks")
    all.add(obj("task_id" to nextId(all, "task_id"), "uid" to u.i("uid"), "lock_id" to l.i("lock_id"), "way" to way,
        "action" to action, "create_time" to nowStr()))
    return "指令已发送"
}

internal fun LockServer.gatewayApi(): Map<String, Handler> = mapOf<String, Handler>(
    // GatewayModel, LoraModel
    "gatewayInfo" to { u, j -> gwBean(gwOf(u, j.i("gateway_id"))) },
    "addGateway" to { u, j -> gwSave(u, j, 0) },
    "addLora" to { u, j -> gwSave(u, j, 1) },
    "loraList" to { u, j -> page(table("gateways").objs().filter { it.i("uid") == u.i("uid") && it.i("is_lora") == 1 }.map { gwBean(it) }, j) },
    "deleteLora" to { u, j -> gwDrop(gwOf(u, j.i("gateway_id"), 1)) },
    "deleteGateway" to { u, j -> gwDrop(gwOf(u, j.i("gateway_id"), 0)) },
    // A lock the user administers is bound to the gateway (it is counted in the gateway's lock_count)
    "bindGatewayLock" to { u, j ->
        val g = gwOf(u, j.i("gateway_id"))
        val l = lock(j.s("mac_id"))
        admin(u.i("uid"), l)
        l.put("gateway_id" to g.i("gateway_id"))
        "绑定成功"
    },
    "updateGateway" to { u, j ->
        gwOf(u, j.i("gateway_id")).put("upgrade_version" to j.s("version"), "upgrade_time" to nowStr())
        "已设定固件升级"
    },
    "remoteByGateway" to { u, j -> gwTask(u, j, if (j.i("isWifi") == 1) "wifi" else "gateway", "open") },
    "remoteByLora" to { u, j -> gwTask(u, j, "lora", "open") },
    "updateQuantity" to { u, j -> gwTask(u, j, "lora", "quantity") },
    "loraUpdateLog" to { u, j -> gwTask(u, j, "lora", "log") },
    // GatewaySyncModel
    "gatewayReadTime" to { u, j -> gwTask(u, j, "gateway", "readTime") },
    "gatewaySyncTime" to { u, j -> gwTask(u, j, "gateway", "syncTime") },
    "gatewayGetLog" to { u, j -> gwTask(u, j, "gateway", "getLog") },
    // LadderModel: the floors 1..floor_num of the lock (set by updateElevatorFloorNum)
    "getLadderList" to { u, j ->
        val l = lockById(j.i("lock_id")) ?: no("门锁不存在")
        manageOf(u.i("uid"), l) ?: no("无权操作该门锁")
        (1..l.i("floor_num")).map { shape(LadderBean::class.java, obj("text" to "$it", "status" to "1", "number" to it)) }
    },
)
