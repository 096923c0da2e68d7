/*
 * Drives the lock's open-records screen and the push-open handler under Robolectric, against the
 * test server and a LockSim lock. Each test starts from a reset LockSim and BleManager, then opens
 * LockRecordActivity with the extras built by records(). It then polls with Screens.until while
 * the screen syncs, pages, deletes or asks the gateway. Rows come from the activity's private
 * openLockList field, and entries() drops the day-header rows so that counts cover records only.
 * The last test calls MyJgService directly and checks which activity each push starts.
 */
package com.rennovo.xyyd.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.NotificationMessage
import com.clj.fastble.BleManager
import com.google.gson.JsonParser
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.AuthorityManageActivity
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.activity.LockRecordActivity
import com.rennovo.xyyd.activity.WebRtcDeviceActivity
import com.rennovo.xyyd.adapter.LockRecordAdapter2
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.services.MyJgService
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import locksim.LockSim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The open records of a lock (LockRecordActivity), and a push the user opens (MyJgService). */
class RecordsTest : ServerTest() {

    /**
     * The MAC is both the mac_id extra and the key LockSim looks the lock up by, so the two must
     * stay equal.
     */
    private val mac = "C0:FF:EE:00:00:01"

    @Before
    fun devices() {
        // Resetting LockSim stops records added by openBy in one test from adding to the counts of
        // the next.
        LockSim.reset()
        // Destroying the BleManager drops any Bluetooth state an earlier sync left behind.
        BleManager.getInstance().destroy()
    }

    /** The records screen as BluetoothActivity.recordClick opens it for the seed lock's admin. */
    private fun records(gate: Int = 0) = Screens.open(LockRecordActivity::class.java, Intent()
        .putExtra("lock_id", 1).putExtra("mac_id", mac).putExtra("bluetooth", "XYYD-000001")
        .putExtra("p", 1).putExtra("f", 1).putExtra("c", 1).putExtra("admin", 1)
        .putExtra("isAccessControl", 0).putExtra("isLdder", 0).putExtra("gate", gate))

    /**
     * The private field is read by reflection, so renaming it or changing its element type breaks
     * these tests at run time, not at compile time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(a: Activity) = LockRecordActivity::class.java.getDeclaredField("openLockList")
        .apply { isAccessible = true }.get(a) as List<LockRecordAdapter2.HistoryHolder>

    /**
     * Day headers have isMark set, so dropping them leaves one item per record: 26 records over
     * two days sit among 28 rows.
     */
    private fun entries(a: Activity) = rows(a).filter { !it.isMark }

    @Test
    fun syncReadsTheLocksLogInPartsAndListsItInPages() {
        val lock = LockSim.lock(mac)
        repeat(24) { lock.openBy(3, 1) } // 26 records on the lock: two parts of a sync
        val screen = records()
        // The first load finds no records on the server, so the list is empty and the empty image
        // shows.
        Screens.until { Screens.dialog() == null }
        assertEquals(0, entries(screen).size)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_list_empty).visibility)

        // The add button starts reading the lock's log; the wait below is for the first reloaded
        // page, not for the sync itself.
        screen.findViewById<View>(R.id.iv_add).performClick()
        Screens.until { entries(screen).size == 15 } // after a sync the screen reloads 15 a page
        // Row 0 is a header labelled with today's string, so the newest records come first.
        assertEquals(screen.getString(R.string.today), rows(screen)[0].dayInfo)
        assertEquals("card", entries(screen)[0].bean!!.open_type)

        // Loading more fetches the next page: 15 shown plus the remaining 11 gives all 26.
        screen.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoLoadMore()
        Screens.until { entries(screen).size == 26 }
        assertEquals(2, rows(screen).count { it.isMark }) // today, and the day of the seed log
        assertEquals(listOf("password", "card"), entries(screen).takeLast(2).map { it.bean!!.open_type })
    }

    @Test
    fun adminDeletesARecordFromItsSwipeMenu() {
        // With no openBy calls the lock holds only its two seed records.
        val screen = records()
        screen.findViewById<View>(R.id.iv_add).performClick()
        Screens.until { entries(screen).size == 2 }
        // Idling lets the RecyclerView lay out, since findViewHolderForAdapterPosition has no
        // holder to return before layout.
        Screens.idle()
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Position 1 is the first record, below the day header at position 0.
        val row = rv.findViewHolderForAdapterPosition(1)!!.itemView
        // The delete label sits inside the menu item, so its parent is the clickable item, and
        // that item's parent is the menu whose width is the swipe distance.
        val delete = find(row, screen.getString(R.string.delete))!!.parent as View
        row.scrollTo((delete.parent as View).width, 0) // swiped open
        delete.performClick()
        Screens.until { entries(screen).size == 1 }

        // A pull-to-refresh reloads from the server, showing that the delete reached it rather
        // than only leaving the list.
        screen.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoRefresh()
        Screens.until { Screens.dialog() == null && rows(screen).isNotEmpty() }
        assertEquals(1, entries(screen).size) // the server holds one
    }

    @Test
    fun recordsStayWholeWhenScrolledDuringARefresh() {
        // Twenty card records, one a minute, go straight into the server's histories table, so the
        // screen shows them without a Bluetooth sync.
        repeat(20) { server.table("histories").add(JsonParser.parseString("""{"history_id": ${100 + it}, "lock_id": 1, "manage_id": 1,
            "uid": 1, "open_type": "card", "status": 1, "create_time": "2024-05-01 10:%02d:00"}""".format(it))) }
        val screen = records()
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.until { entries(screen).size == 20 }
        Screens.idle()
        screen.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoRefresh()
        // The list scrolls a full screen height while the refresh is in flight; the wait below
        // then needs exactly 20 entries, with none lost or doubled.
        rv.scrollBy(0, rv.height)
        Screens.until { entries(screen).size == 20 }
    }

    @Test
    fun adminTapOnARecordOpensTheOpenersRights() {
        val screen = records()
        screen.findViewById<View>(R.id.iv_add).performClick()
        Screens.until { entries(screen).size == 2 }
        Screens.idle()
        // As admin, tapping the first record starts the rights screen for whoever opened the lock.
        screen.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Screens.until { Screens.started() != null }
        val rights = Screens.started()!!
        assertEquals(AuthorityManageActivity::class.java.name, rights.component!!.className)
        // All three extras read 1, matching the lock_id and admin put by records().
        assertEquals(listOf(1, 1, 1), listOf(rights.getIntExtra("id", 0), rights.getIntExtra("mId", 0), rights.getIntExtra("admin", 0)))
    }

    @Test
    fun gatewayReadAsksTheServerAndReloads() {
        // With gate = 1 the add button offers a choice of how to sync instead of syncing at once.
        val screen = records(gate = 1)
        Screens.until { Screens.dialog() == null }
        screen.findViewById<View>(R.id.iv_add).performClick()
        val choose = Screens.dialog() as AlertDialog
        assertEquals(screen.getString(R.string.sync_by_gateway), choose.listView.adapter.getItem(1).toString())
        // Item 1 is the gateway entry checked above; picking it must add exactly one getLog task
        // for lock 1 to the gateway_tasks table.
        choose.listView.performItemClick(null, 1, 1)
        val tasks = server.table("gateway_tasks")
        Screens.until { tasks.size() == 1 && Screens.dialog() == null }
        assertEquals("getLog", tasks[0].asJsonObject["action"].asString)
        assertEquals(1, tasks[0].asJsonObject["lock_id"].asInt)
    }

    @Test
    fun lockOutOfReachEndsTheSyncWithRetryHint() {
        // With inRange false, connecting to the lock cannot succeed.
        LockSim.lock(mac).inRange = false
        val screen = records()
        screen.findViewById<View>(R.id.iv_add).performClick()
        // Each poll that finds no AlertDialog advances the clock by a second, letting connect
        // timeouts expire, and returns false so the polling goes on.
        Screens.until { Screens.dialog() is AlertDialog || run { Screens.idle(1000); false } }
        assertTrue(Screens.texts(Screens.dialog()!!.window!!.decorView).contains(screen.getString(R.string.coonect_fail_retry)))
        assertEquals(0, entries(screen).size)
    }

    @Test
    fun openedPushOpensTheVideoOrTheLockScreen() {
        val app = RuntimeEnvironment.getApplication()
        // A type 1 push with a mac_id opens the video screen for that mac.
        MyJgService().onNotifyMessageOpened(app, NotificationMessage().apply {
            notificationExtras = """{"type":1,"mac_id":"$mac"}"""
        })
        // nextStartedActivity takes the oldest started intent off the queue, so each check reads
        // the screen started by the push just before it.
        val video = shadowOf(app).nextStartedActivity
        assertEquals(WebRtcDeviceActivity::class.java.name, video.component!!.className)
        assertEquals(mac, video.getStringExtra("mac"))

        MyJgService().onNotifyMessageOpened(app, NotificationMessage().apply {
            // A type 0 push carries the lock's fields and opens BluetoothActivity with type 1001
            // and a Device built from mac_id, note and lock_id.
            notificationExtras = """{"type":0,"manage_id":1,"lock_id":1,"mac_id":"$mac","bluetooth":"XYYD-000001","note":"101","is_admin":1}"""
        })
        val lock = shadowOf(app).nextStartedActivity
        assertEquals(BluetoothActivity::class.java.name, lock.component!!.className)
        assertEquals(1001, lock.getIntExtra("type", 0))
        val device = lock.getSerializableExtra("device") as Device
        assertEquals(listOf(mac, "101", 1), listOf(device.mac_id, device.note, device.lock_id))
    }

    /**
     * A depth-first search for the first TextView whose text equals text exactly; it returns null
     * when nothing matches, so a caller using !! stops on a missing label.
     */
    private fun find(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
