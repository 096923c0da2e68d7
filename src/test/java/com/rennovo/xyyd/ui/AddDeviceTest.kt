/*
 * Drives the add-device screens in Robolectric against the locks and card senders LockSim holds
 * and the server behind ServerTest. Each test then checks the result on both sides: the admin
 * LockSim records for a lock, what the server lists, and what the screens show or toast. A test
 * opens a screen through Screens, acts on its views, and polls with Screens.until, because scans,
 * binds and replies land asynchronously. LockSim and the BleManager singleton are reset before and
 * after each test, so no link or lock setting crosses tests. Robolectric does not hand a finished
 * screen's result to its parent by itself, so returnTo does that step.
 */
package com.rennovo.xyyd.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.clj.fastble.BleManager
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.activity.AddDeviceSelectActivity
import com.rennovo.xyyd.activity.AddLockActivity
import com.rennovo.xyyd.activity.CardSenderActivity
import com.rennovo.xyyd.activity.CardSenderListActivity
import com.rennovo.xyyd.activity.CopyLockActivity
import com.rennovo.xyyd.activity.MainActivity
import com.rennovo.xyyd.activity.SetLockActivity
import com.rennovo.xyyd.activity.SsidActivity
import com.rennovo.xyyd.activity.UpdatePasswordNoteActivity
import com.rennovo.xyyd.activity.WifiActivity3
import com.rennovo.xyyd.activity.WifiHistoryActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import locksim.LockSim
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Adding a lock, copying one onto another, and the card senders: scan, add, rename, Wi-Fi. */
class AddDeviceTest : ServerTest() {

    /**
     * MAC of the card sender. The card sender screen shows it, and the Wi-Fi tests pass it as the
     * mac extra and read its stored network back through LockSim.sender.
     */
    private val sender = "C0:FF:EE:20:00:01"

    /**
     * Before each test, LockSim.reset and BleManager destroy clear what an earlier test left. The
     * BLE scan, BLE connect and fine-location permissions are then granted, and the GPS provider
     * is enabled in the shadow LocationManager, so these conditions already hold when a screen
     * checks them.
     */
    @Before
    fun ble() {
        LockSim.reset()
        BleManager.getInstance().destroy()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** BLE links and lock settings of one test must not reach the next. */
    @After
    fun quiet() {
        BleManager.getInstance().destroy()
        LockSim.reset()
    }

    /**
     * open and next go through Screens. nextIs compares the class name in the component of
     * Screens.started(), and is false when that is null because nothing was started.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T = Screens.open(cls, intent)

    private fun next(): Activity = Screens.next()

    private fun nextIs(cls: Class<*>) = Screens.started()?.component?.className == cls.name

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The result [child] set, handed back to [parent] as the system would. */
    private fun returnTo(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /**
     * The plain lock add: TYPE_LOCK, an empty note and path, and both id and pid 0.
     */
    private fun addLockScreen() = open(AddLockActivity::class.java, Intent().putExtra("type", AddLockActivity.TYPE_LOCK)
        .putExtra("note", "").putExtra("path", "").putExtra("id", 0).putExtra("pid", 0))

    @Test
    fun addedLockIsBoundToTheUserAndListed() {
        open(AddDeviceSelectActivity::class.java).findViewById<View>(R.id.fl_lock).performClick()
        val set = next() as SetLockActivity
        set.findViewById<EditText>(R.id.et_name).setText("202")
        // SetLockActivity loads its groups and builds lists asynchronously, so the group picker is
        // opened only once both are filled.
        Screens.until { set.groups.isNotEmpty() && set.builds.isNotEmpty() }
        set.findViewById<View>(R.id.fl_group).performClick()
        (Screens.dialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        assertEquals("1号楼 1层", text(set, R.id.tv_group))
        set.findViewById<View>(R.id.tv_next).performClick()
        val add = next() as AddLockActivity
        // The scan yields three locks, checked by name in list order.
        Screens.until { add.deviceList.size == 3 }
        assertEquals(listOf("XYYD-000001", "MVL-000002", "XYYD-000003"), add.deviceList.map { it.ble!!.name })
        // autoRefresh clears deviceList at once, before the new scan refills it; the isEmpty check
        // straight after depends on that order.
        add.findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).autoRefresh()
        assertTrue(add.deviceList.isEmpty())
        Screens.until { add.deviceList.size == 3 }

        // Row 2 is XYYD-000003, the lock at C0:FF:EE:00:00:03 whose adminUid is checked once
        // MainActivity has been requested.
        Screens.tap(add.findViewById(R.id.recyclerView), 2)
        Screens.until { nextIs(MainActivity::class.java) }
        assertEquals(uid, LockSim.lock("C0:FF:EE:00:00:03").adminUid)
        val main = next()
        Screens.until { "202" in Screens.texts(main.window.decorView) }
        val floor = Devices()
        // Asks the server directly through DeviceListPresenter with a Devices recorder, apart from
        // what MainActivity drew. The BaseList checked is the first argument of the recorded
        // showDeviceList call.
        DeviceListPresenter().apply { attachView(floor) }.getDeviceList(uid, 1, 100, "2", 0)
        assertTrue("202" in (floor.await().only("showDeviceList")[0] as BaseList<*>).data.map { (it as Device).note })
    }

    /**
     * Recorder for DeviceListPresenter: showDeviceList and deleteSuccess are recorded by name with
     * their argument so await can return them, while group lists and user info are dropped.
     */
    class Devices : RecordingView(), DeviceListView.View {
        override fun showDeviceList(deviceList: BaseList<Device>) = call("showDeviceList", deviceList)
        override fun showGroupList(groupList: List<Category>) {}
        override fun refreshUserInfo(info: UserInfo) {}
        override fun deleteSuccess(data: String) = call("deleteSuccess", data)
    }

    /**
     * Row 0 is XYYD-000001, which already has an admin. The tap only opens a dialog whose tv_hint
     * begins with that admin's account, and no screen is started.
     */
    @Test
    fun lockWithAnAdminShowsWhoItIs() {
        val add = addLockScreen()
        Screens.until { add.deviceList.size == 3 }
        Screens.tap(add.findViewById(R.id.recyclerView), 0)
        Screens.until { Screens.dialog()?.findViewById<TextView>(R.id.tv_hint)?.text?.startsWith("13800000000") == true }
        assertNull(Screens.started())
    }

    @Test
    fun lockThatRefusesTheBindIsNotAdded() {
        val add = addLockScreen()
        Screens.until { add.deviceList.size == 3 }
        // Someone else bound it since the scan.
        LockSim.lock("C0:FF:EE:00:00:02").adminKey = "ffeeddccbbaa99887766554433221100"
        // Row 1 is MVL-000002, the lock that was just given a foreign adminKey; the bind ends with
        // the opt_fail toast.
        Screens.tap(add.findViewById(R.id.recyclerView), 1)
        Screens.until { ShadowToast.getTextOfLatestToast() == add.getString(R.string.opt_fail) }
        assertNull(Screens.started())
        // The wait ends, and once the lock is free again a second try binds it, read afresh.
        assertNull(Screens.dialog())
        // Clearing adminKey frees the lock, so the same row binds on the next tap.
        LockSim.lock("C0:FF:EE:00:00:02").adminKey = null
        Screens.tap(add.findViewById(R.id.recyclerView), 1)
        Screens.until { nextIs(MainActivity::class.java) }
    }

    @Test
    fun scanResultsStillArriveAfterThePermissionPrompt() {
        // Built through Robolectric rather than Screens.open so the test holds the controller and
        // can pause and resume the screen. setClassName gives the intent the component the
        // activity runs under.
        val screen = Robolectric.buildActivity(AddLockActivity::class.java, Intent().setClassName("com.rennovo.xyyd", AddLockActivity::class.java.name)
            .putExtra("type", AddLockActivity.TYPE_LOCK).putExtra("note", "").putExtra("path", "")).setup()
        val add = screen.get()
        Screens.until { add.deviceList.size == 3 }
        screen.pause().resume() // a system prompt in front, then gone
        // A refresh after the resume must still list all three locks.
        add.findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).autoRefresh()
        Screens.until { add.deviceList.size == 3 }
    }

    @Test
    fun lockGoneOutOfRangeEndsTheWaitUnbound() {
        val add = addLockScreen()
        Screens.until { add.deviceList.size == 3 }
        // This lock no longer answers, so the tap on row 2 below cannot reach it.
        LockSim.device("C0:FF:EE:00:00:03")!!.inRange = false
        Screens.tap(add.findViewById(R.id.recyclerView), 2)
        // infos filling shows the tap began the bind, and the dialog is the wait shown meanwhile.
        Screens.until { add.infos!!.isNotEmpty() }
        assertTrue(Screens.dialog() != null)
        // The connect times out, tried again as often as MainActivity set up BleManager (if it ran).
        repeat(60) { if (Screens.dialog() != null) Screens.idle(1000) }
        assertNull(Screens.dialog())
        assertNull(LockSim.lock("C0:FF:EE:00:00:03").adminKey)
        assertNull(Screens.started())
    }

    @Test
    fun copiedLockTakesTheUsersPinsAndCards() {
        // id 1 is the lock copied from, and tv_next starts the scan for a target.
        val copy = open(CopyLockActivity::class.java, Intent().putExtra("id", 1))
        copy.findViewById<View>(R.id.tv_next).performClick()
        Screens.until { copy.deviceList.size == 2 }
        // Only the other two locks are offered; XYYD-000001 is not among them.
        assertEquals(listOf("MVL-000002", "XYYD-000003"), copy.deviceList.map { it.ble!!.name })
        Screens.tap(copy.findViewById(R.id.recyclerView), 0)
        // The copy runs through several lock exchanges, so the wait is raised to 20000 ms.
        Screens.until(20000) { ShadowToast.getTextOfLatestToast() == copy.getString(R.string.add_success) }
        val lock = LockSim.lock("C0:FF:EE:00:00:02")
        assertEquals(uid, lock.adminUid)
        // The card and the pin in slot 1 are what the copy wrote onto C0:FF:EE:00:00:02 along with
        // the admin.
        assertTrue("1A2B3C4D" in lock.cards)
        assertEquals("135790", lock.pins[1]!!.digits)
        // The lock's answers to the sync leave nothing behind for a next reply.
        Screens.until { copy.result.isEmpty() }
    }

    @Test
    fun copyRefusedByOneLockGoesOntoAnother() {
        val screen = Robolectric.buildActivity(CopyLockActivity::class.java, Intent().setClassName("com.rennovo.xyyd", CopyLockActivity::class.java.name)
            .putExtra("id", 1)).setup()
        val copy = screen.get()
        copy.findViewById<View>(R.id.tv_next).performClick()
        Screens.until { copy.deviceList.size == 2 }
        // Pausing and resuming here checks that the copy still works after the screen returns to
        // the front.
        screen.pause().resume() // the permission prompt in front, then gone
        // A foreign key on C0:FF:EE:00:00:02 makes it refuse the copy.
        LockSim.lock("C0:FF:EE:00:00:02").adminKey = "ffeeddccbbaa99887766554433221100"
        Screens.tap(copy.findViewById(R.id.recyclerView), 0)
        Screens.until { ShadowToast.getTextOfLatestToast() == copy.getString(R.string.opt_fail) }
        // No dialog is left open, so row 1, the lock at C0:FF:EE:00:00:03, can be tapped next.
        assertNull(Screens.dialog())
        Screens.tap(copy.findViewById(R.id.recyclerView), 1)
        Screens.until(20000) { ShadowToast.getTextOfLatestToast() == copy.getString(R.string.add_success) }
        assertEquals(uid, LockSim.lock("C0:FF:EE:00:00:03").adminUid)
    }

    @Test
    fun scannedCardSenderIsAddedAndRenamed() {
        val list = open(CardSenderListActivity::class.java)
        // One card sender is found; its screen below shows the MAC in sender and the name
        // CardSender.
        Screens.until { list.deviceList!!.size == 1 }
        Screens.tap(list.findViewById(R.id.recycler), 0)
        Screens.until { nextIs(CardSenderActivity::class.java) }
        val cs = next() as CardSenderActivity
        assertEquals(sender, text(cs, R.id.tv_mac))
        assertEquals("CardSender", text(cs, R.id.tv_name))

        cs.findViewById<View>(R.id.fl_info).performClick()
        val note = next() as UpdatePasswordNoteActivity
        // An empty note is refused with the set_note_name toast, and the note screen stays open.
        note.findViewById<EditText>(R.id.et_note).setText("")
        note.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals(note.getString(R.string.set_note_name), ShadowToast.getTextOfLatestToast())
        note.findViewById<EditText>(R.id.et_note).setText("前台发卡器")
        note.findViewById<View>(R.id.tv_sure).performClick()
        // The result the note screen set goes to CardSenderActivity, which then shows the new
        // name.
        returnTo(cs, note)
        Screens.until { text(cs, R.id.tv_name) == "前台发卡器" }
    }

    @Test
    fun wifiSetThroughTheCardSenderIsKeptAndOffered() {
        // mac names the card sender; n and pwd prefill the name and password fields, empty here.
        val wifi = open(WifiActivity3::class.java, Intent().putExtra("mac", sender).putExtra("n", "").putExtra("pwd", ""))
        wifi.findViewById<View>(R.id.tv_start).performClick()
        // With both fields empty, tv_start only shows this toast.
        assertEquals("请输入WIFI账号和密码", ShadowToast.getTextOfLatestToast())
        wifi.findViewById<EditText>(R.id.ed_name).setText("Office2")
        wifi.findViewById<EditText>(R.id.ed_pwd).setText("pass1234")
        wifi.findViewById<View>(R.id.tv_start).performClick()
        // On success MainActivity is requested, and the sender in LockSim holds both values.
        Screens.until { nextIs(MainActivity::class.java) }
        assertEquals("Office2", LockSim.sender(sender).ssid)
        assertEquals("pass1234", LockSim.sender(sender).password)

        // The history lists the one network just set; picking it returns its password as the pwd
        // extra.
        val history = open(WifiHistoryActivity::class.java)
        val lv = history.findViewById<ListView>(R.id.listView)
        Screens.until { lv.adapter?.count == 1 }
        lv.performItemClick(null, 0, 0)
        assertEquals("pass1234", shadowOf(history).resultIntent.getStringExtra("pwd"))
    }

    @Test
    fun networkPickedFromTheScanFillsTheName() {
        val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The shadow WifiManager reports a single scanned network, which SsidActivity offers as
        // row 0.
        shadowOf(wm).setScanResults(listOf(ScanResult().apply { SSID = "Office2" }))
        val wifi = open(WifiActivity3::class.java, Intent().putExtra("mac", sender).putExtra("n", "").putExtra("pwd", ""))
        wifi.findViewById<View>(R.id.iv_wifi).performClick()
        val ssid = next() as SsidActivity
        ssid.findViewById<ListView>(R.id.listView).performItemClick(null, 0, 0)
        // The picked name comes back only through the result that returnTo delivers.
        returnTo(wifi, ssid)
        assertEquals("Office2", text(wifi, R.id.ed_name))
    }

    @Test
    fun wifiTheSenderCannotJoinIsReported() {
        // With wifiOk false, the sender does not join the network it is given.
        LockSim.sender(sender).wifiOk = false
        // The prefilled n and pwd extras let tv_start send at once.
        val wifi = open(WifiActivity3::class.java, Intent().putExtra("mac", sender).putExtra("n", "Office2").putExtra("pwd", "pass1234"))
        wifi.findViewById<View>(R.id.tv_start).performClick()
        Screens.until { ShadowToast.getTextOfLatestToast() == wifi.getString(R.string.wifi_hint4) }
        assertNull(Screens.started())
    }
}
