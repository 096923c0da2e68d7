// Stand-in for the lock-cloud server, for running and testing the app on this machine: the bio calls.
package lockserver

/*
 * Fingerprints, faces and palm veins. New frame ops and keys, in the form of the table in LockServer.kt:
 *
 *   key  value
 *   01   op, 1 byte: 31 enrol a fingerprint, 32 delete a fingerprint, 33 enrol a face (with the lock's
 *        camera), 34 delete such a face, 35 take a remote face (one the face sync brought), 36 delete a
 *        remote face, 37 enrol a palm, 38 delete a palm, 39 and 3a a remote face in the face sync,
 *        3b forget all remote faces
 *   31   id on the server of the fingerprint, face or palm, 4 bytes
 *   32   image address of a remote face, UTF-8
 *   33   place in the face sync: this face's number (from 1), then the count, 1 byte each
 *
 *   command                                      keys, in order
 *   addFingerprint                               01=31 04 07 31 0b 0c
 *   deleteFingerprint                            01=32 04 31
 *   addFaceByBlue                                01=33 04 07 31 0b 0c
 *   deleteFaceByBlue                             01=34 04 31
 *   addFacePwd                                   01=35 04 07 31 0b 0c
 *   deleteFacePwd                                01=36 04 31
 *   addHand                                      01=37 04 07 31 0b 0c
 *   deleteHandByBlue                             01=38 04 31
 *   syncAllFace: for each remote face of the lock a FaceBleBean of two whole frames in hex (built as the
 *   app builds them: "0A" header, CRC), which the app writes as they are, MTU 250:
 *   one = 01=39 04 31 33, two = 01=3a 04 31 32; with isFirst = 1 a single one = 01=3b 04 and an empty two.
 *
 * What the app reads back from the lock:
 *   - enrolling a fingerprint: for each step a frame 4c001a020a011217 + 16 bytes + CRC (key 17 = a report);
 *     the app posts the report to getLockCallbackInfo, then the status to fingerCallBack.
 *   - enrolling a face: a frame with key 25 = a report, in 20-byte notifications, the last one shorter;
 *     the app posts the report to decryptFaceStr.
 *   - a report: 16 bytes, AES-128/ECB under the lock's admin key (key 09 of addAdmin); plain, bytes 0-3 the
 *     id (key 31), byte 4 the status: 00 done, 01-04 a step (a face: 01 look ahead, 02 left, 03 right,
 *     04 up, 05 down), fe failed, ff timed out; the rest 0.
 *   - enrolling a palm: an 11-byte frame whose bytes 5-6 are 1d 00 when it is done (else it failed).
 *   - the face sync: after the last two, a frame whose bytes 5-6 are 94 00; the app then asks addFacePwd.
 *   - every other command: 4c000b020a0103020067a9.
 *
 * Tables fingerprints, lockFaces, palms: {id, fingerprint_id | face_id | palm_id (= id, but a remote face's
 * face_id is its faceImages id), lock_id, manage_id, uid, start_time, end_time, note, is_remote, is_coercion,
 * status (1 = on the lock), create_time}; a delete the gateway or LoRa is to carry out is only recorded, in
 * pending. faceImages: the faces users uploaded {id, uid, face_img, note, create_time}; faceList pages them
 * (face_id = id), the ids emFace takes.
 */

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.bean.Item
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.ProtocalUtils
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

private val LockServer.fingerprintTable get() = table("fingerprints")
private val LockServer.faceTable get() = table("lockFaces")
private val LockServer.palmTable get() = table("palms")
private val LockServer.faceImageTable get() = table("faceImages")

/** A lock by its id, and the user's manage record on it. */
private fun LockServer.bioLock(u: JsonObject, id: Int): Pair<JsonObject, JsonObject> {
    val l = lockById(id) ?: no("门锁不存在")
    return l to (manageOf(u.i("uid"), l) ?: no("无权操作该门锁"))
}

/** A new record of the user in [a], on lock [l] under manage record [m]. */
private fun LockServer.bioNew(a: JsonArray, u: JsonObject, l: JsonObject, m: JsonObject, j: JsonObject, vararg more: Pair<String, Any?>): JsonObject {
    if (j.i("end_time") != 0 && j.i("end_time") < j.i("start_time")) no("结束时间必须大于开始时间")
    return obj("id" to nextId(a, "id"), "lock_id" to l.i("lock_id"), "manage_id" to m.i("manage_id"),
        "uid" to u.i("uid"), "start_time" to j.i("start_time"), "end_time" to j.i("end_time"), "note" to j.s("note"),
        "is_remote" to 0, "is_coercion" to 0, "create_time" to nowStr()).put(*more).also { a.add(it) }
}

private fun bioFrames(op: Int, r: JsonObject) = frames(op, "07" to hex(r.i("uid"), 4), "31" to hex(r.i("id"), 4),
    "0b" to hex(r.i("start_time"), 4), "0c" to hex(r.i("end_time"), 4))

private fun bioDrop(op: Int, id: Int) = frames(op, "31" to hex(id, 4))

/** Enrolment on the lock mac_id (manage_id): the new record, [k] its id, and its frames, as a BaseData. */
private fun LockServer.bioAdd(u: JsonObject, j: JsonObject, a: JsonArray, k: String, op: Int, status: Int): JsonObject {
    val (l, m) = cardPlace(u, j)
    val r = bioNew(a, u, l, m, j, "status" to status).apply { put(k to i("id")) }
    return obj("sendLockData" to bioFrames(op, r), "card_id" to r.i("id"), "is_update" to 0)
}

/** The record in [a] that [p] picks, if it is the user's or the user is an admin of its lock. */
private fun LockServer.bioRecord(u: JsonObject, a: JsonArray, p: (JsonObject) -> Boolean): JsonObject {
    val r = a.objs().find(p) ?: no("记录不存在")
    val m = lockById(r.i("lock_id"))?.let { manageOf(u.i("uid"), it) }
    if (m == null || (r.i("uid") != u.i("uid") && m.i("is_admin") < 1)) no("无权操作该记录")
    return r
}

private fun bioRemove(a: JsonArray, r: JsonObject, action: String): String {
    if (action != "remove") no("未知操作")
    a.remove(r)
    return "删除成功"
}

private fun bioPending(r: JsonObject, via: String): String {
    r.put("pending" to obj("action" to "delete", "via" to via, "time" to nowStr()))
    return "已提交"
}

/** The confirmed records on the lock of the user's manage_id (all for an admin, else the user's own), a page. */
private fun LockServer.bioList(u: JsonObject, j: JsonObject, a: JsonArray, show: (JsonObject) -> JsonObject): JsonObject {
    val m = myManage(u.i("uid"), j.i("manage_id"))
    return page(a.objs().filter {
        it.i("lock_id") == m.i("lock_id") && it.i("status") == 1 && (m.i("is_admin") >= 1 || it.i("uid") == m.i("uid"))
    }.map(show), j)
}

/** The lock mac_id and its report str deciphered, in upper-case hex. */
private fun LockServer.bioReport(u: JsonObject, j: JsonObject): Pair<JsonObject, String> {
    val l = lock(j.s("mac_id"))
    manageOf(u.i("uid"), l) ?: no("无权操作该门锁")
    val text = runCatching {
        Cipher.getInstance("AES/ECB/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(ByteTool.hexStringToBytes(l.s("admin_key")), "AES"))
            ByteTool.parseByte2HexStr(doFinal(ByteTool.hexStringToBytes(j.s("str"))))
        }
    }.getOrNull() ?: no("门锁数据有误")
    return l to text
}

/** Frames as one hex string, the way MyApp.writeIntoDevice builds them. */
private fun bioRaw(f: JsonArray) =
    ProtocalUtils.objectParse16array("0A", ArrayList(f.objs().map { Item(it.s("k"), it.s("v"), it.i("l")) })).joinToString("")

internal fun LockServer.bioApi(): Map<String, Handler> = mapOf<String, Handler>(
    // AddFingerprintModel, ManagerFingerprintModel
    "addFingerprint" to { u, j -> bioAdd(u, j, fingerprintTable, "fingerprint_id", 0x31, 0) },
    "fingerCallBack" to { u, j ->
        val r = bioRecord(u, fingerprintTable) { it.i("id") == j.i("fingerprint_id") }
        when {
            j.s("action") != "add" -> bioRemove(fingerprintTable, r, j.s("action"))
            j.i("step") == 0 -> { r.put("status" to 1); "添加成功" }
            else -> { r.put("step" to j.i("step")); "录入中" }
        }
    },
    "getLockCallbackInfo" to { u, j -> bioReport(u, j).second },
    "getFingerprintList" to { u, j ->
        bioList(u, j, fingerprintTable) { r ->
            val owner = userById(r.i("uid")) ?: JsonObject()
            shape(FingerPrintInfo::class.java, r.deepCopy().put("avatar" to owner.s("avatar"), "mobile" to owner.s("mobile"),
                "is_admin" to (manages.objs().find { it.i("manage_id") == r.i("manage_id") }?.i("is_admin") ?: 0)))
        }
    },
    "deleteFingerprint" to { u, j -> bioDrop(0x32, bioRecord(u, fingerprintTable) { it.i("id") == j.i("fingerprint_id") }.i("id")) },
    "deleteRemoteFinger" to { u, j -> bioRemove(fingerprintTable, bioRecord(u, fingerprintTable) { it.i("id") == j.i("id") }, "remove") },
    "deleteRemoteFingerGateway" to { u, j -> bioPending(bioRecord(u, fingerprintTable) { it.i("id") == j.i("fingerprint_id") }, "gateway") },
    // FaceModel
    "uploadFace" to { u, j ->
        val img = j.s("face_img").ifEmpty { no("请上传人脸照片") }
        val id = nextId(faceImageTable, "id")
        faceImageTable.add(obj("id" to id, "uid" to u.i("uid"), "face_img" to img, "note" to j.s("note"), "create_time" to nowStr()))
        id.toString()
    },
    "faceList" to { u, j ->
        page(faceImageTable.objs().filter { it.i("uid") == u.i("uid") }.map { shape(FaceBean::class.java, it.deepCopy().put("face_id" to it.i("id"))) }, j)
    },
    "lockFaceList" to { u, j -> bioList(u, j, faceTable) { shape(FaceBean::class.java, it) } },
    "addFaceByBlue" to { u, j -> bioAdd(u, j, faceTable, "face_id", 0x33, 0) },
    "decryptFaceStr" to { u, j ->
        val (l, text) = bioReport(u, j)
        if (text.substring(8, 10) == "00") faceTable.objs().find {
            it.i("lock_id") == l.i("lock_id") && it.i("is_remote") == 0 && it.i("face_id") == text.substring(0, 8).toInt(16)
        }?.put("status" to 1)
        text
    },
    "deleteFaceByBlue" to { u, j ->
        val l = lock(j.s("mac_id"))
        bioDrop(0x34, bioRecord(u, faceTable) { it.i("lock_id") == l.i("lock_id") && it.i("is_remote") == 0 && it.i("face_id") == j.i("face_id") }.i("id"))
    },
    "deleteFaceByBlueNotify" to { u, j ->
        bioRemove(faceTable, bioRecord(u, faceTable) { it.i("is_remote") == 0 && it.i("face_id") == j.i("face_id") }, j.s("action"))
    },
    "emFace" to { u, j ->
        val img = faceImageTable.objs().find { it.i("id") == j.i("face_id") && it.i("uid") == u.i("uid") } ?: no("人脸不存在")
        val (l, m) = bioLock(u, j.i("lock_id"))
        bioNew(faceTable, u, l, m, j, "face_id" to img.i("id"), "is_remote" to 1, "is_local" to j.i("isLocal"), "status" to 1,
            "via" to when { j.i("is_lora_send") == 1 -> "lora"; j.i("isGateWay") == 1 -> "gateway"; else -> "app" }).i("id")
    },
    "syncAllFace" to { u, j ->
        val (l, _) = bioLock(u, j.i("lock_id"))
        val all = faceTable.objs().filter { it.i("lock_id") == l.i("lock_id") && it.i("is_remote") == 1 }
        if (j.i("isFirst") == 1) listOf(shape(FaceBleBean::class.java, obj("one" to bioRaw(frames(0x3b)))))
        else all.mapIndexed { n, r ->
            val img = faceImageTable.objs().find { it.i("id") == r.i("face_id") }?.s("face_img").orEmpty()
            shape(FaceBleBean::class.java, obj(
                "one" to bioRaw(frames(0x39, "31" to hex(r.i("id"), 4), "33" to hex(n + 1, 1) + hex(all.size, 1))),
                "two" to bioRaw(frames(0x3a, "31" to hex(r.i("id"), 4), "32" to ByteTool.bytesToHex(img.toByteArray())))))
        }
    },
    "addFacePwd" to { u, j -> bioFrames(0x35, bioRecord(u, faceTable) { it.i("id") == j.i("id") }) },
    "emFaceByBleNotify" to { u, j -> bioLock(u, j.i("lock_id")).first.put("face_sync_time" to nowStr()); "同步成功" },
    "deleteFacePwd" to { u, j -> bioDrop(0x36, bioRecord(u, faceTable) { it.i("id") == j.i("id") }.i("id")) },
    "deleteEmFace" to { u, j -> bioRemove(faceTable, bioRecord(u, faceTable) { it.i("id") == j.i("id") }, "remove") },
    "deleteEmFaceByGateway" to { u, j -> bioPending(bioRecord(u, faceTable) { it.i("id") == j.i("id") }, "gateway") },
    "deleteFaceByGateWay" to { u, j ->
        bioPending(bioRecord(u, faceTable) { it.i("id") == j.i("id") && it.i("face_id") == j.i("face_id") }, "gateway")
    },
    // HandModel
    "handList" to { u, j -> bioList(u, j, palmTable) { shape(FaceBean::class.java, it) } },
    "addHand" to { u, j -> bioAdd(u, j, palmTable, "palm_id", 0x37, 1) },
    "deleteHandByGateway" to { u, j ->
        bioPending(bioRecord(u, palmTable) { it.i("palm_id") == j.i("palm_id") }, if (j.i("is_lora") == 1) "lora" else "gateway")
    },
    "deleteHandByBlue" to { u, j ->
        val l = lock(j.s("mac_id"))
        bioDrop(0x38, bioRecord(u, palmTable) { it.i("lock_id") == l.i("lock_id") && it.i("palm_id") == j.i("palm_id") }.i("palm_id"))
    },
    "deleteHandByBlueNotify" to { u, j -> bioRemove(palmTable, bioRecord(u, palmTable) { it.i("palm_id") == j.i("palm_id") }, j.s("action")) },
)
