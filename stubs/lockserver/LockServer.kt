// Stand-in for the lock-cloud server, for running and testing the app on this machine.
package lockserver

/*
 * BLE frames in replies (List<LockInfo>, or BaseData<LockInfo>.sendLockData): each LockInfo is
 * {k: one-byte key in hex, v: value in hex, l: 2 + bytes of v, as a decimal string}. The app wraps
 * them with ProtocalUtils.objectParse16array("0A", items) (MyApp.writeIntoDevice / dealInfo); a lock
 * that took them answers 4c000b020a0103020067a9 (key 02 = 00). Numbers are big-endian, unsigned.
 *
 *   key  value
 *   01   op, 1 byte: 01 bind admin, 02 read a card (add card, step one), 03 add a card,
 *        05 apply one setting, 06 report settings (the lock answers key 20 = its data blob,
 *        which the app posts to /uploadLockData as syncData)
 *   04   now, 4 bytes, epoch seconds (same key and form as MyApp.addAdministor)
 *   07   user id, 4 bytes: the admin being bound, or the owner of the card
 *   08   card id on the server, 4 bytes
 *   09   admin key, 16 bytes (same key as MyApp.addAdministor); new on every bind
 *   0b   valid from, 4 bytes, epoch seconds, 0 = no limit
 *   0c   valid until, 4 bytes, epoch seconds, 0 = no limit
 *   0d   card kind, 1 byte: 1 = 4-byte card number, 2 = longer number
 *   10   card number, its hex digits (the key the lock itself uses to report a card it read)
 *   11   passageway 0 normal / 1 always open / 2 public     15  volume 0..100
 *   12   double auth 0/1                                     16  opening direction 0/1
 *   13   prevent open 0/1                                    17  is_reset, 1 = factory reset forbidden
 *   14   card encryption 0/1                                 18  language 0 Chinese / 1 English
 *        (settings: 1 byte each)
 *
 *   command                                      keys, in order
 *   addAdmin (also copy = 1)                     01=01 04 07 09
 *   addCardStepOne                               01=02 04 0b 0c
 *   addCardStepTwo, addCardStepTwo2, addOneCard  01=03 04 07 08 0d 10 0b 0c
 *   passageway doubleAuth preventOpen cardEncryption setVolume setDirection setAllowReset
 *   setLanguage                                  01=05 04 and its key: 11 12 13 14 15 16 17 18
 *   lockSet                                      01=06 04
 */

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.GBean
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Modifier
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

/** A refused request: answered with errno 1 and this message. */
internal class Refused(msg: String) : Exception(msg)

internal fun no(msg: String): Nothing = throw Refused(msg)

internal fun JsonObject.s(k: String): String =
    get(k)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""

internal fun JsonObject.i(k: String): Int = s(k).toDoubleOrNull()?.toInt() ?: 0
internal fun JsonObject.d(k: String): Double = s(k).toDoubleOrNull() ?: 0.0
internal fun JsonArray.objs(): List<JsonObject> = map { it.asJsonObject }
internal fun JsonArray.removeWhere(p: (JsonObject) -> Boolean): Int = objs().filter(p).onEach { remove(it) }.size

internal fun tree(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray().apply { v.forEach { add(tree(it)) } }
    else -> JsonPrimitive(v.toString())
}

internal fun JsonObject.put(vararg kv: Pair<String, Any?>): JsonObject = apply { kv.forEach { (k, v) -> add(k, tree(v)) } }
internal fun obj(vararg kv: Pair<String, Any?>) = JsonObject().put(*kv)

/** Every field of the app's bean [cls], from [src] or a default, so no non-null Kotlin field comes back null. */
internal fun shape(cls: Class<*>, src: JsonObject): JsonObject = JsonObject().also { o ->
    cls.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach { f ->
        o.add(f.name, when (f.type) {
            String::class.java -> JsonPrimitive(src.s(f.name))
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> JsonPrimitive(src.i(f.name))
            Double::class.javaPrimitiveType, Float::class.javaPrimitiveType -> JsonPrimitive(src.d(f.name))
            else -> src.get(f.name) ?: JsonNull.INSTANCE
        })
    }
}

internal fun now() = System.currentTimeMillis() / 1000
internal fun nowStr(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
internal fun hex(n: Int, bytes: Int): String = String.format("%0${bytes * 2}x", n.toLong() and ((1L shl (bytes * 8)) - 1))
internal fun hex(n: Long, bytes: Int): String = String.format("%0${bytes * 2}x", n and ((1L shl (bytes * 8)) - 1))
internal fun kv(k: String, v: String) = obj("k" to k, "v" to v, "l" to (2 + v.length / 2).toString())

/** Frames for one command: op, now, then the command's own keys. */
internal fun frames(op: Int, vararg keys: Pair<String, String>) = JsonArray().apply {
    add(kv("01", hex(op, 1)))
    add(kv("04", hex(now(), 4)))
    keys.forEach { add(kv(it.first, it.second)) }
}

internal fun html(lang: String, title: String, text: String) =
    "<!DOCTYPE html><html lang=\"$lang\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
        "<body><h1>$title</h1><p>$text</p></body></html>"

internal val pages = mapOf(
    "agreement.html" to html("zh", "用户协议", "欢迎使用本应用。您使用本应用管理智能门锁，即表示同意本协议：请妥善保管账号、密码与门锁，勿将其借予他人。"),
    "agreement_en.html" to html("en", "User Agreement", "Welcome. By using this app to manage smart locks you accept this agreement: keep your account, password and locks safe and do not lend them to others."),
    "privacy.html" to html("zh", "隐私政策", "我们仅收集为管理门锁所必需的信息（手机号、门锁与开锁记录），不会出售或向第三方提供您的个人信息。"),
    "privacy_en.html" to html("en", "Privacy Policy", "We collect only what managing your locks needs (mobile number, locks and unlock records) and never sell or share your personal data."),
)

internal typealias Handler = (JsonObject, JsonObject) -> Any?

/** One lock setting: the setType the app reports in setCallBack, the lock field, its frame key, its range and request field. */
internal class Setting(val setType: Int, val field: String, val key: String, val max: Int, val param: String)

class LockServer(private val seed: File) {
    internal val st: JsonObject = JsonParser.parseString(seed.readText(Charsets.UTF_8)).asJsonObject
    internal fun table(n: String): JsonArray = st.getAsJsonArray(n) ?: JsonArray().also { st.add(n, it) }
    internal val users = table("users")
    internal val locks = table("locks")
    internal val manages = table("manages")
    internal val cards = table("cards")
    internal val passwords = table("passwords")
    internal val facts = table("facts")
    internal val categories = table("categories")
    internal val senders = table("senders")
    internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    internal val random = SecureRandom()
    internal var server: HttpServer? = null

    fun start(port: Int): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex ->
            try {
                serve(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, "text/plain", e.toString()) }
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Goes back to the seed file's state (the same tables, refilled), for a test that starts afresh. */
    fun reset() {
        val fresh = JsonParser.parseString(seed.readText(Charsets.UTF_8)).asJsonObject
        st.entrySet().toList().forEach { (k, v) -> if (v is JsonArray) while (v.size() > 0) v.remove(0) else st.remove(k) }
        fresh.entrySet().forEach { (k, v) -> (st.get(k) as? JsonArray)?.addAll(v.asJsonArray) ?: st.add(k, v) }
    }

    // ---------------------------------------------------------------- HTTP

    internal fun send(ex: HttpExchange, code: Int, type: String, body: String) = send(ex, code, "$type; charset=utf-8", body.toByteArray(Charsets.UTF_8))

    internal fun send(ex: HttpExchange, code: Int, type: String, b: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
    }

    internal fun serve(ex: HttpExchange) {
        val name = ex.requestURI.path.trim('/')
        if (ex.requestMethod == "GET") {
            pages[name]?.let { return send(ex, 200, "text/html", it) }
            download(name)?.let { return send(ex, 200, it.first, it.second) }
            return send(ex, 404, "text/plain", "not found: $name")
        }
        if (ex.requestMethod != "POST") return send(ex, 405, "text/plain", "POST only")
        fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        val (code, type, body) = synchronized(this) { answer(name, form, ex.requestHeaders.getFirst("token")) }
        send(ex, code, type, body)
    }

    internal fun plain(code: Int, o: JsonObject) = Triple(code, "application/json", gson.toJson(o))
    internal fun envelope(errno: Int, msg: String, data: JsonElement) =
        obj("statusCode" to 200, "errno" to errno, "errmsg" to msg, "data" to data)

    /** Auth, decode, dispatch, encode: every call but the static pages goes through here. */
    internal fun answer(name: String, f: Map<String, String>, token: String?): Triple<Int, String, String> {
        if (name == "login") return plain(200, login(f))
        val h = api[name]
        if (h == null && name != "getAdmin" && name != "uploadLockData") return Triple(404, "text/plain", "no such method: $name")
        val u = users.objs().find { it.i("uid") == (f["uid"]?.toIntOrNull() ?: -1) }
        if (u == null || token.isNullOrEmpty() || token != u.s("token")) return plain(401, obj("msg" to "登录已失效，请重新登录"))
        if (name == "getAdmin") return plain(200, getAdmin(f))
        if (name == "uploadLockData") return plain(200, upload(u, f))
        val key = u.s("des_key")
        val out = try {
            val text = f["data"].orEmpty().let {
                if (it.isEmpty()) "{}" else try { DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it)) } catch (e: Exception) { no("请求数据有误") }
            }
            val j = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { no("请求数据有误") }
            envelope(0, "", tree(h!!(u, j)))
        } catch (e: Refused) {
            envelope(1, e.message ?: "请求失败", JsonNull.INSTANCE)
        }
        return Triple(200, "text/plain", DesCbcUtil.encode(key, gson.toJson(out)))
    }

    // ---------------------------------------------------------------- plain calls

    internal fun login(f: Map<String, String>): JsonObject {
        val u = users.objs().find { !f["mobile"].isNullOrEmpty() && it.s("mobile") == f["mobile"] && it.s("password") == f["password"] }
            ?: return envelope(1, "账号或密码错误", JsonNull.INSTANCE)
        u.put("token" to ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) })
        return envelope(0, "", shape(UserInfo::class.java, u))
    }

    internal fun getAdmin(f: Map<String, String>): JsonObject {
        val m = lockByMac(f["mac_id"].orEmpty())?.let(::adminOf) ?: return obj("code" to 1, "msg" to "该门锁暂无管理员", "lockInfo" to null)
        return obj("code" to 0, "msg" to "", "lockInfo" to obj("mobile" to userById(m.i("uid"))?.s("mobile"), "manage_id" to m.i("manage_id")))
    }

    internal fun upload(u: JsonObject, f: Map<String, String>): JsonObject {
        val l = lockById(f["lock_id"]?.toIntOrNull() ?: 0) ?: lockByMac(f["mac_id"].orEmpty())
        if (l == null || manageOf(u.i("uid"), l) == null) return obj("code" to 1, "msg" to "门锁不存在")
        l.put("sync_data" to f["syncData"].orEmpty(), "sync_time" to nowStr())
        return obj("code" to 0, "msg" to "ok!")
    }

    // ---------------------------------------------------------------- state helpers

    internal fun nextId(a: JsonArray, k: String) = (a.objs().maxOfOrNull { it.i(k) } ?: 0) + 1
    internal fun userById(id: Int) = users.objs().find { it.i("uid") == id }
    internal fun lockById(id: Int) = locks.objs().find { it.i("lock_id") == id }
    internal fun lockByMac(mac: String) = locks.objs().find { mac.isNotEmpty() && it.s("mac_id").equals(mac, true) }
    internal fun lock(mac: String) = lockByMac(mac) ?: no("门锁不存在")
    internal fun adminOf(l: JsonObject) = manages.objs().find { it.i("lock_id") == l.i("lock_id") && it.i("is_admin") == 1 }
    internal fun manageOf(uid: Int, l: JsonObject) = manages.objs().find { it.i("lock_id") == l.i("lock_id") && it.i("uid") == uid }
    internal fun admin(uid: Int, l: JsonObject) = manageOf(uid, l)?.takeIf { it.i("is_admin") >= 1 } ?: no("您不是该门锁的管理员")
    internal fun myManage(uid: Int, id: Int) = manages.objs().find { it.i("manage_id") == id && it.i("uid") == uid } ?: no("授权记录不存在")
    /** Whether the lock has a LoRa number ("0" or empty: none). */
    internal fun hasLora(l: JsonObject) = l.s("lora_id").let { it.isNotEmpty() && it != "0" }
    internal fun category(id: Int) = categories.objs().find { it.i("room_category_id") == id }

    /** A manage record as the app's Device: the lock's fields, then the record's own. */
    internal fun device(m: JsonObject): JsonObject {
        val l = lockById(m.i("lock_id")) ?: JsonObject()
        val src = l.deepCopy().apply { m.entrySet().forEach { (k, v) -> add(k, v) } }
        src.put("manage_uid" to m.i("uid"), "userCount" to manages.objs().count { it.i("lock_id") == l.i("lock_id") },
            "adminName" to adminOf(l)?.let { userById(it.i("uid"))?.s("nickname") }, "isChecked" to "0", "data_type" to 0)
        return shape(Device::class.java, src)
    }

    internal fun senderDevice(d: JsonObject) =
        shape(Device::class.java, d.deepCopy().put("data_type" to 1, "bluetooth" to d.s("title"), "manage_uid" to d.i("uid"), "isChecked" to "0"))

    /** A gateway as the app's Device: data_type 2 (type tab 12), a LoRa one 3 (13), with its locks counted. */
    internal fun gatewayDevice(g: JsonObject) = shape(Device::class.java, g.deepCopy().put("data_type" to 2 + g.i("is_lora"),
        "big_lock_type" to (12 + g.i("is_lora")).toString(), "manage_uid" to g.i("uid"), "isChecked" to "0",
        "lock_count" to locks.objs().count { it.i("gateway_id") == g.i("gateway_id") }))

    /** The lock's details; remote opening by gateway when it is bound to one, by LoRa when it has a LoRa number or gateway. */
    internal fun deviceInfo(m: JsonObject): JsonObject {
        val l = lockById(m.i("lock_id")) ?: JsonObject()
        val u = userById(m.i("uid")) ?: JsonObject()
        val g = table("gateways").objs().find { it.i("gateway_id") == l.i("gateway_id") }
        val lora = hasLora(l) || g?.i("is_lora") == 1
        val src = l.deepCopy().apply { m.entrySet().forEach { (k, v) -> add(k, v) } }
        src.put("manage_uid" to m.i("uid"), "nickname" to u.s("nickname"), "avatar" to u.s("avatar"), "mobile" to u.s("mobile"),
            "bigLockType" to l.s("big_lock_type"), "room_category_name" to category(l.i("room_category_id"))?.s("name"),
            "isGatewayType" to if (g != null) 1 else 0, "isLoraType" to if (lora) 1 else 0)
        return shape(DeviceInfo::class.java, src)
    }

    internal fun page(items: List<JsonObject>, j: JsonObject): JsonObject {
        val size = j.i("pageSize").takeIf { it > 0 } ?: 10
        val p = maxOf(1, j.i("page"))
        return obj("data" to items.drop((p - 1) * size).take(size), "current_page" to p,
            "last_page" to maxOf(1, (items.size + size - 1) / size))
    }

    // ---------------------------------------------------------------- locks and binding

    internal fun lockFields(l: JsonObject, j: JsonObject) {
        mapOf("bluetooth" to "bluetooth", "quantity" to "quantity", "lockType" to "lock_type", "bigLockType" to "big_lock_type",
            "version" to "version", "model" to "model", "isTest" to "is_test")
            .forEach { (from, to) -> if (j.s(from).isNotEmpty()) l.put(to to j.s(from)) }
        val cat = j.i("room_category_id").takeIf { it > 0 } ?: j.i("parent_room_category_id")
        if (cat > 0) l.put("room_category_id" to cat)
    }

    /** Makes the user the lock's admin (creating the lock on first sight); refused if someone else is. */
    internal fun bind(u: JsonObject, j: JsonObject): JsonObject {
        val uid = u.i("uid")
        val mac = j.s("mac_id").uppercase()
        if (mac.isEmpty()) no("MAC地址不能为空")
        val l = lockByMac(mac) ?: obj("lock_id" to nextId(locks, "lock_id"), "mac_id" to mac, "quantity" to "1.00",
            "big_lock_type" to "1", "volume" to 50, "lora_id" to "0", "create_time" to nowStr()).also { locks.add(it) }
        val adm = adminOf(l)
        if (adm != null && adm.i("uid") != uid) no("该门锁已有管理员")
        lockFields(l, j)
        val m = adm ?: manageOf(uid, l) ?: obj("manage_id" to nextId(manages, "manage_id"), "lock_id" to l.i("lock_id"),
            "uid" to uid, "create_time" to nowStr()).also { manages.add(it) }
        m.put("is_admin" to 1, "manageStatus" to 1, "start_time" to "0", "end_time" to "0")
        if (j.has("bind_type")) m.put("bind_type" to j.i("bind_type"))
        return m
    }

    internal fun addAdmin(u: JsonObject, j: JsonObject): JsonArray {
        val uid = u.i("uid")
        val m = if (j.i("copy") == 1) {
            // Copy: the new lock (mac_id) takes the place of the user's lock lock_id, keeping its id and data.
            val old = lockById(j.i("lock_id")) ?: no("原门锁不存在")
            val am = admin(uid, old)
            val mac = j.s("mac_id").uppercase().ifEmpty { no("MAC地址不能为空") }
            lockByMac(mac)?.takeIf { it !== old }?.let { other ->
                if (adminOf(other) != null) no("该门锁已有管理员")
                locks.remove(other)
                listOf(manages, cards, passwords).forEach { a -> a.removeWhere { it.i("lock_id") == other.i("lock_id") } }
            }
            old.put("mac_id" to mac)
            lockFields(old, j)
            am
        } else bind(u, j)
        val l = lockById(m.i("lock_id"))!!
        l.put("admin_key" to ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) })
        return frames(1, "07" to hex(uid, 4), "09" to l.s("admin_key"))
    }

    internal fun check(j: JsonObject): JsonObject {
        val mac = j.s("mac_id").uppercase().ifEmpty { no("MAC地址不能为空") }
        val f = facts.objs().find { it.s("mac_id").equals(mac, true) } ?: obj("mac_id" to mac).also { facts.add(it) }
        val fresh = f.i("is_register") != 1
        if (fresh) f.put("is_register" to 1, "factory_sn" to j.i("factory_sn"), "feature_version" to j.i("feature_version"),
            "model" to j.i("model"), "factory_sn_code" to "F%d-%s".format(j.i("factory_sn"), mac.replace(":", "").takeLast(6)),
            "create_time" to nowStr())
        val mobile = lockByMac(mac)?.let(::adminOf)?.let { userById(it.i("uid"))?.s("mobile") } ?: ""
        return obj("create_time" to if (fresh) "0" else f.s("create_time"), "manageMobile" to mobile, "factory_sn" to f.i("factory_sn"),
            "factory_sn_code" to f.s("factory_sn_code"), "feature_version" to f.i("feature_version"), "model" to f.i("model"))
    }

    internal fun deviceList(u: JsonObject, j: JsonObject): JsonObject {
        val uid = u.i("uid")
        val big = j.i("big_lock_type")
        val cat = j.s("room_category_id").toIntOrNull() ?: 0
        var items = manages.objs().filter { it.i("uid") == uid }.map(::device).filter { d ->
            (big == 0 || d.s("big_lock_type").toIntOrNull() == big) &&
                (cat == 0 || d.i("room_category_id") == cat || category(d.i("room_category_id"))?.i("parent_id") == cat)
        }
        if (j.i("dispenser") == 1 && (big == 0 || big == 11) && cat == 0)
            items = items + senders.objs().filter { it.i("uid") == uid }.map(::senderDevice)
        if (cat == 0) items = items + table("gateways").objs().filter { it.i("uid") == uid }.map(::gatewayDevice)
            .filter { big == 0 || it.s("big_lock_type").toIntOrNull() == big }
        val q = j.s("searchData")
        if (q.isNotEmpty()) items = items.filter { d -> listOf("note", "bluetooth", "mac_id", "title").any { d.s(it).contains(q, true) } }
        val field = j.s("sort_field").takeIf { it in listOf("note", "create_time", "quantity") } ?: "note"
        items = if (field == "quantity") items.sortedBy { it.d(field) } else items.sortedBy { it.s(field) }
        if (j.s("sort_type") == "desc") items = items.reversed()
        return obj("lockList" to page(items, j),
            "category_list" to categories.objs().filter { it.i("uid") == uid }.map { shape(Category::class.java, it) })
    }

    internal fun accessList(u: JsonObject, j: JsonObject, adminOnly: Boolean) = page(manages.objs()
        .filter { it.i("uid") == u.i("uid") && (!adminOnly || it.i("is_admin") >= 1) }.map(::device)
        .filter { it.s("big_lock_type").toIntOrNull() == 2 }, j)

    internal fun passList(u: JsonObject, j: JsonObject): List<JsonObject> {
        val m = myManage(u.i("uid"), j.i("manage_id"))
        val type = j.i("type")
        val src = when (type) { 1 -> passwords; 3 -> cards; else -> JsonArray() }
        return src.objs().filter { it.i("manage_id") == m.i("manage_id") && it.i("status") == 1 }.map { c ->
            val owner = userById(c.i("uid")) ?: JsonObject()
            shape(GBean::class.java, c.deepCopy().put("manager_id" to c.i("manage_id"), "type" to type,
                "nickname" to owner.s("nickname"), "avatar" to owner.s("avatar")))
        }
    }

    // ---------------------------------------------------------------- card senders

    internal fun sender(u: JsonObject, j: JsonObject, create: Boolean): JsonObject {
        val mac = j.s("mac_id").uppercase().ifEmpty { no("MAC地址不能为空") }
        val d = senders.objs().find { it.s("mac_id").equals(mac, true) }
        if (d != null && d.i("uid") != u.i("uid")) no("该发卡器已被其他账号绑定")
        return d ?: if (!create) no("发卡器不存在") else obj("sender_id" to nextId(senders, "sender_id"), "uid" to u.i("uid"),
            "mac_id" to mac, "isOnline" to 0, "create_time" to nowStr()).also { senders.add(it) }
    }

    /** Stores the non-empty fields sent; a sender with a WiFi name set is online. */
    internal fun senderFields(d: JsonObject, j: JsonObject) = d.apply {
        listOf("model", "title", "note", "name", "password").forEach { if (j.s(it).isNotEmpty()) put(it to j.s(it)) }
        if (s("name").isNotEmpty()) put("isOnline" to 1)
    }

    // ---------------------------------------------------------------- cards

    /** The lock (mac_id) and the user's manage record on it (manage_id), with a sane validity window. */
    internal fun cardPlace(u: JsonObject, j: JsonObject): Pair<JsonObject, JsonObject> {
        val l = lock(j.s("mac_id"))
        val m = myManage(u.i("uid"), j.i("manage_id"))
        if (m.i("lock_id") != l.i("lock_id")) no("授权记录与门锁不符")
        if (j.i("end_time") != 0 && j.i("end_time") < j.i("start_time")) no("结束时间必须大于开始时间")
        return l to m
    }

    internal fun addCard(u: JsonObject, j: JsonObject, active: Boolean, via: String): JsonObject {
        val (l, m) = cardPlace(u, j)
        val num = j.s("card_num").uppercase()
        if (!num.matches(Regex("[0-9A-F]{2,32}"))) no("卡号格式错误")
        val same = cards.objs().filter { it.i("lock_id") == l.i("lock_id") && it.s("card_num").equals(num, true) }
        if (same.any { it.i("status") == 1 }) no("该卡已添加")
        same.forEach { cards.remove(it) } // an earlier try that the lock never confirmed
        return obj("card_id" to nextId(cards, "card_id"), "lock_id" to l.i("lock_id"), "manage_id" to m.i("manage_id"),
            "uid" to u.i("uid"), "card_num" to num, "card_type" to (j.i("type").takeIf { it in 1..2 } ?: if (num.length <= 8) 1 else 2),
            "start_time" to j.i("start_time"), "end_time" to j.i("end_time"), "note" to j.s("note"), "status" to if (active) 1 else 0,
            "via" to via, "create_time" to nowStr(), "update_time" to nowStr()).also { cards.add(it) }
    }

    internal fun cardFrames(c: JsonObject) = frames(3, "07" to hex(c.i("uid"), 4), "08" to hex(c.i("card_id"), 4),
        "0d" to hex(c.i("card_type"), 1), "10" to c.s("card_num").let { if (it.length % 2 == 1) "0$it" else it },
        "0b" to hex(c.i("start_time"), 4), "0c" to hex(c.i("end_time"), 4))

    internal fun pendingCard(u: JsonObject, j: JsonObject, via: String) = addCard(u, j, false, via).let { c ->
        obj("sendLockData" to cardFrames(c), "card_id" to c.i("card_id"), "is_update" to 0)
    }

    // ---------------------------------------------------------------- settings

    internal val settings = mapOf(
        "passageway" to Setting(1, "passageway", "11", 2, "value"),
        "doubleAuth" to Setting(2, "double_auth", "12", 1, "value"),
        "preventOpen" to Setting(3, "prevent_open", "13", 1, "value"),
        "cardEncryption" to Setting(4, "card_encryption", "14", 1, "value"),
        "setVolume" to Setting(5, "volume", "15", 100, "type"),
        "setDirection" to Setting(7, "direction_opendoor", "16", 1, "value"),
        "setAllowReset" to Setting(8, "is_reset", "17", 1, "type"),
        "setLanguage" to Setting(9, "language", "18", 1, "type"),
    )

    /** Stores the new value at once; the last confirmed one is kept in "before" until setCallBack settles it. */
    internal fun set(u: JsonObject, j: JsonObject, s: Setting): JsonArray {
        val l = lock(j.s("mac_id"))
        admin(u.i("uid"), l)
        val v = j.i(s.param)
        if (v !in 0..s.max) no("设置值错误")
        val before = l.getAsJsonObject("before") ?: JsonObject().also { l.add("before", it) }
        if (!before.has(s.field)) before.addProperty(s.field, l.i(s.field))
        l.put(s.field to v)
        return frames(5, s.key to hex(v, 1))
    }

    internal fun setCallBack(u: JsonObject, j: JsonObject): String {
        val l = lock(j.s("mac_id"))
        admin(u.i("uid"), l)
        val s = settings.values.find { it.setType == j.i("setType") } ?: no("设置类型错误")
        val ok = j.i("result_Type") == 1
        if (ok && j.i("value") !in 0..s.max) no("设置值错误")
        val before = l.getAsJsonObject("before")?.remove(s.field)
        l.put(s.field to if (ok) j.i("value") else before?.asInt ?: l.i(s.field),
            "last_callback" to obj("setType" to s.setType, "result" to j.i("result_Type"), "value" to j.i("value"), "time" to nowStr()))
        return if (ok) "设置成功" else "设置失败，已恢复原设置"
    }

    // ---------------------------------------------------------------- dispatch

    internal val api: Map<String, Handler> = mapOf<String, Handler>(
        // FactModel
        "getFact" to { _, j ->
            val f = facts.objs().find { it.s("mac_id").equals(j.s("mac_id"), true) }
            val reg = f?.i("is_register") ?: 0
            obj("isRegister" to reg, "factorySn" to if (reg == 1) f!!.s("factory_sn_code") else "")
        },
        "check" to { _, j -> check(j) },
        // GModel
        "getPassList2" to { u, j -> passList(u, j) },
        // DeviceListModel
        "getDeviceList" to { u, j -> deviceList(u, j) },
        "getAccessControlList" to { u, j -> accessList(u, j, false) },
        "getAccessControlList2" to { u, j -> accessList(u, j, true) },
        "deleteDevice" to { u, j ->
            val m = myManage(u.i("uid"), j.i("manage_id"))
            if (m.i("lock_id") != j.i("lock_id")) no("设备不存在")
            manages.remove(m)
            listOf(cards, passwords).forEach { a -> a.removeWhere { it.i("manage_id") == m.i("manage_id") } }
            "删除成功"
        },
        "getMyInfo" to { u, _ -> shape(UserInfo::class.java, u) },
        "deleteCardSender" to { u, j -> senders.remove(sender(u, j, false)); "删除成功" },
        // AddLoackModel
        "addLock" to { u, j ->
            val m = bind(u, j)
            if (j.s("note").isNotEmpty()) lockById(m.i("lock_id"))!!.put("note" to j.s("note"))
            m.s("manage_id")
        },
        "addAdmin" to { u, j -> addAdmin(u, j) },
        "addSuccess" to { u, j -> bind(u, j).s("manage_id") },
        "addSuccessNew" to { u, j -> deviceInfo(bind(u, j)) },
        "addCardSender" to { u, j -> shape(DeviceInfo::class.java, senderFields(sender(u, j, true), j)) },
        "updateCardSender" to { u, j -> senderFields(sender(u, j, false), j); "修改成功" },
        "updateElevatorFloorNum" to { u, j ->
            val l = lock(j.s("mac_id"))
            val m = admin(u.i("uid"), l)
            if (j.i("floor_num") !in 1..255) no("楼层数错误")
            l.put("floor_num" to j.i("floor_num"))
            deviceInfo(m)
        },
        // AddCardModel
        "addCardStepOne" to { u, j -> cardPlace(u, j); frames(2, "0b" to hex(j.i("start_time"), 4), "0c" to hex(j.i("end_time"), 4)) },
        "addCardStepTwo" to { u, j -> pendingCard(u, j, "ble") },
        "addCardStepTwo2" to { u, j -> pendingCard(u, j, if (j.i("isGateWay") == 1) "gateway" else "ble") },
        "addOneCard" to { u, j -> cardFrames(addCard(u, j, true, "ble")) },
        "addCardStepTwoAccessControl" to { u, j -> addCard(u, j, true, if (j.i("is_lora") == 1) "lora" else "wifi"); "添加成功" },
        "addCardInGateway" to { u, j -> addCard(u, j, true, "gateway"); "添加成功" },
        "notifyCard" to { u, j ->
            val c = cards.objs().find { it.i("card_id") == j.i("card_id") } ?: no("卡不存在")
            if (lockById(c.i("lock_id"))?.let { manageOf(u.i("uid"), it) } == null) no("无权操作该卡")
            when (j.s("action")) {
                "add" -> { c.put("status" to 1, "update_time" to nowStr()); "添加成功" }
                "remove" -> { cards.remove(c); "删除成功" }
                else -> no("未知操作")
            }
        },
        "removeCardByCardNumAndLockId" to { u, j ->
            val l = lockById(j.i("lock_id")) ?: no("门锁不存在")
            manageOf(u.i("uid"), l) ?: no("无权操作该门锁")
            if (cards.removeWhere { it.i("lock_id") == l.i("lock_id") && it.s("card_num").equals(j.s("card_num"), true) } == 0) no("卡不存在")
            "删除成功"
        },
        // SetModel
        "lockInfo" to { u, j -> device(myManage(u.i("uid"), j.i("manage_id"))) },
        "lockSet" to { u, j -> admin(u.i("uid"), lock(j.s("mac_id"))); frames(6) },
        "setCallBack" to { u, j -> setCallBack(u, j) },
        "setLora" to { u, j ->
            val l = lockById(j.i("lock_id")) ?: no("门锁不存在")
            admin(u.i("uid"), l)
            l.put("lora_id" to j.s("lora_id").ifEmpty { no("LoRa编号不能为空") })
            "设置成功"
        },
    ) + settings.mapValues { (_, s) -> { u: JsonObject, j: JsonObject -> set(u, j, s) } } +
        accountApi() + gatewayApi() + lockApi() + pinApi() + cardApi() + bioApi() + userApi()
}

/** Serves until killed: args[0] port (8080), args[1] seed file (stubs/lockserver/seed.json). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val seed = File(args.getOrNull(1) ?: "stubs/lockserver/seed.json")
    val bound = LockServer(seed).start(port)
    println("lock server listening on http://127.0.0.1:$bound/")
}
