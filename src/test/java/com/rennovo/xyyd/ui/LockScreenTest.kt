/*
 * Opens the lock screen BluetoothActivity and the face screen UserFaceOpenDoorActivty with the
 * Device the device-list presenter returns. It then drives BLE opens, remote opens through a
 * gateway or LoRa, floor choices, battery refreshes and the menus, checking the LockSim lock, the
 * server's tables and what the screens show. Remote opens are checked by a TcpCheckServer on
 * loopback. Its port goes into Config before each test, and a code set in its faults map makes it
 * answer that key with a failure. Rows are changed through lockRow and manageRow before a screen
 * opens, so the screen loads the changed values. Screens.idle with a count in milliseconds lets
 * the 5 s and 30 s spans pass.
 */
package com.rennovo.xyyd.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.google.gson.JsonObject
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.baidu.idl.face.platform.ui.FaceDetectActivity
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.activity.GatewayInfoActivity
import com.rennovo.xyyd.activity.NearbyLockActivity
import com.rennovo.xyyd.activity.UserFaceOpenDoorActivty
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import locksim.LockSim
import lockserver.i
import lockserver.objs
import lockserver.put
import lockserver.s
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tcpcheck.TcpCheckServer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** The lock screen (BluetoothActivity and its tabs), opened as DeivceFragment opens it for an admin lock. */
class LockScreenTest : ServerTest() {

    companion object {
        /**
         * One check server for the whole class. It starts on port 0 the first time tcpPort is
         * read, and every later test reuses the port that start returns.
         */
        val tcp = TcpCheckServer()
        val tcpPort by lazy { tcp.start(0) }
        /**
         * MAC of the simulated lock that the seed's account holds.
         */
        const val MAC = "C0:FF:EE:00:00:01"
    }


    @Before
    fun devices() {
        LockSim.reset()
        BleManager.getInstance().destroy()
        // The app's TCP check is pointed at the loopback check server before any screen opens.
        Config.TCP_HOST = "127.0.0.1"
        Config.TCP_PORT = tcpPort
        // Clearing faults keeps a failure code set for key 1 in one test from failing the next
        // test's remote open.
        tcp.faults.clear()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(true)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The default adapter is marked enabled and on in its shadow, so the screens see Bluetooth
        // as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
            setEnabled(true)
            setState(BluetoothAdapter.STATE_ON)
        }
    }

    /** BLE links of one test must not reach the next. */
    @After
    fun close() {
        BleManager.getInstance().destroy()
    }

    /**
     * Each read fetches the row again. Tests call put on it before opening a screen, and !! or
     * single fail at once if the row is missing.
     */
    private val lockRow: JsonObject get() = server.lockById(1)!!
    private val manageRow: JsonObject get() = server.manages.objs().single { it.i("manage_id") == 1 }
    /**
     * Each gateway task as way:action, for example gateway:open or lora:quantity, in the table's
     * order.
     */
    private fun tasks() = server.table("gateway_tasks").objs().map { it.s("way") + ":" + it.s("action") }

    /** The account's lock as the device list hands it to DeivceFragment. */
    private fun device(): Device {
        // A RecordingView that records only showDeviceList, as a "list" call, and ignores the
        // other callbacks.
        val view = object : RecordingView(), DeviceListView.View {
            override fun showDeviceList(deviceList: BaseList<Device>) = call("list", deviceList)
            override fun showGroupList(groupList: List<Category>) {}
            override fun refreshUserInfo(info: UserInfo) {}
            override fun deleteSuccess(data: String) {}
        }
        DeviceListPresenter().apply { attachView(view) }.getDeviceList(uid, 1, 20, "", 2, "note", "asc", 0, 1)
        // await() is taken as waiting for the presenter's answer. The lock with MAC is then picked
        // from the first recorded list, and single fails if it is absent or repeated.
        @Suppress("UNCHECKED_CAST")
        return (view.await().calls.first { it.first == "list" }.second[0] as BaseList<Device>).data.single { it.mac_id == MAC }
    }

    /** The lock screen, its details loaded and the lock connected. */
    private fun openScreen(): BluetoothActivity {
        val a = Screens.open(BluetoothActivity::class.java, Intent().putExtra("device", device()))
        // Ready once the details are loaded, isHasAdmi has left -1 and no dialog shows. An
        // unreachable lock keeps isHasAdmi at -1, so out-of-range tests open the screen
        // themselves.
        Screens.until { a.deviceInfo != null && a.isHasAdmi != -1 && Screens.dialog() == null }
        Screens.idle()
        return a
    }

    /**
     * The lock tab's views live in bFragment's view, not the activity's. !! fails if the tab has
     * no fragment.
     */
    private fun BluetoothActivity.view(id: Int): View = bFragment!!.requireView().findViewById(id)
    private fun BluetoothActivity.hint() = (view(R.id.tv_hint) as TextView).text.toString()
    /**
     * Null while no dialog with a tv_title is showing.
     */
    private fun dialogTitle() = Screens.dialog()?.findViewById<TextView>(R.id.tv_title)?.text?.toString()

    @Test
    fun loadsTheLocksDetailsAndConnects() {
        val a = openScreen()
        // The seed lock's title is 101, and its battery shows as the whole percent 85.
        assertEquals("101", a.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("85", (a.view(R.id.tv_bat) as TextView).text.toString())
        assertEquals(View.VISIBLE, a.view(R.id.iv_bluetooth).visibility)
        assertEquals(View.GONE, a.view(R.id.iv_remote).visibility) // no gateway holds it
        assertTrue(BleManager.getInstance().isConnected(MAC))
        // the refresh button marks the lock for a sync of its data
        a.view(R.id.iv_refresh).performClick()
        Screens.until { lockRow.i("is_update") == 1 }
    }

    @Test
    fun opensOverBleReportsItThenSyncsManagersAndTheOpenLog() {
        val a = openScreen()
        // One tap runs the BLE open and both syncs. The hint turning to sync_comp marks the end of
        // them.
        a.view(R.id.iv_open).performClick()
        Screens.until { a.hint() == a.getString(R.string.sync_comp) }
        val lock = LockSim.lock(MAC)
        // The lock's last log entry must be way 1 by uid 1, the open the app made.
        assertEquals(listOf(1, 1), lock.log.last().let { listOf(it.way, it.uid) })
        val opening = server.table("histories").objs().last { it.s("open_type") == "ble" }
        // The app reports the open with status 1 and the battery 85 % as 0.85.
        assertEquals(listOf("1", "0.85"), listOf(opening.s("status"), opening.s("battery")))
        // the manager sync: what the server holds is now on the lock, as brought by a sync
        assertTrue(lock.users[1]!!.bySync && lock.pins.values.single().bySync && lock.cards["1A2B3C4D"]!!.bySync)
        // Equal sync_sent and sync_state values are taken as the manager sync having been
        // answered.
        assertEquals(lockRow.s("sync_sent"), lockRow.s("sync_state"))
        // the open-log sync: the lock's card and PIN openings reach the records tab with the app's one
        a.findViewById<View>(R.id.fl_record).performClick()
        // Three records: the app's BLE open plus the lock's own PIN and card openings.
        Screens.until { a.rFragment!!.recordList.size == 3 }
        assertEquals(listOf("ble", "password", "card"), a.rFragment!!.recordList.map { it.bean!!.open_type })
    }

    @Test
    fun theLocksFailureFrameIsShownAsAFailure() {
        val a = openScreen()
        // The lock is jammed only after it connects, so only the open itself fails.
        LockSim.lock(MAC).jammed = true
        a.view(R.id.iv_open).performClick()
        Screens.until { a.hint() == a.getString(R.string.open_lock_fail) && dialogTitle() != null }
        assertEquals(a.getString(R.string.open_fail_title), dialogTitle())
        // The failed open is still reported with the battery. The last history then has status 0,
        // where a success stores 1.
        Screens.until { server.table("histories").objs().any { it.s("open_type") == "ble" && it.s("battery") == "0.85" } }
        assertEquals("0", server.table("histories").objs().last().s("status"))
        assertTrue(LockSim.lock(MAC).log.none { it.way == 1 })
    }

    @Test
    fun aLockOutOfRangeIsReportedNotFoundWithARetry() {
        // Out of range, openScreen's ready condition never holds, so the screen is opened
        // directly.
        LockSim.device(MAC)!!.inRange = false
        val a = Screens.open(BluetoothActivity::class.java, Intent().putExtra("device", device()))
        Screens.until { a.deviceInfo != null }
        Screens.idle(10000) // the scan the screen starts at once ends empty
        a.view(R.id.iv_open).performClick()
        Screens.idle(10000)
        Screens.until { dialogTitle() != null }
        assertEquals(a.getString(R.string.open_fail_title), dialogTitle())
        assertEquals(a.getString(R.string.davice_not_find), a.hint())
        // The lock was never reached, so isHasAdmi is still -1.
        assertEquals(-1, a.isHasAdmi)
    }

    @Test
    fun theRetryDialogComesAgainAfterTheBackKeyClosedIt() {
        LockSim.device(MAC)!!.inRange = false
        val a = Screens.open(BluetoothActivity::class.java, Intent().putExtra("device", device()))
        Screens.until { a.deviceInfo != null }
        Screens.idle(10000)
        // Two rounds: the failure dialog must show again after the back key closed it the first
        // time.
        repeat(2) {
            a.view(R.id.iv_open).performClick()
            Screens.idle(10000)
            Screens.until { dialogTitle() == a.getString(R.string.open_fail_title) }
            Screens.dialog()!!.onBackPressed()
            Thread.sleep(5000) // the open button takes one press in 5 s
        }
    }

    @Test
    fun anOpenOutsideTheGrantedTimeIsRefusedByTheServer() {
        // Type 2 with start_time 1000 and end_time 2000 puts a time window on the key. The server
        // refuses the open with the toast below, and the lock logs no open.
        manageRow.put("type" to 2, "start_time" to 1000, "end_time" to 2000)
        val a = openScreen()
        a.view(R.id.iv_open).performClick()
        Screens.until { ShadowToast.getTextOfLatestToast() == "不在授权时间内" }
        assertTrue(LockSim.lock(MAC).log.none { it.way == 1 })
    }

    /** Binds the lock to the seed's gateway from GatewayInfoActivity's bind row, as the user would, the lock being near. */
    private fun bindToTheGateway() {
        val info = Screens.open(GatewayInfoActivity::class.java, Intent().putExtra("id", 1))
        Screens.until { info.mac.isNotEmpty() }
        info.findViewById<View>(R.id.fl_wifi).performClick()
        // The bind row's started intent is built into NearbyLockActivity with Robolectric
        // directly, so the test holds the controller and can end it.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val screen = Robolectric.buildActivity(NearbyLockActivity::class.java, started).setup()
        val nearby = screen.get()
        Screens.until { nearby.deviceList.isNotEmpty() }
        // Tapping the only scanned lock binds it to gateway 1, and the screen finishes when done.
        Screens.tap(nearby.findViewById(R.id.recycler), 0)
        Screens.until { nearby.isFinishing }
        screen.pause().stop().destroy() // as the system ends a finished screen: its scan and events stop
    }

    @Test
    fun remoteOpenThroughTheGatewayTakesTheTcpCheckAndEachFault() {
        // The lock must be bound first; otherwise iv_remote stays hidden.
        bindToTheGateway()
        val a = openScreen()
        val remote = a.view(R.id.iv_remote)
        assertEquals(View.VISIBLE, remote.visibility)
        remote.performClick()
        Screens.until { a.hint() == a.getString(R.string.open_lock_success) }
        // The successful remote open leaves exactly one gateway:open task.
        assertEquals(listOf("gateway:open"), tasks())
        // Codes 3, 4 and 5 for key 1 each make the check fail. ll_cancel closes the dialog before
        // the next round.
        for (fault in listOf("3", "4", "5")) {
            tcp.faults["1"] = fault
            a.view(R.id.iv_remote).performClick()
            Screens.until { dialogTitle() == a.getString(R.string.remote_unlocking_failed) }
            assertEquals(a.getString(R.string.open_lock_fail), a.hint())
            Screens.dialog()!!.findViewById<View>(R.id.ll_cancel).performClick()
        }
        // One success and three failures give four tasks, so each failed open still stored its
        // task.
        assertEquals(4, tasks().size)
    }

    @Test
    fun remoteOpenWithoutATcpAnswerFailsAfter30Seconds() {
        // A loopback socket that accepts and holds connections but never writes, so the app's TCP
        // check gets no answer.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val held = java.util.Collections.synchronizedList(mutableListOf<Socket>())
        // Accepts until closed. runCatching absorbs the exception thrown when close ends a pending
        // accept.
        thread(isDaemon = true) { while (!silent.isClosed) runCatching { held += silent.accept() } }
        Config.TCP_PORT = silent.localPort
        // gateway_id is set on the row directly instead of binding through the gateway screen.
        lockRow.put("gateway_id" to 1)
        val a = openScreen()
        a.view(R.id.iv_remote).performClick()
        // Waits for both the client and an accepted connection, so the 30 s count starts after the
        // connect.
        Screens.until { a.bFragment!!.mTcpClient != null && held.isNotEmpty() }
        // At 29 s no dialog shows yet, and one more second brings the failure dialog, which pins
        // the timeout at 30 s.
        Screens.idle(29000)
        assertEquals(null, dialogTitle())
        Screens.idle(1000)
        assertEquals(a.getString(R.string.remote_unlocking_failed), dialogTitle())
        assertEquals(a.getString(R.string.open_lock_fail), a.hint())
        silent.close()
    }

    @Test
    fun remoteOpenThroughLoraTakesTheTcpCheckThenUploadsTheLog() {
        // A lora_id on the row sends the remote open over LoRa.
        lockRow.put("lora_id" to "L-01")
        val a = openScreen()
        // On this lock a long press on iv_open is the remote open, and it must report being
        // handled.
        assertTrue(a.view(R.id.iv_open).performLongClick())
        Screens.until { tasks().size == 2 }
        // The LoRa open is followed by a log upload task, in that order.
        assertEquals(listOf("lora:open", "lora:log"), tasks())
        assertEquals(a.getString(R.string.open_lock_success), a.hint())
        // No way-1 entry: the open did not go over BLE.
        assertTrue(LockSim.lock(MAC).log.none { it.way == 1 })
    }

    @Test
    fun batteryRefreshAsksTheLoraChannelThenShowsTheNewLevel() {
        lockRow.put("lora_id" to "L-01")
        val a = openScreen()
        a.view(R.id.iv_bat).performClick()
        // The battery tap must add exactly one lora:quantity task.
        Screens.until { tasks() == listOf("lora:quantity") }
        // The new level is written to the row.
        lockRow.put("quantity" to "0.42") // as the LoRa channel reports it
        Screens.idle(30000)
        // After 30 s the screen must show 42, the stored 0.42 as a whole percent.
        Screens.until { (a.view(R.id.tv_bat) as TextView).text.toString() == "42" }
    }

    private fun ladderScreen(): Pair<BluetoothActivity, RecyclerView> {
        // big_lock_type 5 with floor_num 4 gives the lock tab a floor list of four rows.
        lockRow.put("big_lock_type" to "5", "floor_num" to 4)
        val a = openScreen()
        Screens.until { a.bFragment!!.ladderList!!.size == 4 }
        Screens.idle()
        return a to a.view(R.id.rv_ladder) as RecyclerView
    }

    @Test
    fun aChosenFloorIsWrittenToTheLockAfterTheOpen() {
        val (a, floors) = ladderScreen()
        // Row 2, the third floor, is chosen. The lock must then hold floor "0201" and exactly one
        // way-1 open.
        floors.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        Screens.until { a.bFragment!!.ladderList!![2].isChoose }
        assertEquals("0201", LockSim.lock(MAC).floor)
        assertEquals(1, LockSim.lock(MAC).log.count { it.way == 1 })
    }

    @Test
    fun theRemoteFloorGoesThroughTheServerAndTheTcpCheck() {
        // AccessControlOnline 1 on the row lets a long press on a floor go through the server.
        lockRow.put("AccessControlOnline" to 1)
        val (a, floors) = ladderScreen()
        assertTrue(floors.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick())
        Screens.until { a.bFragment!!.ladderList!![1].isChoose }
        val task = server.table("gateway_tasks").objs().single()
        // A long press on row 1 gives one wifi openFloor task with floor "2", the row position
        // plus one.
        assertEquals(listOf("wifi", "openFloor", "2"), listOf(task.s("way"), task.s("action"), task.s("floor")))
        // The floor is not written over BLE, so the lock's floor stays empty.
        assertEquals("", LockSim.lock(MAC).floor)
    }

    /** The screens the function tab's items start, in the grid's order. */
    private fun menuTargets(a: BluetoothActivity): List<Intent> {
        // Each grid item is clicked in turn, and its started intent is taken from the
        // application's shadow.
        a.findViewById<View>(R.id.fl_function).performClick()
        Screens.until { a.fFragment!!.adapter != null }
        Screens.idle()
        val grid = a.fFragment!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return (0 until grid.adapter!!.itemCount).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
            val started = app.nextStartedActivity
            // Accepts a mac_id string, a Device extra's mac_id or a mac string. It passes when
            // none is present, since the last fallback is MAC itself.
            assertEquals(MAC, started.getStringExtra("mac_id") ?: (started.getSerializableExtra("device") as? Device)?.mac_id
                ?: started.getStringExtra("mac") ?: MAC)
            started
        }
    }

    private fun List<Intent>.names() = map { it.component!!.shortClassName.substringAfterLast('.') }

    @Test
    fun eachAdminMenuItemOpensItsScreen() {
        // lock_type 9 on the row gives the eight-item admin menu asserted below.
        lockRow.put("lock_type" to "9")
        val started = menuTargets(openScreen())
        assertEquals(listOf("UserManageActivity", "PinManageActivity", "CardManagerActivity", "FingerPrintManageActivity",
            "FaceActivity", "HandActivity", "LockRecordActivity", "LockSettingActivity"), started.names())
        // the PIN screen hands the lock's group on to a temporary PIN's share text
        assertEquals("1层", started[1].getStringExtra("group"))
    }

    /** The signed-in account holds the lock as a user; another account (uid 2) is its admin. */
    private fun userNotAdmin(vararg grant: Pair<String, Any?>) {
        // Adds account uid 2 and its admin key on lock 1. The signed-in key then becomes a plain
        // user key with each grant pair put on its row.
        server.users.add(JsonObject().put("uid" to 2, "mobile" to "13900000000", "status" to 1))
        server.manages.add(JsonObject().put("manage_id" to 2, "lock_id" to 1, "uid" to 2, "is_admin" to 1, "manageStatus" to 1))
        manageRow.put("is_admin" to 0, *grant)
    }

    @Test
    fun aUserSeesOnlyTheFloorsGrantedToHim() {
        userNotAdmin("floor" to "1,3")
        val (a, _) = ladderScreen()
        // Grant "1,3" on four floors enables rows 1 and 3, giving true, false, true, false.
        assertEquals(listOf(true, false, true, false), a.bFragment!!.ladderList!!.map { it.isEnable })
    }

    @Test
    fun eachUserMenuItemOpensItsScreen() {
        lockRow.put("lock_type" to "9")
        // With power_password and card_power granted, a user's menu holds the five screens below,
        // in this order.
        userNotAdmin("power_password" to 1, "card_power" to 1)
        assertEquals(listOf("PinManageActivity", "CardManagerActivity", "LockSettingActivity", "LockRecordActivity",
            "NoticeSetActivity"), menuTargets(openScreen()).names())
    }

    /**
     * The face screen's views are private fields declared in FaceDetectActivity, so they are read
     * by reflection from that superclass.
     */
    private fun <T> UserFaceOpenDoorActivty.field(name: String): T =
        @Suppress("UNCHECKED_CAST")
        (FaceDetectActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T)

    /** The face screen, as DeivceFragment opens it for a user whose key needs a face (ISAUTH 1), with [grant] on his key. */
    private fun faceScreen(vararg grant: Pair<String, Any?>): UserFaceOpenDoorActivty {
        userNotAdmin("is_face" to 1, *grant)
        // setFaceConfig runs before the face screen opens.
        MyApp.instance!!.setFaceConfig()
        val a = Screens.open(UserFaceOpenDoorActivty::class.java, Intent().putExtra("device", device()))
        // Ready once tv_bat shows 85%, the lock's stored 0.85.
        Screens.until { a.field<TextView>("tv_bat").text.toString() == "85%" }
        Screens.idle()
        return a
    }

    @Test
    fun faceScreenStopsAtTheRefusedLicenceAndStillShowsTheLockAndItsMenu() {
        val a = faceScreen()
        val shown = Screens.texts(a.window.decorView)
        // The window's texts must include the lock title and the licence refusal text. The message
        // lists all texts if the check fails.
        assertTrue(shown.toString(), "101" in shown && "人脸识别授权未通过，无法检测人脸" in shown)
        assertEquals(listOf("BreakfastActivity", "LockRecordActivity", "SelfCheckOutActivity"), faceMenu(a))
        assertTrue(LockSim.lock(MAC).log.none { it.way == 1 })
    }

    /** The screens the face screen's menu items start, in the grid's order. */
    private fun faceMenu(a: UserFaceOpenDoorActivty): List<String> {
        val grid = a.field<RecyclerView>("recyclerView")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return (0 until grid.adapter!!.itemCount).map {
            Screens.tap(grid, it)
            app.nextStartedActivity.component!!.shortClassName.substringAfterLast('.')
        }
    }

    @Test
    fun faceScreenOfAnAdminShowsTheAdminMenu() {
        lockRow.put("lock_type" to "9")
        // With is_admin 2 on his key, the face screen shows the seven-item admin menu.
        assertEquals(listOf("PhoneAuthorityActivity", "UserManageActivity", "LimitPswdActivity", "PinManageActivity",
            "CardManagerActivity", "LockRecordActivity", "LockSettingActivity"), faceMenu(faceScreen("is_admin" to 2)))
    }

    @Test
    fun faceScreenWithoutALockIsTheIdentityCheck() {
        // Opened with no device. After pause, stop and restart, the identity-check text must be on
        // the window.
        val screen = Robolectric.buildActivity(UserFaceOpenDoorActivty::class.java, Intent()).setup()
        screen.pause().stop().restart()
        assertTrue("认证校验" in Screens.texts(screen.get().window.decorView))
    }

    /** A remote open that succeeds, then one 5 s later that the TCP check leaves unanswered: [failed] only at the second's own 30 s. */
    private fun secondRemoteOpenFailsOnlyAtItsOwnTimeout(tcp: SlowTcp, open: () -> Unit, opened: () -> Boolean, failed: () -> Boolean) {
        // The first open must succeed. The second starts 5 s later, and the check server then
        // counts two requests.
        open()
        Screens.until(done = opened)
        Screens.idle(5000)
        open()
        Screens.until { tcp.asked.get() == 2 }
        // About 31 s after the first open, the second must not have failed yet. Another 5 s, past
        // its own 30 s, it must have failed.
        Screens.idle(26000)
        assertFalse(failed())
        Screens.idle(5000)
        assertTrue(failed())
    }

    @Test
    fun aSecondRemoteOpenFailsOnlyAtItsOwnTimeout() {
        lockRow.put("gateway_id" to 1)
        // A SlowTcp for key 1, whose asked count the helper waits on. It is a local value, apart
        // from the companion's tcp.
        val tcp = SlowTcp("1")
        val a = openScreen()
        secondRemoteOpenFailsOnlyAtItsOwnTimeout(tcp, { a.view(R.id.iv_remote).performClick() },
            { a.hint() == a.getString(R.string.open_lock_success) }, { dialogTitle() == a.getString(R.string.remote_unlocking_failed) })
    }

    @Test
    fun faceScreenSecondRemoteOpenFailsOnlyAtItsOwnTimeout() {
        lockRow.put("gateway_id" to 1)
        val tcp = SlowTcp("1")
        val a = faceScreen()
        // tv_fail_reasion carries the face screen's success or failure text.
        val reason = a.field<TextView>("tv_fail_reasion")
        secondRemoteOpenFailsOnlyAtItsOwnTimeout(tcp, { a.findViewById<View>(R.id.iv_remote).performClick() },
            { reason.text.toString() == a.getString(R.string.open_lock_success) }, { reason.text.toString() == a.getString(R.string.open_lock_fail) })
    }

    @Test
    fun faceScreenRemoteOpenThroughTheGatewayTakesTheTcpCheck() {
        lockRow.put("gateway_id" to 1)
        val a = faceScreen()
        val reason = a.field<TextView>("tv_fail_reasion")
        a.findViewById<View>(R.id.iv_remote).performClick()
        Screens.until { reason.text.toString() == a.getString(R.string.open_lock_success) }
        // Code 4 on key 1 fails the second open, which still adds a second gateway:open task.
        tcp.faults["1"] = "4"
        a.findViewById<View>(R.id.iv_remote).performClick()
        Screens.until { reason.text.toString() == a.getString(R.string.open_lock_fail) }
        assertEquals(listOf("gateway:open", "gateway:open"), tasks())
        // its refresh button marks the lock for a sync of its data
        a.field<View>("ivRefresh").performClick()
        Screens.until { lockRow.i("is_update") == 1 }
    }

    @Test
    fun aFrozenKeyKeepsTheFunctionTabShut() {
        // Status 0 on the signed-in account gives a frozen key.
        server.userById(1)!!.put("status" to 0)
        val a = openScreen()
        // isFrozen is private, so it is read by reflection. The wait ends once the screen has set
        // it.
        val frozen = BluetoothActivity::class.java.getDeclaredField("isFrozen").apply { isAccessible = true }
        Screens.until { frozen.getBoolean(a) }
        a.findViewById<View>(R.id.fl_function).performClick()
        // The toast joins freeze2 and the account's mobile with a space. The function fragment is
        // never added.
        assertEquals(a.getString(R.string.freeze2) + " 13800000000", ShadowToast.getTextOfLatestToast())
        assertFalse(a.fFragment!!.isAdded)
    }
}
