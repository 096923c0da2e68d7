// Stand-in for the door locks, card sender and gateway the app reaches over BLE (through the FastBle stand-in), for running and testing the app on this machine.
package locksim

/*
 * The devices and their first state come from stubs/locksim/locks.json (system property xyyd.locks);
 * LockSim.reset() goes back to it. BleManager (stubs/com/clj/fastble) scans them, connects to them,
 * writes to them and hands on their notifications.
 *
 * A lock takes frames 4c 00 LEN 01 MSGID COUNT {len key value}* CRC16 (ProtocalUtils.objectParse16array),
 * in packets, and answers 4c 00 LEN 02 MSGID COUNT ... CRC16 with the same MSGID, in notifications of
 * MTU - 3 bytes (20 by default), only while notifications are on. Key 02 of a plain answer: 00 done
 * (4c000b020a0103020067a9), 01 refused, 02 not understood (or a bad CRC), 06 no such card, PIN,
 * fingerprint, face or palm (4c000b020a010302062ea8). Keys and ops are those of stubs/lockserver.
 * Everything but a bind and the clock is refused while no admin is bound.
 *
 *   op (key 01)  the lock                                   answers
 *   01 bind      admin key 09, admin user 07 (refused when    02
 *                another key is bound)
 *   02 read card the card on the reader                     when there is one: 10 = its number, after
 *                                                           0d = 02 when longer than 4 bytes
 *   03 add card  by number 10 (id 08, user 07, 0b-0c)       02
 *   04 del card  by number 10                               02 = 00 / 06
 *   05 set       keys 11-18 (11: 0-2, 15: 0-100, else 0-1)  02 (01 when out of range)
 *   06 report    -                                          20 = keys 11-18, battery, users, PINs,
 *                                                           cards (1 byte each), log size (2 bytes)
 *   07 open      user 07 within 0b-0c by the lock's clock,   02 = 00, and a log record (way 1); else
 *                unless the user may not open or jammed      4c000e020a02030201030b8531e7
 *   31 / 33      enrol fingerprint / face 31 (user 07,       02 = 00; then, once notifications are on,
 *                0b-0c), as fingerOutcome / faceOutcome      a report per step under key 17 / 25
 *   37           enrol palm 31, as palmOutcome               02 = 00; then 4c000b020a 1d ST ID ID CRC
 *   32 34 38 36  delete fingerprint / face / palm / remote   02 = 00 / 06
 *                face 31
 *   35           give remote face 31 to user 07 (0b-0c)      02 = 00 / 06
 *   39 3a 3b     face sync: 31 is face 33 (n, count); 3a     nothing; after the 3a of the last face
 *                its image 32; 3b forget remote faces        4c000b020a 94 00 COUNT 00 CRC
 *   41 / 42      add PIN 41 = 42 (user 07, 0b-0c) / delete   02 / 02 = 00 / 06
 *   50           forget users, PINs and cards a sync brought 02
 *   51 / 52      set user 07 (53, 0b-0c, may open 51, role   02
 *                52) / admin PIN 42
 *   53           -                                          19 = first record 54 (4 bytes), records
 *                                                           held (2); 1a = up to 16 records from 54:
 *                                                           time (4), user (4), way (1)
 *   54 reset     when 09 is the admin key and key 17 is 0:   02 (01 when not)
 *                no admin, users, cards, PINs, bio, log
 *   frames without 01, by key: 50 (a command of a sync: 01=50, 51, 41 or 03 and its keys), 0a (clock:
 *   4 bytes little-endian epoch seconds, MyApp.resetTime), 2a (the lock answers 2a = its clock, little-
 *   endian), 2b (ladder floor and action), and MyApp's own: 09 (addAdministor: bind, user 0),
 *   06 (openLock with the admin key), 05 (reset with the admin key), 03 (updatePswd: admin PIN),
 *   22 (addPassword: PIN id 0): 02 each.
 * A report under key 17 or 25: 16 bytes, AES-128/ECB under the admin key, plain: id 31 (4 bytes),
 * status (00 done, 01-04 fingerprint or 01-05 face steps, fe failed, ff timed out), then 00s.
 *
 * The card sender takes ASCII text ("WIFI=name,pwd", "OTA=!"; a write ends when no packet follows)
 * and answers, once notifications are on, "WiFi Set OK!" (or "WiFi Set Fail!" when wifiOk is false),
 * "OTA Start!", else "ERROR!". The gateway answers each frame 02 = 00.
 *
 * Hooks for a test or a run: Device.inRange (false: not scanned, its link drops); Lock.presentCard,
 * defaultCard (read when no card was presented; the first free number from it; null: a read waits for
 * presentCard), fingerOutcome / faceOutcome / palmOutcome (OK, FAIL, TIMEOUT), jammed (opens refused),
 * openBy(way, uid) (an opening at the door, for the log), clockSkew; CardSender.wifiOk.
 */

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rennovo.xyyd.bean.BleData
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.CRC
import com.rennovo.xyyd.utils.ProtocalUtils
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object LockSim {
    private var loaded: List<Device>? = null

    val devices: List<Device> get() = loaded ?: load().also { loaded = it }

    fun device(mac: String): Device? = devices.find { it.mac.equals(mac, true) }

    fun lock(mac: String): Lock = device(mac) as? Lock ?: error("no lock $mac")

    fun sender(mac: String): CardSender = device(mac) as? CardSender ?: error("no card sender $mac")

    /** Every device anew, as the data file has it. */
    fun reset() {
        loaded = null
    }

    private fun load(): List<Device> {
        val file = File(System.getProperty("xyyd.locks") ?: "stubs/locksim/locks.json")
        return JsonParser.parseString(file.readText()).asJsonObject.getAsJsonArray("devices").map {
            val j = it.asJsonObject
            when (j.s("kind")) {
                "lock" -> Lock(j)
                "sender" -> CardSender(j)
                else -> Gateway(j)
            }
        }
    }
}

/** The phone's end of a connection, given by the FastBle stand-in. */
interface Phone {
    fun notified(packet: ByteArray)
    fun linkLost()
}

abstract class Device(j: JsonObject) {
    val name = j.s("name")
    val mac = j.s("mac").uppercase()
    val rssi = j.i("rssi")
    var battery = j.i("battery")
    private val fw = j.i("fw")
    private val tag = j.s("tag")
    private val alarm = j.i("alarm")
    private val mode = j.i("mode")
    private val fwb = j.i("fwb")
    private val fpd = j.s("fpd")

    var inRange = true
        set(v) {
            field = v
            if (!v) phone?.linkLost()
        }
    var mtu = 23
    abstract val service: String
    abstract val writeUuid: String
    abstract val notifyUuid: String
    protected open val bound = false

    private var phone: Phone? = null
    private var notifying = false
    private val held = ArrayList<ByteArray>()

    fun scanRecord(): ByteArray {
        val hex = "0201061aff5859" + hex(battery, 1) + (if (bound) "01" else "00") + mac.replace(":", "") +
            "534c" + hex(fw, 1) + hex(battery, 1) + "00".repeat(6) + tag + hex(alarm, 1) +
            hex(mode, 1) + hex(fwb, 1) + fpd
        val n = name.toByteArray()
        return (ByteTool.hexStringToBytes(hex)!! + byteArrayOf((n.size + 1).toByte(), 9) + n).copyOf(62)
    }

    fun connected(p: Phone) {
        phone = p
    }

    open fun disconnected() {
        phone = null
        notifying = false
        held.clear()
        mtu = 23
    }

    fun notifyOn() {
        notifying = true
        held.toList().also { held.clear() }.forEach { send(it) }
    }

    fun notifyOff() {
        notifying = false
    }

    abstract fun write(packet: ByteArray)

    /** Out at once, in notifications of mtu - 3 bytes; lost while notifications are off. */
    protected fun send(frame: ByteArray) {
        val p = phone ?: return
        if (notifying) frame.asList().chunked(mtu - 3).forEach { p.notified(it.toByteArray()) }
    }

    /** What the hardware reports by itself (a card read, an enrolment step): kept until notifications are on. */
    protected fun later(frame: ByteArray) {
        if (phone == null) return
        if (notifying) send(frame) else held += frame
    }
}

/** A device that takes lock frames. */
abstract class FrameDevice(j: JsonObject) : Device(j) {
    override val service = Constants.UUID_SERVICE
    override val writeUuid = Constants.UUID_WRITE
    override val notifyUuid = Constants.UUID_NOTIFY
    private var rx = ByteArray(0)

    override fun disconnected() {
        super.disconnected()
        rx = ByteArray(0)
    }

    override fun write(packet: ByteArray) {
        rx += packet
        while (rx.size >= 3) {
            val len = (rx[1].toInt() and 0xff shl 8) or (rx[2].toInt() and 0xff)
            if (rx[0] != 0x4c.toByte() || len < 8) {
                rx = ByteArray(0)
                return
            }
            if (rx.size < len) return
            val hex = ByteTool.bytesToHex(rx.copyOf(len))
            rx = rx.copyOfRange(len, rx.size)
            val id = hex.substring(8, 10)
            if (CRC.CRC16_Lock(hex.substring(2, hex.length - 4).chunked(2)) != hex.takeLast(4)) send(frame(id, "02" to BAD))
            else answer(id, ProtocalUtils.parse16ToObject(hex.dropLast(4)).mapStr!!)
        }
    }

    /** Answers a frame of message id [id] and attributes [m] (hex, keys in lower case). */
    protected abstract fun answer(id: String, m: Map<String, String>)
}

class Gateway(j: JsonObject) : FrameDevice(j) {
    override fun answer(id: String, m: Map<String, String>) = send(frame(id, "02" to DONE))
}

class Lock(j: JsonObject) : FrameDevice(j) {
    class User(val manageId: Int, val from: Long, val until: Long, val mayOpen: Boolean, val role: Int, val bySync: Boolean)
    class Card(val id: Int, val uid: Int, val from: Long, val until: Long, val bySync: Boolean)
    class Pin(val digits: String, val uid: Int, val from: Long, val until: Long, val bySync: Boolean)
    class Bio(val uid: Int, val from: Long, val until: Long)
    class RemoteFace(val image: String) {
        var owner: Bio? = null
    }
    class Entry(val time: Long, val uid: Int, val way: Int)
    enum class Outcome { OK, FAIL, TIMEOUT }

    var adminKey: String? = j.s("adminKey").ifEmpty { null }
    var adminUid = j.i("adminUid")
    var adminPin = ""
    val users = mutableMapOf<Int, User>() // by user id
    val cards = mutableMapOf<String, Card>() // by number, upper-case hex
    val pins = mutableMapOf<Int, Pin>() // by id on the server
    val fingerprints = mutableMapOf<Int, Bio>() // these four by id on the server
    val faces = mutableMapOf<Int, Bio>()
    val palms = mutableMapOf<Int, Bio>()
    val remoteFaces = mutableMapOf<Int, RemoteFace>()
    val settings = mutableMapOf<String, Int>()
    val log = mutableListOf<Entry>()
    var clockSkew = j.l("clockSkew")
    var floor = ""

    var fingerOutcome = Outcome.OK
    var faceOutcome = Outcome.OK
    var palmOutcome = Outcome.OK
    var defaultCard: String? = "5566AABB"
    var jammed = false
    private var onReader: String? = null
    private var reading: String? = null
    private var syncing = Triple(0, 0, 0) // the last 39: face id, its number, the count

    override val bound get() = adminKey != null

    init {
        j.loadSettings(this)
        j.arr("users").forEach { users[it.i("uid")] = User(it.i("manageId"), it.l("from"), it.l("until"), it.i("mayOpen") == 1, it.i("role"), false) }
        j.arr("cards").forEach { cards[it.s("number").uppercase()] = Card(it.i("id"), it.i("uid"), it.l("from"), it.l("until"), false) }
        j.arr("pins").forEach { pins[it.i("id")] = Pin(it.s("digits"), it.i("uid"), it.l("from"), it.l("until"), false) }
        j.arr("log").forEach { log += Entry(it.l("time"), it.i("uid"), it.i("way")) }
    }

    fun clock() = System.currentTimeMillis() / 1000 + clockSkew

    /** A card laid on the reader: read now if a read is waiting, else at the next one. */
    fun presentCard(number: String) {
        onReader = number.uppercase().let { if (it.length % 2 == 1) "0$it" else it }
        reading?.let { read(it) }
    }

    /** An opening at the door itself (way 2 PIN, 3 card, 4 fingerprint, 5 face, 6 palm, 7 key). */
    fun openBy(way: Int, uid: Int) {
        log += Entry(clock(), uid, way)
    }

    override fun answer(id: String, m: Map<String, String>) {
        val op = m["01"]
        val result = when {
            op == "01" || op == null && "09" in m -> bind(m.int("07"), m["09"])
            op == null && "0a" in m -> DONE.also { clockSkew = littleEndian(m["0a"]!!.take(8)) - System.currentTimeMillis() / 1000 }
            op == null && "2a" in m -> null.also { send(frame(id, "2a" to hex(clock(), 4).chunked(2).reversed().joinToString(""))) }
            adminKey == null -> REFUSED
            op != null -> command(id, op, m)
            "50" in m -> BleData().also { ProtocalUtils.getAttrValue(m["50"]!!, it) }.mapStr!!.let { c ->
                when (c["01"]) {
                    "50" -> forgetSynced()
                    "51" -> user(c, true)
                    "41" -> pin(c, true)
                    "03" -> card(c, true)
                    else -> BAD
                }
            }
            "2b" in m -> DONE.also { floor = m["2b"]!! }
            "06" in m -> null.also { open(id, 0, 0, 0, m["06"].equals(adminKey, true)) }
            "05" in m -> reset(m["05"])
            "03" in m -> DONE.also { adminPin = m["03"]!! }
            "22" in m -> DONE.also { pins[0] = Pin(m["22"]!!, 0, 0, 0, false) }
            else -> BAD
        }
        result?.let { send(frame(id, "02" to it)) }
    }

    /** The result code to answer with, or null when answered otherwise. */
    private fun command(id: String, op: String, m: Map<String, String>): String? = when (op) {
        "02" -> null.also { reading = id; read(id) }
        "03" -> card(m, false)
        "04" -> found(cards.remove(m["10"].orEmpty().uppercase()))
        "05" -> set(m)
        "06" -> null.also { send(frame(id, "20" to report())) }
        "07" -> null.also { open(id, m.int("07"), m.num("0b"), m.num("0c"), true) }
        "31" -> null.also { enrol(id, m, fingerprints, fingerOutcome, "17", 4) }
        "33" -> null.also { enrol(id, m, faces, faceOutcome, "25", 5) }
        "37" -> null.also {
            send(frame(id, "02" to DONE))
            later(event(id, "1d", status(palmOutcome), m.int("31") and 0xffff))
            if (palmOutcome == Outcome.OK) palms[m.int("31")] = bio(m)
        }
        "32" -> found(fingerprints.remove(m.int("31")))
        "34" -> found(faces.remove(m.int("31")))
        "38" -> found(palms.remove(m.int("31")))
        "36" -> found(remoteFaces.remove(m.int("31")))
        "35" -> found(remoteFaces[m.int("31")]?.also { it.owner = bio(m) })
        "39" -> null.also { m["33"].orEmpty().padEnd(4, '0').let { syncing = Triple(m.int("31"), it.take(2).toInt(16), it.drop(2).toInt(16)) } }
        "3a" -> null.also {
            remoteFaces[m.int("31")] = RemoteFace(String(ByteTool.hexStringToBytes(m["32"]) ?: ByteArray(0)))
            if (syncing.first == m.int("31") && syncing.second == syncing.third) send(event(id, "94", DONE, remoteFaces.size shl 8))
        }
        "3b" -> null.also { remoteFaces.clear() }
        "41" -> pin(m, false)
        "42" -> found(pins.remove(m.int("41")))
        "50" -> forgetSynced()
        "51" -> user(m, false)
        "52" -> DONE.also { adminPin = m["42"].orEmpty() }
        "53" -> null.also {
            val first = m.int("54")
            send(frame(id, "19" to hex(first, 4) + hex(log.size, 2),
                "1a" to log.drop(first).take(16).joinToString("") { hex(it.time, 4) + hex(it.uid, 4) + hex(it.way, 1) }))
        }
        "54" -> reset(m["09"])
        else -> BAD
    }

    private fun bind(uid: Int, key: String?): String {
        if (key == null) return BAD
        if (adminKey != null && !key.equals(adminKey, true)) return REFUSED
        adminKey = key
        adminUid = uid
        users[uid] = User(0, 0, 0, true, 1, false)
        return DONE
    }

    private fun reset(key: String?): String {
        if (settings["17"] == 1 || !key.equals(adminKey, true)) return REFUSED
        adminKey = null
        adminUid = 0
        adminPin = ""
        listOf(users, cards, pins, fingerprints, faces, palms, remoteFaces).forEach { it.clear() }
        log.clear()
        JsonObject().loadSettings(this)
        return DONE
    }

    private fun open(id: String, uid: Int, from: Long, until: Long, allowed: Boolean) {
        val now = clock()
        if (!allowed || jammed || users[uid]?.mayOpen == false || from != 0L && now < from || until != 0L && now > until)
            return send(frame(id, "02" to REFUSED, "0b" to "85"))
        log += Entry(now, uid, 1)
        send(frame(id, "02" to DONE))
    }

    private fun read(id: String) {
        val number = onReader ?: defaultCard?.let { first ->
            generateSequence(first.uppercase()) { "%0${it.length}X".format(it.toLong(16) + 1) }.first { it !in cards }
        } ?: return
        onReader = null
        reading = null
        later(if (number.length <= 8) frame(id, "10" to number) else frame(id, "0d" to "02", "10" to number))
    }

    private fun enrol(id: String, m: Map<String, String>, into: MutableMap<Int, Bio>, outcome: Outcome, key: String, steps: Int) {
        send(frame(id, "02" to DONE))
        val codes = when (outcome) {
            Outcome.OK -> (1..steps).map { hex(it, 1) } + DONE
            Outcome.FAIL -> listOf("01", "fe")
            Outcome.TIMEOUT -> listOf("ff")
        }
        codes.forEach { later(frame(id, key to aes(m["31"].orEmpty().padStart(8, '0') + it + "00".repeat(11)))) }
        if (outcome == Outcome.OK) into[m.int("31")] = bio(m)
    }

    private fun aes(plain: String): String = Cipher.getInstance("AES/ECB/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteTool.hexStringToBytes(adminKey), "AES"))
        ByteTool.bytesToHex(doFinal(ByteTool.hexStringToBytes(plain)))
    }

    private fun set(m: Map<String, String>): String {
        val keys = m.keys.filter { it in SETTINGS }
        if (keys.isEmpty() || keys.any { m.int(it) !in 0..(if (it == "11") 2 else if (it == "15") 100 else 1) }) return REFUSED
        keys.forEach { settings[it] = m.int(it) }
        return DONE
    }

    private fun report() = SETTINGS.joinToString("") { hex(settings[it] ?: 0, 1) } + hex(battery, 1) +
        hex(users.size, 1) + hex(pins.size, 1) + hex(cards.size, 1) + hex(log.size, 2)

    private fun card(m: Map<String, String>, bySync: Boolean): String {
        val number = m["10"]?.uppercase() ?: return BAD
        cards[number] = Card(m.int("08"), m.int("07"), m.num("0b"), m.num("0c"), bySync)
        return DONE
    }

    private fun pin(m: Map<String, String>, bySync: Boolean): String {
        pins[m.int("41")] = Pin(m["42"] ?: return BAD, m.int("07"), m.num("0b"), m.num("0c"), bySync)
        return DONE
    }

    private fun user(m: Map<String, String>, bySync: Boolean): String {
        users[m.int("07")] = User(m.int("53"), m.num("0b"), m.num("0c"), m.int("51") == 1, m.int("52"), bySync)
        return DONE
    }

    private fun forgetSynced(): String {
        users.values.removeAll { it.bySync }
        pins.values.removeAll { it.bySync }
        cards.values.removeAll { it.bySync }
        return DONE
    }

    private fun bio(m: Map<String, String>) = Bio(m.int("07"), m.num("0b"), m.num("0c"))

    private fun found(removed: Any?) = if (removed != null) DONE else NONE

    private fun status(o: Outcome) = when (o) {
        Outcome.OK -> DONE
        Outcome.FAIL -> "fe"
        Outcome.TIMEOUT -> "ff"
    }
}

class CardSender(j: JsonObject) : Device(j) {
    override val service = Constants.UUID_CARD_SENDER_SERVICE
    override val writeUuid = Constants.UUID_CARD_SENDER_OPT
    override val notifyUuid = Constants.UUID_CARD_SENDER_OPT
    var wifiOk = true
    var ssid = ""
    var password = ""
    private var text = ByteArray(0)
    private var packets = 0

    override fun disconnected() {
        super.disconnected()
        text = ByteArray(0)
    }

    override fun write(packet: ByteArray) {
        text += packet
        val n = ++packets
        Handler(Looper.getMainLooper()).post { if (n == packets && text.isNotEmpty()) take() }
    }

    private fun take() {
        val t = String(text, Charsets.US_ASCII)
        text = ByteArray(0)
        val reply = when {
            t.startsWith("WIFI=") && wifiOk -> "WiFi Set OK!".also {
                ssid = t.drop(5).substringBefore(',')
                password = t.substringAfter(',')
            }
            t.startsWith("WIFI=") -> "WiFi Set Fail!"
            t == "OTA=!" -> "OTA Start!"
            else -> "ERROR!"
        }
        later(reply.toByteArray(Charsets.US_ASCII))
    }
}

private const val DONE = "00"
private const val REFUSED = "01"
private const val BAD = "02"
private const val NONE = "06"
private val SETTINGS = (0x11..0x18).map { hex(it, 1) }

private fun hex(n: Int, bytes: Int) = hex(n.toLong(), bytes)
private fun hex(n: Long, bytes: Int): String = "%0${bytes * 2}x".format(n and (1L shl bytes * 8) - 1)

/** An answer: 4c 00 LEN 02 [id] COUNT {len key value}* CRC16. */
private fun frame(id: String, vararg kv: Pair<String, String>): ByteArray {
    val body = kv.joinToString("") { (k, v) -> hex(2 + v.length / 2, 1) + k + v }
    return sealed("00" + hex(8 + body.length / 2, 1) + "02" + id + hex(kv.size, 1) + body)
}

/** An 11-byte event frame: 4c 00 0b 02 [id] [code] [status] [p, 2 bytes] CRC16. */
private fun event(id: String, code: String, status: String, p: Int) = sealed("000b02$id$code$status" + hex(p, 2))

private fun sealed(h: String) = ByteTool.hexStringToBytes("4c" + h + CRC.CRC16_Lock(h.chunked(2)))!!

private fun littleEndian(h: String) = h.chunked(2).reversed().joinToString("").toLong(16)

private fun Map<String, String>.num(k: String) = this[k]?.toLongOrNull(16) ?: 0L
private fun Map<String, String>.int(k: String) = num(k).toInt()

private fun JsonObject.s(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
private fun JsonObject.l(k: String): Long = s(k).toLongOrNull() ?: 0L
private fun JsonObject.i(k: String): Int = l(k).toInt()
private fun JsonObject.arr(k: String): List<JsonObject> = getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()

/** The lock's settings from "settings" (keys 11-18; volume 50 when missing). */
private fun JsonObject.loadSettings(lock: Lock) {
    val o = getAsJsonObject("settings") ?: JsonObject()
    SETTINGS.forEach { lock.settings[it] = o.get(it)?.asInt ?: if (it == "15") 50 else 0 }
}
