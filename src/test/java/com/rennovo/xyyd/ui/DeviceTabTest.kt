/*
 * Runs the main screen and the screens it leads to against the test server's seeded tables. It
 * covers the device tab's list, filters and paging, the search screen, taps and long presses on
 * each kind of device, the Me tab, messages and the add-device picker. Each test seeds rows first,
 * then opens a screen and waits on its state. The @Before makes RxJava io work run on the calling
 * thread and resets LockSim and the BleManager singleton; the @After restores RxJava's default
 * schedulers. opened() consumes Robolectric's next started-activity intent, so each tap that
 * starts a screen needs exactly one read, in order.
 */
package com.rennovo.xyyd.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.clj.fastble.BleManager
import com.google.gson.JsonParser
import com.yanzhenjie.recyclerview.swipe.SwipeMenuView
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.AboutUsActivity
import com.rennovo.xyyd.activity.AddDeviceSelectActivity
import com.rennovo.xyyd.activity.AddLockActivity
import com.rennovo.xyyd.activity.AddLoraActivity
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.activity.CardSenderActivity
import com.rennovo.xyyd.activity.CardSenderListActivity
import com.rennovo.xyyd.activity.DeviceSearchActivity
import com.rennovo.xyyd.activity.GatewayInfoActivity
import com.rennovo.xyyd.activity.GatewayListActivity
import com.rennovo.xyyd.activity.IdentityAuthenActivity
import com.rennovo.xyyd.activity.LanguageSelectActivity
import com.rennovo.xyyd.activity.LoraInfoActivity
import com.rennovo.xyyd.activity.MainActivity
import com.rennovo.xyyd.activity.ManagerCardActivity
import com.rennovo.xyyd.activity.MeActivity
import com.rennovo.xyyd.activity.MessageActivity
import com.rennovo.xyyd.activity.MoreSettingActivity
import com.rennovo.xyyd.activity.ResultActivity
import com.rennovo.xyyd.activity.SetLockActivity
import com.rennovo.xyyd.activity.UserFaceOpenDoorActivty
import com.rennovo.xyyd.activity.UserInfoActivity
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.fragment.DeivceFragment
import com.rennovo.xyyd.fragment.MineFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_device.*
import locksim.LockSim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The main screen: the device tab, search, the Me tab and MeActivity, messages, the add-device picker. */
class DeviceTabTest : ServerTest() {

    /**
     * Runs before each test, so no test sees another's schedulers or simulated locks.
     */
    @Before
    fun ble() {
        // Requests run in turn on the thread that makes them: the list's loads (the first one, the one
        // after the push id's bind, a filter's) then never overlap and double the rows.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Resets the simulated locks for this test.
        LockSim.reset()
        // Destroys the shared BleManager instance the app uses.
        BleManager.getInstance().destroy()
    }

    /**
     * Restores RxJava's default schedulers, so the trampoline does not leak into other test
     * classes.
     */
    @After
    fun threads() = RxJavaPlugins.reset()

    /**
     * Parses each JSON string and appends it to the named server table, in the order given.
     */
    private fun seed(table: String, vararg rows: String) = rows.forEach { server.table(table).add(JsonParser.parseString(it)) }

    /** A lock of another admin on which the seed user holds a manage record (not an admin one). */
    private fun sharedLock(id: Int, note: String, status: Int, face: Int) {
        // For example, sharedLock(2, "201", 1, 0) adds lock 2 with address C0:FF:EE:00:01:02 and
        // Bluetooth name XYYD-102. It also adds manage record 12 for uid 1, with manageStatus 1
        // and no face check.
        seed("locks", """{"lock_id": $id, "mac_id": "C0:FF:EE:00:01:0$id", "bluetooth": "XYYD-10$id", "note": "$note",
            "quantity": "0.5", "big_lock_type": "1", "room_category_id": 0, "admin_key": "", "create_time": "2024-06-01 10:00:00"}""")
        seed("manages", """{"manage_id": ${id + 10}, "lock_id": $id, "uid": 1, "is_admin": 0, "manageStatus": $status,
            "start_time": "0", "end_time": "0", "is_face": $face, "create_time": "2024-06-01 10:00:00"}""")
    }

    private fun seedSenderAndLora() {
        // A card sender owned by the seed user, with the Wi-Fi name and password that the tap test
        // expects as extras.
        seed("senders", """{"sender_id": 1, "uid": 1, "mac_id": "C0:FF:EE:20:00:01", "title": "CardSender", "note": "前台发卡器",
            "name": "hotel-wifi", "password": "wifi-pw", "isOnline": 1, "create_time": "2024-06-01 10:00:00"}""")
        // A second gateway, with is_lora 1, so the list shows a LoRa gateway next to the seed's
        // plain one.
        seed("gateways", """{"gateway_id": 2, "uid": 1, "mac_id": "C0:FF:EE:30:00:01", "bluetooth": "LORA-000001", "note": "LoRa网关",
            "isOnline": 1, "is_lora": 1, "create_time": "2024-06-01 10:00:00"}""")
    }

    /**
     * Takes the next intent Robolectric recorded and removes it, so a second call returns the next
     * one or fails.
     */
    private fun opened(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no screen was started")

    /**
     * Only the class name of the started screen.
     */
    private fun openedScreen(): String = opened().component!!.className

    /**
     * Opens MainActivity and lets its first work run.
     */
    private fun main(): MainActivity = Screens.open(MainActivity::class.java).also { Screens.idle() }

    /**
     * The fragment in frameLayout. The cast fails if the Me tab is showing instead of the device
     * tab.
     */
    private fun MainActivity.tab() = supportFragmentManager.findFragmentById(R.id.frameLayout) as DeivceFragment

    /**
     * Notes in list order, which the filter and sort checks compare against.
     */
    private fun DeivceFragment.notes() = deviceList.map { it.note }

    /**
     * Calls the adapter's click listener directly with the first row whose note matches, without
     * touching any view.
     */
    private fun DeivceFragment.tap(note: String) =
        adapter!!.onItemClickLisenter!!.setOnItemClickLisenter(deviceRecyclerView, deviceList.indexOfFirst { it.note == note })

    /** Taps row [position] of a list panel, as a finger would, once the panel is laid out. */
    private fun RecyclerView.row(position: Int) {
        // Idles first so the panel's rows are laid out; the !! fails the test if the row still has
        // no holder.
        Screens.idle()
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun deviceListShowsTheLocksAndGatewaysPageByPage() {
        (2..22).forEach { sharedLock(it, "2%02d".format(it), 1, 0) }
        val tab = main().tab()
        // The first page holds 20 of the 23.
        Screens.until { tab.deviceList.size == 20 }
        Screens.idle()
        assertTrue("101" in Screens.texts(tab.deviceRecyclerView))
        assertTrue(tab.smartRefresh.autoLoadMore())
        // One more page brings the remaining 3.
        Screens.until { tab.deviceList.size == 23 }
        assertEquals("222", tab.deviceList.last().note)
        Screens.idle()
        // false shows that no further load started once everything was in.
        assertFalse(tab.smartRefresh.autoLoadMore())
    }

    /** Pulls [refresh] down and, before the reload's answer comes, scrolls [list] on by a screen. */
    private fun refreshAndScroll(refresh: SmartRefreshLayout, list: RecyclerView) {
        // Lays the list out so its height and scroll range are known.
        Screens.idle()
        // The list must be able to scroll down, or the scroll would not happen during the reload.
        assertTrue(list.canScrollVertically(1))
        refresh.autoRefresh()
        // Scrolls by one full height before the refresh answers.
        list.scrollBy(0, list.height)
    }

    @Test
    fun deviceTabListStaysWholeWhenScrolledDuringARefresh() {
        (2..22).forEach { sharedLock(it, "2%02d".format(it), 1, 0) }
        val tab = main().tab()
        Screens.until { tab.deviceList.size == 20 }
        refreshAndScroll(tab.smartRefresh, tab.deviceRecyclerView)
        // Back at 20 rows, not 40 and not a partial page.
        Screens.until { tab.deviceList.size == 20 }
    }

    @Test
    fun deviceTabShowsItsListInANewView() {
        val main = main()
        val tab = main.tab()
        // The seed user has one lock and one gateway.
        Screens.until { tab.deviceList.size == 2 }
        // The tab's view is destroyed and made anew while the fragment stays.
        main.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        main.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        Screens.until { tab.deviceList.size == 2 }
        Screens.idle()
        // The new view must show the rows again, not only keep them in deviceList.
        assertTrue("101" in Screens.texts(tab.deviceRecyclerView))
    }

    @Test
    fun buildingFloorSortAndTypeFilters() {
        val tab = main().tab()
        // The start order is the lock, then the gateway.
        Screens.until { tab.notes() == listOf("101", "1号网关") }

        tab.fl_f_group.performClick()
        // The building panel waits for one building and one floor to load.
        Screens.until { tab.tab_recycler1.adapter?.itemCount == 1 && tab.allFloorList!!.size == 1 }
        tab.tab_recycler1.row(0)
        assertEquals("1号楼", tab.tv_f_group.text.toString())
        assertEquals(1, tab.tab_recycler2.adapter!!.itemCount)
        tab.tab_recycler2.row(0)
        // With a building and a floor picked, the confirm leaves only the lock; the label then
        // shows the floor.
        tab.tv_sure.performClick()
        Screens.until { tab.notes() == listOf("101") }
        assertEquals("1层", tab.tv_f_group.text.toString())
        tab.fl_f_group.performClick()
        // Clearing the filter brings back both devices.
        tab.tv_clear.performClick()
        Screens.until { tab.notes() == listOf("101", "1号网关") }

        tab.fl_f_sort.performClick()
        // Sort row 1 reverses the order and labels the sort button with R.string.z_a.
        tab.tab_recycler.row(1)
        Screens.until { tab.notes() == listOf("1号网关", "101") }
        assertEquals(tab.getString(R.string.z_a), tab.tv_f_sort.text.toString())

        tab.fl_s_group.performClick()
        // Type row 3 leaves only the gateway and row 0 only the lock; the button is then labelled
        // R.string.locks.
        tab.tab_recycler.row(3)
        tab.tv_sure.performClick()
        Screens.until { tab.notes() == listOf("1号网关") }
        tab.fl_s_group.performClick()
        tab.tab_recycler.row(0)
        tab.tv_sure.performClick()
        Screens.until { tab.notes() == listOf("101") }
        assertEquals(tab.getString(R.string.locks), tab.tv_s_group.text.toString())
    }

    @Test
    fun resumeStoresTheProfileAndTheHotelMembership() {
        // A hotel with member 2 for the seed user, which resume must copy into the preferences.
        seed("hotels", """{"hotel_id": 1, "uid": 1, "name": "测试酒店", "member": 2}""")
        main()
        // Waits for both values, because the profile and the membership arrive separately.
        Screens.until { UserPreference.getInt(UserPreference.MEMBER, 0) == 2 && UserPreference.getString(UserPreference.NICKNAME, "") != "" }
        assertEquals("测试用户", UserPreference.getString(UserPreference.NICKNAME, ""))
        assertEquals("13800000000", UserPreference.getString(UserPreference.MOBILE, ""))
        assertEquals(1, UserPreference.getInt(UserPreference.USERID, 0))
        assertEquals(1, UserPreference.getInt(UserPreference.BIND, 0))
        // The push registration id the server did not have yet is sent to it.
        val pushId = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication())
        Screens.until { server.table("users")[0].asJsonObject.get("registrationId")?.asString == pushId }
    }

    @Test
    fun eachDeviceOpensItsScreen() {
        sharedLock(2, "201", 1, 0)
        sharedLock(3, "202", 1, 1)
        sharedLock(4, "203", 3, 0)
        seedSenderAndLora()
        val tab = main().tab()
        // 7 devices: the seed's lock and gateway, 3 shared locks, the sender and the LoRa gateway.
        // The wait for the nickname makes sure the profile has loaded before tapping.
        Screens.until { tab.deviceList.size == 7 && UserPreference.getString(UserPreference.NICKNAME, "") != "" }

        tab.tap("101")
        // The tapped lock is handed on as a Device extra with its address.
        assertEquals(BluetoothActivity::class.java.name, opened().also {
            assertEquals("C0:FF:EE:00:00:01", (it.getSerializableExtra("device") as Device).mac_id)
        }.component!!.className)
        tab.tap("201")
        assertEquals(BluetoothActivity::class.java.name, openedScreen())
        tab.tap("202")
        // The face lock ("202", is_face 1) goes to identity authentication with result 1 while
        // ISAUTH is unset.
        assertEquals(IdentityAuthenActivity::class.java.name, opened().also { assertEquals(1, it.getIntExtra("result", 0)) }.component!!.className)
        // Once ISAUTH is 1, the same tap opens the face screen.
        UserPreference.putInt(UserPreference.ISAUTH, 1)
        tab.tap("202")
        assertEquals(UserFaceOpenDoorActivty::class.java.name, openedScreen())
        tab.tap("203")
        // manageStatus 3 opens ResultActivity with that status as result.
        assertEquals(ResultActivity::class.java.name, opened().also { assertEquals(3, it.getIntExtra("result", 0)) }.component!!.className)
        tab.tap("前台发卡器")
        // The sender's address and Wi-Fi name are passed as "mac" and "n".
        assertEquals(CardSenderActivity::class.java.name, opened().also {
            assertEquals("C0:FF:EE:20:00:01", it.getStringExtra("mac"))
            assertEquals("hotel-wifi", it.getStringExtra("n"))
        }.component!!.className)
        tab.tap("1号网关")
        // Each gateway kind opens its own info screen with its gateway id: 1 for the seed's, 2 for
        // the LoRa one.
        assertEquals(GatewayInfoActivity::class.java.name, opened().also { assertEquals(1, it.getIntExtra("id", 0)) }.component!!.className)
        tab.tap("LoRa网关")
        assertEquals(LoraInfoActivity::class.java.name, opened().also { assertEquals(2, it.getIntExtra("id", 0)) }.component!!.className)
    }

    @Test
    fun longPressRemovesEachKindOfDevice() {
        sharedLock(2, "201", 1, 0)
        seedSenderAndLora()
        val tab = main().tab()
        // 5 devices: the seed's lock and gateway, "201", the sender and the LoRa gateway.
        Screens.until { tab.deviceList.size == 5 }
        for (note in listOf("201", "前台发卡器", "1号网关", "LoRa网关")) {
            // Long-presses by list index. The dialog must name the device before tv_update
            // confirms the removal.
            tab.adapter!!.onItemClickLisenter!!.setOnLongClickListener(tab.deviceList.indexOfFirst { it.note == note })
            val dialog = Screens.dialog()!!
            assertTrue(Screens.texts(dialog.window!!.decorView).any { note in it })
            dialog.findViewById<View>(R.id.tv_update).performClick()
            // The wait needs the list refilled as well, so an empty list in the middle of a reload
            // does not count as a removal.
            Screens.until { tab.deviceList.isNotEmpty() && tab.notes().none { it == note } }
        }
        // Only the seed user's own admin lock is left.
        assertEquals(listOf("101"), tab.notes())
        // A device removed meanwhile on another phone: the server's refusal is shown, the list stays.
        sharedLock(2, "201", 1, 0)
        tab.smartRefresh.autoRefresh()
        Screens.until { tab.notes() == listOf("101", "201") }
        // Removes the newest manage record, the re-seeded "201" one, behind the app's back.
        server.table("manages").remove(server.table("manages").last())
        // Index 1 is "201", after "101".
        tab.adapter!!.onItemClickLisenter!!.setOnLongClickListener(1)
        Screens.dialog()!!.findViewById<View>(R.id.tv_update).performClick()
        Screens.until { ShadowToast.getTextOfLatestToast() == "授权记录不存在" }
        assertNull(Screens.dialog())
        assertEquals(listOf("101", "201"), tab.notes())
        // The lock itself and its admin stay: only the user's own record went.
        assertNotNull(LockSim.lock("C0:FF:EE:00:00:01").adminKey)
    }

    @Test
    fun adminFactoryResetGoesThroughTheServerAndTheLock() {
        val tab = main().tab()
        Screens.until { tab.notes() == listOf("101", "1号网关") }
        // Row 0 is the seed lock, which the user administers; confirming resets it.
        tab.adapter!!.onItemClickLisenter!!.setOnLongClickListener(0)
        Screens.dialog()!!.findViewById<View>(R.id.tv_update).performClick()
        // Allows up to 20 s, since the reset goes through the lock over BLE.
        Screens.until(20000) { tab.notes() == listOf("1号网关") }
        Screens.idle()
        // the server is told once, after the frame's last packet: a second call would be refused
        assertFalse(ShadowToast.showedToast("门锁不存在"))
        // The lock no longer has an admin key and the server no longer has any lock row.
        assertNull(LockSim.lock("C0:FF:EE:00:00:01").adminKey)
        assertTrue(server.table("locks").size() == 0)
    }

    @Test
    fun searchFindsAMatchAndShowsNoneForAnother() {
        val search = Screens.open(DeviceSearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.s_search)
        val list = search.findViewById<RecyclerView>(R.id.deviceRecyclerView)
        field.setText("101")
        // The search starts from the keyboard's search action.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // isSearching drops back to false when the answer has been handled.
        Screens.until { !search.isSearching }
        assertEquals(listOf("101"), search.deviceList.map { it.note })
        assertEquals(View.VISIBLE, list.visibility)
        search.adapter!!.onItemClickLisenter!!.setOnItemClickLisenter(list, 0)
        assertEquals(BluetoothActivity::class.java.name, openedScreen())

        field.setText("no-such-lock")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Screens.until { !search.isSearching }
        assertTrue(search.deviceList.isEmpty())
        // With no match, the list is hidden and the no-device view shows.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.rl_nodeivce).visibility)
    }

    @Test
    fun searchIsTakenAgainAfterAFailedOne() {
        val search = Screens.open(DeviceSearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.s_search)
        // A search is out and its request fails: the presenter answers showError.
        search.isSearching = true
        search.showError("网络连接异常")
        field.setText("101")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The new search runs, so showError must have cleared the busy flag.
        Screens.until { !search.isSearching }
        assertEquals(listOf("101"), search.deviceList.map { it.note })
    }

    @Test
    fun searchListStaysWholeWhenScrolledDuringARefresh() {
        (2..17).forEach { sharedLock(it, "2%02d".format(it), 1, 0) }
        val search = Screens.open(DeviceSearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.s_search)
        field.setText("2")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The list holds 15 of those 16 matches after the first load.
        Screens.until { search.deviceList.size == 15 }
        refreshAndScroll(search.findViewById(R.id.smartRefresh1), search.findViewById(R.id.deviceRecyclerView))
        Screens.until { search.deviceList.size == 15 }
    }

    @Test
    fun searchedFaceLockOpensOnAnAndroid13PhoneWithCameraAndPhotoAccess() {
        sharedLock(3, "202", 1, 1)
        UserPreference.putInt(UserPreference.ISAUTH, 1)
        // Grants the camera and the media-images permission in advance, so no permission request
        // interrupts the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val search = Screens.open(DeviceSearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.s_search)
        field.setText("202")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Screens.until { search.deviceList.size == 1 }
        val sdk = Build.VERSION.SDK_INT
        // Reports SDK 33 only around the tap and restores the real value in finally, so an
        // assertion failure cannot leave it changed.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            search.adapter!!.onItemClickLisenter!!.setOnItemClickLisenter(search.findViewById(R.id.deviceRecyclerView), 0)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(UserFaceOpenDoorActivty::class.java.name, openedScreen())
    }

    /** The rows of the Me layout, by view id, and the screen each opens. */
    private val meRows = listOf(
        R.id.tv_add to SetLockActivity::class.java, R.id.rl_setting to MoreSettingActivity::class.java,
        R.id.rl_us to AboutUsActivity::class.java, R.id.fl_language to LanguageSelectActivity::class.java,
        R.id.rl_userinfo to UserInfoActivity::class.java, R.id.fl_mPassword to ManagerCardActivity::class.java,
        R.id.fl_message to MessageActivity::class.java)

    private fun checkMe(root: View) {
        // The masked password shows after the profile loads. Waiting for it makes sure the other
        // texts are in.
        Screens.until { "2*****" in Screens.texts(root) }
        assertTrue(Screens.texts(root).containsAll(listOf("测试用户", "ID：1")))
        // Each row's click starts its screen; opened() consumes one intent per row, in list order.
        for ((id, screen) in meRows) {
            root.findViewById<View>(id).performClick()
            assertEquals(screen.name, openedScreen())
        }
    }

    @Test
    fun meTabAndMeScreenShowTheProfileThePasswordAndOpenEachRow() {
        val main = main()
        Screens.until { UserPreference.getString(UserPreference.NICKNAME, "") != "" }
        // Switches the bottom bar to the Me tab, which replaces the device fragment in
        // frameLayout.
        main.rl_mime.performClick()
        Screens.idle()
        val mine = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as MineFragment
        checkMe(mine.requireView())

        // MeActivity must give the same texts and row targets as the tab.
        checkMe(Screens.open(MeActivity::class.java).window.decorView)
        assertTrue("版本：101" in Screens.texts(Screens.open(AboutUsActivity::class.java).window.decorView))
    }

    /**
     * Lists a view and all views under it, depth first with each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun messagesListWhatTheCloudSentAndASwipeDeletesOne() {
        val messages = Screens.open(MessageActivity::class.java)
        val list = messages.findViewById<RecyclerView>(R.id.recyclerView)
        // The seed has one message.
        Screens.until { list.adapter?.itemCount == 1 }
        Screens.idle()
        assertTrue(Screens.texts(list).any { "门锁电量低" in it })
        val empty = messages.findViewById<View>(R.id.iv_list_empty)
        assertEquals(View.GONE, empty.visibility)

        // The row swiped open, then its delete button.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The first swipe-menu view in the row that has buttons.
        val menu = views(row).filterIsInstance<SwipeMenuView>().first { it.childCount > 0 }
        // Scrolls the row by the menu's width, as a swipe would, so the button is in place before
        // the click.
        row.scrollTo(menu.width, 0)
        menu.getChildAt(0).performClick()
        Screens.until { empty.visibility == View.VISIBLE }
        // The delete reached the server, which now holds no messages.
        assertEquals(0, server.table("messages").size())
    }

    @Test
    fun messagesStayWholeWhenScrolledDuringARefresh() {
        (2..16).forEach { seed("messages", """{"message_id": $it, "uid": 1, "title": "门锁电量低", "content": "第${it}条", "create_time": "2024-05-02 09:00:00"}""") }
        val messages = Screens.open(MessageActivity::class.java)
        val list = messages.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.until { list.adapter?.itemCount == 15 }
        refreshAndScroll(messages.findViewById(R.id.smartRefresh), list)
        Screens.until { list.adapter?.itemCount == 15 }
    }

    @Test
    fun addDevicePickerOpensEachNextScreenAndShakesAtAnUntickedBox() {
        val picker = Screens.open(AddDeviceSelectActivity::class.java)
        // The lock, access-control and ladder entries all open SetLockActivity, each with its own
        // type extra.
        for ((id, type) in listOf(R.id.fl_lock to AddLockActivity.TYPE_LOCK, R.id.fl_ac to AddLockActivity.TYPE_AC,
                R.id.fl_ladder to AddLockActivity.TYPE_LADDER)) {
            picker.findViewById<View>(id).performClick()
            val next = opened()
            assertEquals(SetLockActivity::class.java.name, next.component!!.className)
            assertEquals(type, next.getIntExtra("type", -1))
        }
        for ((id, screen) in listOf(R.id.fl_gateway to GatewayListActivity::class.java, R.id.fl_lora to AddLoraActivity::class.java,
                R.id.fl_cs to CardSenderListActivity::class.java)) {
            picker.findViewById<View>(id).performClick()
            // The gateway, LoRa and card-sender entries go through a second page with a tick box
            // first.
            val box = picker.findViewById<android.widget.CheckBox>(R.id.cb_check)
            box.isChecked = false
            // Clears any earlier animation, so the non-null animation below is the new shake.
            box.clearAnimation()
            picker.findViewById<View>(R.id.tv_next).performClick()
            // With the box unticked nothing starts.
            assertNull(Screens.started())
            assertNotNull(box.animation)
            box.isChecked = true
            picker.findViewById<View>(R.id.tv_next).performClick()
            assertEquals(screen.name, openedScreen())
            // Back returns to the first page, so the next entry in the loop can be clicked.
            picker.findViewById<View>(R.id.rl_back).performClick()
            assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.sc_first).visibility)
        }
        // The picker stays open through all six entries.
        assertFalse(picker.isFinishing)
    }
}
