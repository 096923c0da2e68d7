package com.rennovo.xyyd.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.clj.fastble.BleManager
import com.rennovo.xyyd.R
import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.AddPinAdmianActivity
import com.rennovo.xyyd.activity.LimitPswdActivity
import com.rennovo.xyyd.activity.PinManageActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.mvp.presenter.DeviceInfoPresenter
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.view.DeviceInfoView
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import com.yanzhenjie.recyclerview.swipe.SwipeSwitch
import locksim.LockSim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import lockserver.s
import tcpcheck.TcpCheckServer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** PINs and temporary PINs, from the lock's PIN screen as BluetoothActivity opens it (pinClick). */
class PinTest : ServerTest() {

    /**
     * One TCP check server serves all tests in this class. It starts on the first read of tcpPort,
     * on port 0 so the system picks a free port, and later reads reuse that port.
     */
    companion object {
        val tcp = TcpCheckServer()
        val tcpPort by lazy { tcp.start(0) }
        const val MAC = "C0:FF:EE:00:00:01"
    }

    /**
     * Runs before every test, since SlowTcp and tcp.faults change state that outlives a test.
     */
    @Before
    fun quiet() = quietStandIns(tcp, tcpPort)

    /** BluetoothActivity.pinClick's extras; [gateway], [lora] and [wifi] as its DeviceInfo and Device give them for such a lock. */
    private fun openPins(gateway: Int = -1, lora: Int = -1, wifi: Int = -1): PinManageActivity {
        // Loads the seed lock through the same presenters the app uses, so the intent carries the
        // server's own values.
        val (device, info) = seedLock(uid, MAC)
        // Overrides AccessControlOnline, which the isWifi extra below reads.
        if (wifi >= 0) device.AccessControlOnline = wifi
        // A negative argument means the value comes from the device details; lora goes as a
        // string, gateway as an int.
        val intent = Intent().putExtra("device", device).putExtra("id", device.manage_id).putExtra("lock_id", info.lock_id)
            .putExtra("lora", (if (lora >= 0) lora else info.isLoraType).toString())
            .putExtra("gateway", if (gateway >= 0) gateway else info.isGatewayType)
            .putExtra("isWifi", device.AccessControlOnline)
            .putExtra("isAccessControl", if (device.big_lock_type == "02" || device.big_lock_type == "2") 1 else 0)
            .putExtra("show", info.is_show).putExtra("s", device.start_time).putExtra("e", device.end_time)
        // The adapter is set once the list has loaded, so callers can read mList right away.
        return Screens.open(PinManageActivity::class.java, intent).also { a -> Screens.until(LONG) { a.adapter != null } }
    }

    /** The add screen PinManageActivity opens from its add button; AddPinAdmianActivity for a user who is not the lock's admin. */
    private fun openAdd(pins: PinManageActivity, admin: Boolean): Activity {
        // The screen picks the add screen from is_admin: 0 gives AddPinAdmianActivity, and true
        // copies the device's own value, which for the seed lock gives LimitPswdActivity.
        pins.is_admin = if (admin) pins.device!!.is_admin else 0
        pins.findViewById<View>(R.id.tv_add).performClick()
        return Screens.next()
    }

    private fun AddPinAdmianActivity.type(note: String, pwd: String) {
        findViewById<EditText>(R.id.et_note).setText(note)
        findViewById<EditText>(R.id.et_pwd).setText(pwd)
        // The tap checks the note and PIN first; a rule that fails shows a toast and sends
        // nothing.
        findViewById<View>(R.id.tv_sure).performClick()
        // Runs the main looper so any toast or dialog from the tap exists when type returns.
        Screens.idle()
    }

    /**
     * Every text in the window, one per line; also used as the assertion message so a failure
     * shows what was on screen.
     */
    private fun shown(a: Activity) = Screens.texts(a.window.decorView).joinToString("\n")

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The digits of every PIN the simulated lock holds.
     */
    private fun lockPins() = LockSim.lock(MAC).pins.values.map { it.digits }

    /** The PINs on the server, as a newly opened PIN screen lists them. */
    private fun serverPins() = openPins().mList!!.map { it.password }

    @Test
    fun pinListShowsTheLocksPinsAndTheAdminTabItsPasses() {
        val pins = openPins()
        Screens.idle()
        assertTrue(shown(pins), shown(pins).contains("135790"))
        pins.findViewById<View>(R.id.ll_admin).performClick()
        // Idles 20 ms on each poll so the admin tab's reply from the server can arrive; the tab
        // has loaded once the seed user's name shows.
        Screens.until(LONG) { Screens.idle(20); shown(pins).contains("测试用户") }
        assertTrue(shown(pins), shown(pins).contains("135790"))
    }

    @Test
    fun pinAddedOverBleIsHeldByTheLockAndListed() {
        val add = openAdd(openPins(), admin = false) as AddPinAdmianActivity
        add.type("guest", "258013")
        Screens.until(LONG) { add.isFinishing }
        // A BLE add must reach the lock, show the success toast and leave the PIN listed on the
        // server.
        assertEquals(add.getString(R.string.add_success), toast())
        assertTrue(lockPins().contains("258013"))
        assertTrue(serverPins().contains("258013"))
    }

    @Test
    fun pinAddedThroughTheGatewayIsCheckedOverTcp() {
        val add = openAdd(openPins(gateway = 1), admin = false) as AddPinAdmianActivity
        add.type("guest", "258024")
        // With a gateway the add asks how to send; the list holds two choices and item 1, the
        // second, is taken.
        val ways = Screens.dialog() as AlertDialog
        assertEquals(2, ways.listView.adapter.count)
        ways.listView.performItemClick(null, 1, 1)
        // mTcpClient2 is set when the TCP check starts, and isRemoteSuccess when it is answered.
        Screens.until(LONG) { add.mTcpClient2 != null && add.isRemoteSuccess }
        // Two more seconds on the main looper give the screen time to finish after the answer.
        Screens.idle(2000)
        assertTrue(add.isFinishing)
        assertEquals(add.getString(R.string.add_success), toast())
        assertTrue(serverPins().contains("258024"))
    }

    @Test
    fun pinDelayedForWifiOrSentByLoraIsCheckedOverTcp() {
        val wifi = openAdd(openPins(wifi = 1), admin = false) as AddPinAdmianActivity
        wifi.type("guest", "258035")
        (Screens.dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        Screens.until(LONG) { wifi.isRemoteSuccess }
        Screens.idle(2000)
        assertTrue(wifi.isFinishing)

        tcp.faults["1"] = "3"
        val lora = openAdd(openPins(lora = 1), admin = false) as AddPinAdmianActivity
        lora.type("guest", "258046")
        // The LoRa add shows no choice dialog here; with the fault set, the check fails with the
        // disconnection toast and the screen stays open.
        Screens.until(LONG) { lora.isRemoteSuccess }
        assertEquals(lora.getString(R.string.gateway_disconnection), toast())
        assertFalse(lora.isFinishing)
        // Both PINs stay on the server even though the LoRa check failed.
        assertTrue(serverPins().containsAll(listOf("258035", "258046")))
    }

    @Test
    fun pinRulesAreCheckedBeforeAnythingIsSent() {
        val pins = openPins()
        val add = openAdd(pins, admin = false) as AddPinAdmianActivity
        // Each pair is typed and the latest toast taken: an empty note, five digits, a rising run,
        // a falling run and six equal digits.
        val said = listOf("" to "258013", "guest" to "25801", "guest" to "123456", "guest" to "654321", "guest" to "777777")
            .map { (note, pwd) -> add.type(note, pwd); toast() }
        // Both 123456 and 654321 give pwd_increasing, so runs in either direction are refused.
        assertEquals(listOf(R.string.set_note_name, R.string.plz_input_pwd_6, R.string.pwd_increasing, R.string.pwd_increasing,
            R.string.pwd_same).map { add.getString(it) }, said)

        val limit = openAdd(pins, admin = true) as LimitPswdActivity
        limit.findViewById<View>(R.id.ll_custom).performClick()
        // The switch and both time fields are set directly, bypassing the pickers; the end is a
        // day before the start.
        limit.findViewById<Switch>(R.id.switch_limit).isChecked = true
        limit.findViewById<TextView>(R.id.tv_startTime).text = "2030/01/02 10:00"
        limit.findViewById<TextView>(R.id.tv_endTime).text = "2030/01/01 10:00"
        limit.findViewById<EditText>(R.id.et_note).setText("guest")
        limit.findViewById<EditText>(R.id.et_pwd).setText("258057")
        limit.findViewById<View>(R.id.bnt_create).performClick()
        assertEquals(limit.getString(R.string.the_end_time_must_be_greater_than_the_start_time), toast())
        // No dialog shows, so the refused PIN was never sent.
        assertEquals(null, Screens.dialog())
        assertFalse(serverPins().contains("258057"))
    }

    @Test
    fun pinTheLockRefusesIsTakenOffTheServerAgain() {
        // With no admin key the lock refuses the PIN.
        LockSim.lock(MAC).adminKey = null
        val add = openAdd(openPins(), admin = false) as AddPinAdmianActivity
        add.type("guest", "258068")
        Screens.until(LONG) { add.isFinishing }
        // The screen still finishes, but it flags the failure, and the PIN ends up neither on the
        // lock nor on the server.
        assertTrue(add.isAddFail)
        assertFalse(lockPins().contains("258068"))
        assertFalse(serverPins().contains("258068"))
    }

    @Test
    fun pinDeletedOverBleLeavesTheLockAndTheList() {
        val pins = openPins()
        // Item 0 of the swipe menu on the row holding the seed PIN 135790.
        swipeMenu(pins.findViewById(R.id.recyclerview), pins.mList!!.indexOfFirst { it.password == "135790" }, 0)
        // The empty view shows once the only PIN is gone from the list.
        Screens.until(LONG) { pins.findViewById<View>(R.id.iv_list_empty).visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), pins.mList!!.map { it.password })
        assertFalse(lockPins().contains("135790"))
    }

    @Test
    fun temporaryPinIsMadeByTheServerListedAndDeletedWithALockSync() {
        val limit = openAdd(openPins(), admin = true) as LimitPswdActivity
        limit.findViewById<View>(R.id.ll_forever).performClick()
        limit.findViewById<EditText>(R.id.et_note).setText("cleaner")
        limit.findViewById<View>(R.id.bnt_create).performClick()
        Screens.until(LONG) { Screens.dialog() != null }
        // The new PIN is the first run of eight digits among the dialog's texts.
        val pin = Regex("\\d{8}").find(Screens.texts(Screens.dialog()!!.window!!.decorView).joinToString())!!.value

        val pins = openPins()
        assertTrue(shown(pins), shown(pins).contains(pin))
        swipeMenu(pins.findViewById(R.id.recyclerview), pins.mList!!.indexOfFirst { it.password == pin }, 0)
        // Waits until the temporary PIN has left the list, the seed PIN is still listed, and order
        // has passed 1.
        Screens.until(LONG) { pins.mList!!.isNotEmpty() && pins.mList!!.none { it.password == pin } && pins.order > 1 }
        // Of the PINs the lock holds, only the seed PIN was written by a sync, so the delete
        // synced the lock with the PINs that remain.
        assertEquals(listOf("135790"), LockSim.lock(MAC).pins.values.filter { it.bySync }.map { it.digits })
    }

    @Test
    fun aLockOutOfRangeIsStillReportedWhenASystemPromptPausedTheScreen() {
        // The simulated device cannot be found by a scan.
        LockSim.device(MAC)!!.inRange = false
        openPins().apply { is_admin = 0 }.findViewById<View>(R.id.tv_add).performClick()
        // Built by hand from the started intent so the controller can pause and resume the add
        // screen.
        val screen = Robolectric.buildActivity(AddPinAdmianActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        val add = screen.get()
        add.type("guest", "258091")
        // Being registered with EventBus shows the screen is waiting for the lock, so the pause
        // falls during that wait.
        Screens.until(LONG) { EventBus.getDefault().isRegistered(add) }
        screen.pause().resume()
        // Ten seconds on the looper let the scan end with nothing found.
        Screens.idle(10000) // the scan ends empty
        Screens.until(LONG) { add.isFinishing }
        // The screen must still finish and flag the failure after the pause, and the PIN must not
        // reach the server.
        assertTrue(add.isAddFail)
        assertFalse(serverPins().contains("258091"))
    }

    @Test
    fun managerSyncFromTheAddScreenReachesALockNotYetConnected() {
        val add = openAdd(openPins(), admin = false) as AddPinAdmianActivity
        // Called directly, before any BLE connection to the lock exists.
        add.syncByBle()
        Screens.until(LONG) { add.isFinishing }
        val lock = LockSim.lock(MAC)
        // User 1 and the one PIN on the lock were both written by the sync.
        assertTrue(lock.users[1]!!.bySync && lock.pins.values.single().bySync)
        // The server's sync_state matches sync_sent once the sync is confirmed.
        assertEquals(server.lockById(1)!!.s("sync_sent"), server.lockById(1)!!.s("sync_state"))
    }

    /** The gateway's answer to a first add is a fault; a retry 5 s later gets none, and fails at its own 31 s, not at the first's. */
    @Test
    fun aRetryAfterAFaultAnswerFailsOnlyAtItsOwnTimeout() {
        // Its constructor moves Config.TCP_PORT to its own socket for the rest of this test; it
        // starts with no answers queued.
        val tcp = SlowTcp()
        fun failsAtItsOwnTime(screen: Activity, pwds: List<String>, create: (String) -> Unit) {
            // Counts from the requests already seen, so the second run with the add screen is
            // measured on its own.
            val asked = tcp.asked.get()
            // Only the first request gets an answer, the fault "3"; the retry gets none.
            tcp.answers += "3"
            create(pwds[0])
            (Screens.dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            Screens.until(LONG) { toast() == screen.getString(R.string.gateway_disconnection) }
            // The retry is made five seconds after the first request.
            Screens.idle(5000)
            create(pwds[1])
            (Screens.dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            Screens.until(LONG) { tcp.asked.get() == asked + 2 }
            // 5 + 27 = 32 s after the first request, past its 31 s, but only 27 s into the retry,
            // so the last toast is still the disconnection.
            Screens.idle(27000)
            assertEquals(screen.getString(R.string.gateway_disconnection), toast())
            // Five seconds more bring the retry to 32 s, past its own 31 s, and only then does
            // operation_failed show.
            Screens.idle(5000)
            assertEquals(screen.getString(R.string.operation_failed), toast())
        }
        // One PIN screen serves both runs; the admin flag picks which add screen opens.
        val pins = openPins(gateway = 1)
        val limit = openAdd(pins, admin = true) as LimitPswdActivity
        limit.findViewById<View>(R.id.ll_custom).performClick()
        failsAtItsOwnTime(limit, listOf("258102", "258113")) {
            limit.findViewById<EditText>(R.id.et_note).setText("guest")
            limit.findViewById<EditText>(R.id.et_pwd).setText(it)
            limit.findViewById<View>(R.id.bnt_create).performClick()
        }
        val add = openAdd(pins, admin = false) as AddPinAdmianActivity
        failsAtItsOwnTime(add, listOf("258124", "258135")) { add.type("guest", it) }
    }
}

/** A TCP check of its own, made Config.TCP_PORT: each request takes the next of [answers] ([first] to begin with), none once they run out; [asked] counts them. */
internal class SlowTcp(vararg first: String) {
    /**
     * Requests take answers from the head of this queue; poll gives null once it is empty.
     */
    val answers = ConcurrentLinkedQueue(first.toList())
    val asked = AtomicInteger()

    init {
        // Port 0 on the loopback address, so the system picks a free local port and accepts at
        // most 50 pending connections.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The app's TCP checks go here until the next @Before points Config back at the companion
        // server.
        Config.TCP_PORT = server.localPort
        // Daemon threads, so the endless accept loop does not keep the JVM alive after the tests.
        thread(isDaemon = true) {
            while (true) server.accept().let { c ->
                thread(isDaemon = true) {
                    runCatching {
                        // Each read that returns bytes counts as one request, whatever its
                        // content; read returns -1 when the client closes, which ends the loop.
                        while (c.getInputStream().read(ByteArray(64)) > 0) {
                            asked.incrementAndGet()
                            // With no answer left, nothing is written and the client waits.
                            answers.poll()?.let { c.getOutputStream().write(it.toByteArray()) }
                        }
                    }
                }
            }
        }
    }
}

/** How long a step may take on a busy machine: replies come from the server's and the locks' threads. */
internal const val LONG = 30000L

/** Taps item [item] of the swipe menu of row [position], as the menu's own click hands it to the screen's listener. */
internal fun swipeMenu(rv: SwipeMenuRecyclerView, position: Int, item: Int) {
    // Runs pending layout so the row's view holder exists; the !! fails if the row is not bound.
    Screens.idle()
    val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
    // The listener is a private field of SwipeMenuRecyclerView, read by reflection.
    val listener = SwipeMenuRecyclerView::class.java.getDeclaredField("mSwipeMenuItemClickListener")
        .apply { isAccessible = true }.get(rv) as SwipeMenuItemClickListener
    // The bridge is built through its single declared constructor; the row view must be a
    // SwipeSwitch for the cast to work.
    val bridge = SwipeMenuBridge::class.java.declaredConstructors.single().apply { isAccessible = true }
        .newInstance(-1, item, row as SwipeSwitch, row) as SwipeMenuBridge
    // The adapter position is set by reflection, since the constructor does not take it, and the
    // listener uses it to find the row.
    SwipeMenuBridge::class.java.getDeclaredField("mAdapterPosition").apply { isAccessible = true }.setInt(bridge, position)
    listener.onItemClick(bridge)
    // Runs what the listener posted, such as the delete request.
    Screens.idle()
}

/**
 * One recording view serving both presenters' views; each method records its name and argument
 * through call, and seedLock reads them back from calls.
 */
class Devices : RecordingView(), DeviceListView.View, DeviceInfoView.View {
    override fun showDeviceList(deviceList: BaseList<Device>) = call("showDeviceList", deviceList)
    override fun showGroupList(groupList: List<Category>) = call("showGroupList", groupList)
    override fun refreshUserInfo(info: UserInfo) = call("refreshUserInfo", info)
    override fun deleteSuccess(data: String) = call("deleteSuccess", data)
    override fun showDeviceInfo(info: DeviceInfo) = call("showDeviceInfo", info)
    override fun showQcAddress(path: String) = call("showQcAddress", path)
}

/** The lock [mac] as the device list gives it, and its details, as BluetoothActivity holds them. */
internal fun seedLock(uid: Int, mac: String): Pair<Device, DeviceInfo> {
    val list = Devices()
    // The list must contain the lock exactly once, or single throws.
    DeviceListPresenter().apply { attachView(list) }.getDeviceList(uid, 1, 50, "", 0)
    Screens.until(LONG) { list.calls.any { it.first == "showDeviceList" } }
    @Suppress("UNCHECKED_CAST")
    val device = (list.calls.first { it.first == "showDeviceList" }.second[0] as BaseList<Device>).data.single { it.mac_id == mac }
    val info = Devices()
    // Details are asked for by the manage_id the list gave.
    DeviceInfoPresenter().apply { attachView(info) }.getDeviceInfo(uid, device.manage_id)
    Screens.until(LONG) { info.calls.any { it.first == "showDeviceInfo" } }
    return device to info.calls.first { it.first == "showDeviceInfo" }.second[0] as DeviceInfo
}

/** The TCP check stand-in in use, the locks at their first state, no BLE link and no screen of an earlier test listening. */
internal fun quietStandIns(tcp: TcpCheckServer, port: Int) {
    Config.TCP_HOST = "127.0.0.1"
    Config.TCP_PORT = port
    // Clears faults such as the one an earlier test set for "1", so they do not carry over.
    tcp.faults.clear()
    LockSim.reset()
    BleManager.getInstance().destroy()
}
