/*
 * Drives the gateway and LoRa gateway screens against ServerTest's server and the LockSim
 * simulator by clicking views, then reads back what the screens hold or what the server stores.
 * Before each test the simulator is reset, BleManager is destroyed, Bluetooth and location
 * permissions are granted and GPS is enabled. That lets the screens which scan on opening find the
 * simulated devices. Helpers open screens through Screens, take the activity a click started with
 * next(), and feed a child's result back to its parent. This chains the add, rename and bind flows
 * as the app chains its screens. Swipe deletion reaches the list's menu listener by reflection.
 */
package com.rennovo.xyyd.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.google.gson.JsonParser
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.adapter.LoraAdapter
import com.rennovo.xyyd.activity.AddDeviceSelectActivity
import com.rennovo.xyyd.activity.AddLoraActivity
import com.rennovo.xyyd.activity.GatewayInfoActivity
import com.rennovo.xyyd.activity.GatewayListActivity
import com.rennovo.xyyd.activity.LoraInfoActivity
import com.rennovo.xyyd.activity.LoraListActivity
import com.rennovo.xyyd.activity.NearbyLockActivity
import com.rennovo.xyyd.activity.UpdateGatewayActivity
import com.rennovo.xyyd.activity.UpdatePasswordNoteActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import com.yanzhenjie.recyclerview.swipe.SwipeSwitch
import locksim.LockSim
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy

/** Gateways and LoRa gateways: adding them, their details, renaming, upgrading, binding locks, deleting. */
class GatewayTest : ServerTest() {

    /**
     * The one MAC the scanned gateway list must show, and the MAC the info screen must load for
     * that gateway.
     */
    private val gatewayMac = "C0:FF:EE:10:00:01"

    @Before
    fun ble() {
        // The reset and destroy run before the grants, so no lock state or BLE link left from an
        // earlier test is present when a screen starts scanning.
        LockSim.reset()
        BleManager.getInstance().destroy()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        // GPS is enabled in the shadow location manager along with the permissions, before any
        // screen of the test opens.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** BLE links and lock settings of one test must not reach the next. */
    @After
    fun quiet() {
        BleManager.getInstance().destroy()
        LockSim.reset()
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T = Screens.open(cls, intent)

    /**
     * Called right after a click that starts a screen, and cast by the caller to that screen's
     * class.
     */
    private fun next(): Activity = Screens.next()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Robolectric does not pass a finished child's result back on its own. This hands the child's
     * starting intent, result code and result intent to the parent's result handling.
     */
    private fun returnTo(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /** Renames through the note screen that [screen] opens from its name row. */
    private fun rename(screen: Activity, name: String) {
        // Clicking the name row must start the note screen, which next() then returns.
        screen.findViewById<View>(R.id.fl_info).performClick()
        val note = next() as UpdatePasswordNoteActivity
        note.findViewById<EditText>(R.id.et_note).setText(name)
        note.findViewById<View>(R.id.tv_sure).performClick()
        // Runs after tv_sure, so the note screen has already set the result that the parent
        // receives.
        returnTo(screen, note)
    }

    /**
     * A non-empty mac marks the gateway's details as loaded. Tests open a fresh screen with this
     * to read back what the server now stores.
     */
    private fun gatewayInfo(id: Int) = open(GatewayInfoActivity::class.java, Intent().putExtra("id", id)).also { g ->
        Screens.until { g.mac.isNotEmpty() }
    }

    /**
     * The count extra goes in as 0 beside the id. Later, tv_num must still show the bound lock
     * count: 0 before a bind and 1 after it.
     */
    private fun loraInfo(id: Int) = open(LoraInfoActivity::class.java, Intent().putExtra("id", id).putExtra("count", 0)).also { l ->
        Screens.until { l.mac.isNotEmpty() }
    }

    /** Adds a LoRa gateway through its screen; its id, as the list then shows it. */
    private fun addLora(mac: String, name: String): Int {
        val add = open(AddLoraActivity::class.java)
        add.findViewById<EditText>(R.id.et_name).setText(name)
        add.findViewById<EditText>(R.id.et_mac).setText(mac)
        add.findViewById<View>(R.id.tv_sure).performClick()
        // The add screen finishing is taken as the server having taken the new gateway.
        Screens.until { add.isFinishing }
        // A new list is opened so that it loads after the add. single fails if the MAC is absent
        // or listed twice.
        val list = open(LoraListActivity::class.java)
        Screens.until { list.gList!!.isNotEmpty() }
        return list.gList!!.single { it.mac_id == mac }.gateway_id
    }

    @Test
    fun scannedGatewayIsAddedAndItsDetailsShown() {
        val select = open(AddDeviceSelectActivity::class.java)
        select.findViewById<View>(R.id.fl_gateway).performClick()
        // With the check box unticked, Next must start nothing. Only after ticking does Next lead
        // to the gateway list.
        select.findViewById<View>(R.id.tv_next).performClick()
        assertNull(Screens.started())
        select.findViewById<CheckBox>(R.id.cb_check).isChecked = true
        select.findViewById<View>(R.id.tv_next).performClick()
        val list = next() as GatewayListActivity
        Screens.until { list.deviceList.isNotEmpty() }
        // The scan must yield exactly one gateway, with gatewayMac.
        assertEquals(listOf(gatewayMac), list.deviceList.map { it.mac_id })
        // Tapping row 0 starts the info screen. The wait for a started activity comes before
        // next() reads it.
        Screens.tap(list.findViewById(R.id.recycler), 0)
        Screens.until { Screens.started() != null }
        val info = next() as GatewayInfoActivity
        Screens.until { info.mac == gatewayMac }
        // The stored name of gateway 1, expected on the info screen once its MAC has loaded.
        assertEquals("1号网关", text(info, R.id.tv_name))
    }

    @Test
    fun gatewayIsRenamedItsCoverUploadedAndItsUpgradeSet() {
        val info = gatewayInfo(1)
        rename(info, "大门网关")
        // Three bytes are enough content for the upload. The temp file is removed when the JVM
        // exits.
        val file = File.createTempFile("cover", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        // No row of the screen starts an upload; the address comes back to doWhitImageUrl.
        info.presenter1.upload(uid, "gateway", file, 0)
        Screens.until { info.cover.isNotEmpty() }
        // A fresh info screen is opened on each check until both the cover and the new name come
        // back from the server. This shows they were stored, not only shown.
        Screens.until { gatewayInfo(1).let { it.cover == info.cover && text(it, R.id.tv_name) == "大门网关" } }

        // The update row sets the upgrade and finishes the screen, and it leaves the toast checked
        // below.
        info.findViewById<View>(R.id.fl_update).performClick()
        Screens.until { info.isFinishing }
        assertEquals(info.getString(R.string.firmware_upgrade_has_been_set_up), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gatewayUpgradeIsSetFromTheVersionScreen() {
        // With v1 "1.0" and v2 "1.1", the update button stores "1.1" as upgrade_version on the
        // first gateway row.
        val up = open(UpdateGatewayActivity::class.java, Intent().putExtra("id", 1).putExtra("v1", "1.0").putExtra("v2", "1.1"))
        up.findViewById<View>(R.id.tv_update).performClick()
        Screens.until { up.isFinishing }
        assertEquals("已设定固件升级", ShadowToast.getTextOfLatestToast())
        assertEquals("1.1", server.table("gateways")[0].asJsonObject["upgrade_version"].asString)

        // With an empty v2, the screen hides tv_update and shows tv_end instead.
        val latest = open(UpdateGatewayActivity::class.java, Intent().putExtra("id", 1).putExtra("v1", "1.1").putExtra("v2", ""))
        assertEquals(View.GONE, latest.findViewById<View>(R.id.tv_update).visibility)
        assertEquals(View.VISIBLE, latest.findViewById<View>(R.id.tv_end).visibility)
    }

    @Test
    fun loraIsAddedListedAndDeleted() {
        val add = open(AddLoraActivity::class.java)
        // Pressing sure with both fields empty must raise the empty-MAC toast.
        add.findViewById<View>(R.id.tv_sure).performClick()
        Screens.until { ShadowToast.getTextOfLatestToast() == "MAC地址不能为空" }

        addLora("C0:FF:EE:30:00:01", "东区LoRa")
        val list = open(LoraListActivity::class.java)
        // The list must hold exactly one row, the gateway just added, with its note as its name.
        Screens.until { list.gList!!.size == 1 }
        assertEquals("东区LoRa", list.gList!![0].note)
        // The row's own view takes the tap; the swipe menu's frame around it does not.
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Only the started intent's class is checked: a LoRa row starts GatewayInfoActivity.
        Screens.tap(rv) { (rv.findViewHolderForAdapterPosition(0) as LoraAdapter.MyHolder).root }
        assertEquals(GatewayInfoActivity::class.java.name, Screens.started()!!.component!!.className)

        swipeDelete(list.findViewById(R.id.recyclerView), 0)
        // The empty-list image showing marks the delete as done, and the list's data must then be
        // empty too.
        Screens.until { list.findViewById<View>(R.id.iv_list_empty).visibility == View.VISIBLE }
        assertTrue(list.gList!!.isEmpty())
    }

    @Test
    fun loraListStaysWholeWhenScrolledDuringARefresh() {
        (1..20).forEach { server.table("gateways").add(JsonParser.parseString("""{"gateway_id": ${10 + it}, "uid": 1,
            "mac_id": "C0:FF:EE:30:01:%02d", "bluetooth": "LORA-%06d", "note": "LoRa $it", "isOnline": 1, "is_lora": 1}""".format(it, it))) }
        val list = open(LoraListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.until { list.gList!!.size == 20 }
        // The rows are laid out before the refresh, so the scroll below has rows to move over.
        Screens.idle()
        list.findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).autoRefresh()
        // The list is scrolled by one view height while the refresh runs. The final wait passes
        // only when it holds exactly 20 rows again.
        rv.scrollBy(0, rv.height)
        Screens.until { list.gList!!.size == 20 }
    }

    @Test
    fun loraIsRenamedAndALockBoundToIt() {
        val id = addLora("C0:FF:EE:30:00:02", "西区LoRa")
        val info = loraInfo(id)
        assertEquals("西区LoRa", text(info, R.id.tv_name))
        // No lock is bound to the new LoRa gateway yet, so the count reads 0.
        assertEquals("0", text(info, R.id.tv_num))
        rename(info, "西门LoRa")
        // Each check opens a fresh info screen, so the new name must come from the server.
        Screens.until { text(loraInfo(id), R.id.tv_name) == "西门LoRa" }

        info.findViewById<View>(R.id.fl_bind).performClick()
        val nearby = next() as NearbyLockActivity
        Screens.until { nearby.deviceList.isNotEmpty() }
        // The nearby scan must find only the simulator's one lock, the MAC the lock screen tests
        // also use.
        assertEquals(listOf("C0:FF:EE:00:00:01"), nearby.deviceList.map { it.mac_id })
        Screens.tap(nearby.findViewById(R.id.recycler), 0)
        Screens.until { nearby.isFinishing }
        assertEquals(nearby.getString(R.string.nearby_lock_bound), ShadowToast.getTextOfLatestToast())
        // After the bind, a freshly loaded info screen counts one lock.
        assertEquals("1", text(loraInfo(id), R.id.tv_num))
    }

    /** The delete button of a row's swipe menu, as the list's menu listener gets it. */
    private fun swipeDelete(rv: SwipeMenuRecyclerView, position: Int) {
        // Reads the listener from the library's private field, so this helper depends on that
        // field name.
        val listener = SwipeMenuRecyclerView::class.java.getDeclaredField("mSwipeMenuItemClickListener")
            .apply { isAccessible = true }.get(rv) as SwipeMenuItemClickListener
        // A SwipeSwitch proxy: any of its methods returning a primitive boolean gives false, and
        // any other gives null. The bridge is handed this as its menu switch.
        val closed = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SwipeSwitch::class.java)) { _, m, _ ->
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as SwipeSwitch
        // The bridge's constructor is not public, so it is made accessible. RIGHT_DIRECTION and
        // menu position 0 pick the first item of the right-hand menu.
        val bridge = SwipeMenuBridge::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, SwipeSwitch::class.java, View::class.java)
            .apply { isAccessible = true }.newInstance(SwipeMenuRecyclerView.RIGHT_DIRECTION, 0, closed, View(rv.context))
        // The constructor takes no adapter position, so the row is set on the field directly. The
        // listener acts on that row.
        SwipeMenuBridge::class.java.getDeclaredField("mAdapterPosition").apply { isAccessible = true }.setInt(bridge, position)
        listener.onItemClick(bridge)
    }
}
