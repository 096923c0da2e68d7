// Stand-in for the lock-cloud server, for running and testing the app on this machine: the card calls.
package lockserver

/*
 * BLE frames added here, in the form of the table in LockServer.kt:
 *
 *   key  value
 *   01   op 04: delete a card. CardManagerActivity writes it (MyApp.writeIntoDevice) once the
 *        lock's notifications are on; the lock answers key 02 = 00 (4c000b020a0103020067a9) when it
 *        deleted the card, or 02 = 06 (4c000b020a010302062ea8) when it holds no such card. The app
 *        takes both as deleted and posts notifyCard with action "remove"; any other answer keeps
 *        the card.
 *
 *   command                                      keys, in order
 *   deleteCard                                   01=04 04 08 10
 *   syncCard (writes the card again)             as addOneCard: 01=03 04 07 08 0d 10 0b 0c
 *
 * Lock cards are in "cards" (LockServer.kt); a delete by gateway, Wi-Fi or LoRa takes the card off
 * at once and records action deleteCard (with card_id) in "gateway_tasks", which the app checks over TCP.
 * M1 cards over NFC: each user has one sector key (6 bytes) and one data block (16 bytes), table
 * "card_keys"; the app reads and writes block 52 (sector 13) with that key, and the check data it
 * writes there when it revokes a card is kept by card number in "check_data". Cards the user
 * encrypted: "encrypted_cards" {card_num, uid, mobile, status 0 asked / 1 done}. The user's M1 cards:
 * "main_cards" {id, uid, card_num, note, end_time}; m1Add records one once MainCardActivity has written
 * the user's key and a zero block 52 into sector 13. CPU cards: "cpu_cards" {id, uid, card_num, lockNum,
 * lock_num, time, is_check, nickname}, and the numbers getCpuCode gave out in "cpu_codes".
 */

import com.google.gson.JsonObject
import com.rennovo.xyyd.bean.CardInfo
import com.rennovo.xyyd.bean.CodeHolder
import com.rennovo.xyyd.bean.CpuCardBean
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.MainCardBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.json.ManageCardBean

private val LockServer.encCards get() = table("encrypted_cards")
private val LockServer.mainCards get() = table("main_cards")
private val LockServer.cpuCards get() = table("cpu_cards")
private val LockServer.cardKeys get() = table("card_keys")

private fun JsonObject.cardNum() = s("card_num").uppercase().ifEmpty { no("卡号不能为空") }

/** A lock card on a lock the user manages. */
private fun LockServer.myCard(u: JsonObject, id: Int): JsonObject {
    val c = cards.objs().find { it.i("card_id") == id } ?: no("卡不存在")
    if (lockById(c.i("lock_id"))?.let { manageOf(u.i("uid"), it) } == null) no("无权操作该卡")
    return c
}

/** Deletes the card at once; [way] (gateway, wifi, lora) is to take it off the lock, recorded in gateway_tasks. */
private fun LockServer.cardDrop(u: JsonObject, j: JsonObject, way: String): String {
    val c = myCard(u, j.i("card_id"))
    cards.remove(c)
    val all = table("gateway_tasks")
    all.add(obj("task_id" to nextId(all, "task_id"), "uid" to u.i("uid"), "lock_id" to c.i("lock_id"), "way" to way,
        "action" to "deleteCard", "card_id" to c.i("card_id"), "create_time" to nowStr()))
    return "删除成功"
}

private fun LockServer.randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** The user's M1 key and data block, made on first use. */
private fun LockServer.cardKey(uid: Int): JsonObject = cardKeys.objs().find { it.i("uid") == uid }
    ?: obj("uid" to uid, "key" to randomHex(6), "syncdata" to randomHex(16)).also { cardKeys.add(it) }

private fun LockServer.nfcBean(uid: Int, block: Int, data: String? = null) = cardKey(uid).let {
    shape(NfcBean::class.java, obj("key" to it.s("key"), "section" to block, "syncdata" to (data ?: it.s("syncdata"))))
}

/** The record of an encrypted card, refused when another account encrypted it. */
private fun LockServer.encrypted(u: JsonObject, num: String): JsonObject? {
    val e = encCards.objs().find { it.s("card_num") == num }
    if (e != null && e.i("uid") != u.i("uid")) no("该卡已被其他账号加密")
    return e
}

private fun LockServer.encryptedOrNew(u: JsonObject, num: String) =
    encrypted(u, num) ?: obj("card_num" to num, "uid" to u.i("uid"), "status" to 0).also { encCards.add(it) }

internal fun LockServer.cardApi(): Map<String, Handler> = mapOf<String, Handler>(
    // CardManageModel
    "getCardList" to { u, j ->
        val m = myManage(u.i("uid"), j.i("manage_id"))
        page(cards.objs().filter { it.i("manage_id") == m.i("manage_id") && it.i("status") == 1 }
            .map { shape(CardInfo::class.java, it) }, j)
    },
    "deleteCard" to { u, j ->
        val c = myCard(u, j.i("card_id"))
        obj("sendLockData" to frames(4, "08" to hex(c.i("card_id"), 4), "10" to c.s("card_num").let { if (it.length % 2 == 1) "0$it" else it }),
            "card_id" to c.i("card_id"), "is_update" to 0)
    },
    "deleteCardInGateway" to { u, j -> cardDrop(u, j, "gateway") },
    "deleteCardInAccessControl" to { u, j -> cardDrop(u, j, if (j.i("is_lora") == 1) "lora" else "wifi") },
    "syncCard" to { u, j -> cardFrames(myCard(u, j.i("card_id"))) },
    // ReadCardModel
    "quitCardDecode" to { u, _ -> nfcBean(u.i("uid"), 52) },
    "quitCardDecodeSyntony" to { u, j ->
        val num = j.cardNum()
        if (cards.removeWhere { c -> c.s("card_num") == num && lockById(c.i("lock_id"))?.let { manageOf(u.i("uid"), it) } != null } == 0)
            no("卡不存在")
        "删除成功"
    },
    // NfcModel
    "updateCheckData" to { u, j ->
        val num = j.cardNum()
        val t = table("check_data")
        (t.objs().find { it.i("uid") == u.i("uid") && it.s("card_num") == num } ?: obj("uid" to u.i("uid"), "card_num" to num).also { t.add(it) })
            .put("syncdata" to j.s("syncdata"), "update_time" to nowStr())
        "更新成功"
    },
    // MainCardModel
    "m1List" to { u, j -> page(mainCards.objs().filter { it.i("uid") == u.i("uid") }.map { shape(MainCardBean::class.java, it) }, j) },
    "getCardKey" to { u, _ -> cardKey(u.i("uid")).s("key") },
    "m1Delete" to { u, j ->
        mainCards.remove(mainCards.objs().find { it.i("id") == j.i("id") && it.i("uid") == u.i("uid") } ?: no("卡不存在"))
        "删除成功"
    },
    "m1Add" to { u, j ->
        val num = j.cardNum()
        if (mainCards.objs().any { it.i("uid") == u.i("uid") && it.s("card_num") == num }) no("该卡已添加")
        mainCards.add(obj("id" to nextId(mainCards, "id"), "uid" to u.i("uid"), "card_num" to num, "note" to j.s("note"),
            "end_time" to j.i("end_time"), "create_time" to nowStr()))
        "添加成功"
    },
    // CpuModel
    "cpuCardList" to { u, j -> page(cpuCards.objs().filter { it.i("uid") == u.i("uid") }.map { shape(CpuCardBean::class.java, it) }, j) },
    "addCpuCard" to { u, j ->
        val num = j.cardNum()
        if (cpuCards.objs().any { it.i("uid") == u.i("uid") && it.s("card_num") == num }) no("该卡已添加")
        cpuCards.add(obj("id" to nextId(cpuCards, "id"), "uid" to u.i("uid"), "card_num" to num, "lockNum" to j.i("lockNum"),
            "lock_num" to j.i("lockNum"), "time" to j.i("time"), "is_check" to j.i("is_check"), "nickname" to j.s("nickname"),
            "create_time" to nowStr()))
        "添加成功"
    },
    "getCpuCode" to { u, j ->
        val t = table("cpu_codes")
        val c = obj("uid" to u.i("uid"), "cpu_encryption_num" to t.objs().count { it.i("uid") == u.i("uid") } + 1, "time" to j.s("time"),
            "is_check" to j.i("is_check"), "create_time" to nowStr()).also { t.add(it) }
        shape(CodeHolder::class.java, c)
    },
    "deleteCpuCard" to { u, j ->
        cpuCards.remove(cpuCards.objs().find { it.i("id") == j.i("id") && it.i("uid") == u.i("uid") } ?: no("卡不存在"))
        "删除成功"
    },
    "getCpuData" to { u, j ->
        j.s("macIds").split(",").filter { it.isNotBlank() }.map { lock(it.trim()).also { l -> admin(u.i("uid"), l) }.s("admin_key") }
    },
    // MvModel
    "manageCardList" to { u, j ->
        page(encCards.objs().filter { it.i("uid") == u.i("uid") && it.i("status") == 1 }.map { shape(ManageCardBean::class.java, it) }, j)
    },
    "getDecodeInfo" to { u, _ -> listOf(52, 56, 60).map { nfcBean(u.i("uid"), it, "0".repeat(32)) } },
    "getEncryptInfo" to { u, _ -> shape(EncryptBean::class.java, cardKey(u.i("uid"))) },
    // EncryptModel
    "sendCardEncryption" to { u, j ->
        val e = encryptedOrNew(u, j.cardNum())
        if (e.i("status") == 1) no("该卡已加密")
        e.put("mobile" to j.s("mobile"))
        shape(EncryptBean::class.java, cardKey(u.i("uid")))
    },
    "sendCardEncryptionSyntony" to { u, j -> encryptedOrNew(u, j.cardNum()).put("status" to 1, "create_time" to nowStr()); "加密成功" },
    "sendCardDecode" to { u, j ->
        if (encrypted(u, j.cardNum())?.i("status") != 1) no("该卡未加密")
        shape(EncryptBean::class.java, cardKey(u.i("uid")))
    },
    "sendCardDecodeSyntony" to { u, j ->
        encCards.remove(encrypted(u, j.cardNum())?.takeIf { it.i("status") == 1 } ?: no("该卡未加密"))
        "解密成功"
    },
    "getEncryptCardNum" to { u, _ -> encCards.objs().count { it.i("uid") == u.i("uid") && it.i("status") == 1 } },
    "readCard" to { u, _ -> nfcBean(u.i("uid"), 52) },
)
