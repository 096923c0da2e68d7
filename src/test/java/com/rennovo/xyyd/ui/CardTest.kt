/*
 * Runs the card screens under Robolectric against the test server, a simulated lock (LockSim) and
 * a TCP check server. Each test checks that a card added or deleted reaches the lock and the
 * server's card list, or that the screen refuses it. openCards opens CardManagerActivity with the
 * extras the lock screen passes, and openAdd clicks its add button to reach AddCardActivity. The
 * small Fragment extensions then type into the current tab and press its next button. Gateway
 * tests pick the second entry of the way-choice dialog, and tcp.faults, keyed by lock id, steers
 * how the TCP check answers. serverCards opens a fresh card screen to read the server's list, so
 * it belongs after the action under test has settled.
 */
package com.rennovo.xyyd.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.AddCardActivity
import com.rennovo.xyyd.activity.CardManagerActivity
import com.rennovo.xyyd.activity.CardSenderActivity
import com.rennovo.xyyd.activity.CardSenderListActivity
import com.rennovo.xyyd.activity.EncryptActivity
import com.rennovo.xyyd.activity.ManageCardActivity
import com.rennovo.xyyd.activity.ManagerCardActivity
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.fragment.NfcCardFragment
import com.rennovo.xyyd.fragment.NormalCardFragment
import com.rennovo.xyyd.fragment.NormalCardFragment2
import com.rennovo.xyyd.view.WrapContentLinearLayoutManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import locksim.LockSim
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import tcpcheck.TcpCheckServer

/** Cards, from the lock's card screen as BluetoothActivity opens it (cardClick), the NFC card screens and the card senders. */
class CardTest : ServerTest() {

    /**
     * One TCP check server for the whole class; every test reuses the same instance and its faults
     * map.
     */
    companion object {
        val tcp = TcpCheckServer()
        /**
         * start(0) runs once, the first time tcpPort is read, and its result is kept for every
         * later read.
         */
        val tcpPort by lazy { tcp.start(0) }
        /**
         * Address of the lock that seedLock puts on the server and that LockSim.lock looks up, so
         * both sides agree on the device.
         */
        const val MAC = "C0:FF:EE:00:00:01"
    }

    /**
     * Reading tcpPort here starts the TCP server before the first test needs it.
     */
    @Before
    fun quiet() = quietStandIns(tcp, tcpPort)

    /**
     * BluetoothActivity.cardClick's extras; [gate] as its DeviceInfo gives it for a lock on a gateway, [admin] 0 and
     * the window [s] to [e] as it gives them to a user who is no admin and may open only then.
     */
    private fun openCards(gate: Int = -1, admin: Int? = null, s: String? = null, e: String? = null): CardManagerActivity {
        // The seeded device and its info supply every extra below, unless a parameter overrides
        // it.
        val (device, info) = seedLock(uid, MAC)
        // admin replaces info.is_admin only when it is given. gate replaces isGatewayType only
        // when it is 0 or more, so the default -1 keeps the lock's own type and openCards(gate =
        // 1) forces the gateway path. s and e likewise replace the device's start and end times.
        val intent = Intent().putExtra("manage_id", info.manage_id).putExtra("mac_id", info.mac_id)
            .putExtra("bluetooth", info.bluetooth).putExtra("is_admin", admin ?: info.is_admin).putExtra("lock_id", info.lock_id)
            .putExtra("manage_uid", info.manage_uid).putExtra("lora", info.isLoraType.toString())
            .putExtra("isGate", if (gate >= 0) gate else info.isGatewayType).putExtra("isWifi", device.AccessControlOnline)
            .putExtra("isAccessControl", 0).putExtra("group", info.room_category_name).putExtra("notice", info.notice)
            .putExtra("isLadder", 0).putExtra("show", info.is_show).putExtra("s", s ?: device.start_time).putExtra("e", e ?: device.end_time)
        // Waits for the adapter, so the callers can read list and rows without racing the first
        // load.
        return Screens.open(CardManagerActivity::class.java, intent).also { a -> Screens.until(LONG) { a.adapter != null } }
    }

    /** AddCardActivity as the card screen's add button opens it, on the tab [tab] (null: the default Bluetooth tab). */
    private fun openAdd(cards: CardManagerActivity, tab: Int? = null): AddCardActivity {
        // Screens.next() picks up the activity this click started.
        cards.findViewById<View>(R.id.tv_add).performClick()
        val add = Screens.next() as AddCardActivity
        // The default tab is kept unless a tab view id is given; clicking that view swaps the
        // fragment.
        if (tab != null) add.findViewById<View>(tab).performClick()
        // Lets the fragment swap finish before tab() reads it.
        Screens.idle()
        return add
    }

    /**
     * The fragment currently shown in R.id.fragment. The !! fails the test if no tab has been
     * attached yet.
     */
    private fun AddCardActivity.tab(): Fragment = supportFragmentManager.findFragmentById(R.id.fragment)!!

    /**
     * Sets the text directly, with no key events, so only what the screen reads on next counts.
     */
    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    /**
     * The idle runs the click's work, such as a toast or a started request, before the test checks
     * it.
     */
    private fun Fragment.next() {
        requireView().findViewById<View>(R.id.tv_next).performClick()
        Screens.idle()
    }

    private fun CardManagerActivity.rows() = findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)

    /**
     * All texts under the window, one per line. It doubles as the assertion message, so a failure
     * prints what was on screen.
     */
    private fun shown(a: Activity) = Screens.texts(a.window.decorView).joinToString("\n")

    /** Lets frames pass (a list lays out its new rows on the next frame) until [text] shows. */
    private fun shownSoon(a: Activity, text: String) = Screens.until(LONG) { Screens.idle(20); shown(a).contains(text) }

    /**
     * Text of the most recent toast, or null if none has shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Opens a new card screen on each call, so the list it returns comes from a fresh load and not
     * from the screen under test.
     */
    private fun serverCards() = openCards().list.map { it.card_num }

    @Test
    fun cardListShowsTheLocksCardsAndTheAdminTabItsKeys() {
        val cards = openCards()
        Screens.idle()
        assertTrue(shown(cards), shown(cards).contains("1A2B3C4D"))
        // The admin tab swaps the list's contents; shownSoon waits frames until its rows are laid
        // out.
        cards.findViewById<View>(R.id.ll_admin).performClick()
        shownSoon(cards, "测试用户")
    }

    @Test
    fun cardDeletedOverBleLeavesTheLockAndTheList() {
        val cards = openCards()
        // Opens the swipe menu of that card's row and clicks its first button, which deletes over
        // BLE here.
        swipeMenu(cards.rows(), cards.list.indexOfFirst { it.card_num == "1A2B3C4D" }, 0)
        Screens.until(LONG) { cards.list.none { it.card_num == "1A2B3C4D" } }
        // The card must be gone from both the simulated lock and the server, not only from the
        // screen.
        assertFalse(LockSim.lock(MAC).cards.containsKey("1A2B3C4D"))
        assertFalse(serverCards().contains("1A2B3C4D"))
    }

    @Test
    fun cardDeletedThroughTheGatewayIsCheckedOverTcp() {
        val cards = openCards(gate = 1)
        swipeMenu(cards.rows(), cards.list.indexOfFirst { it.card_num == "1A2B3C4D" }, 0)
        // With isGate 1 the delete first asks how to reach the lock. The list has two ways, and
        // index 1 is the gateway.
        val ways = Screens.dialog() as AlertDialog
        assertEquals(2, ways.listView.adapter.count)
        ways.listView.performItemClick(null, 1, 1)
        Screens.until(LONG) { cards.isRemoteSuccess }
        // After the TCP check succeeds, the list reloads. This idle gives that reload time before
        // the list is checked.
        Screens.idle(2000)
        assertFalse(cards.list.any { it.card_num == "1A2B3C4D" })
        assertFalse(serverCards().contains("1A2B3C4D"))
    }

    @Test
    fun cardAddedOverBleInTwoStepsIsTheOneTheLockRead() {
        // The lock is given a card to read, so the number stored must come from the lock and not
        // from typing.
        LockSim.lock(MAC).presentCard("C0DE0001")
        val add = openAdd(openCards())
        val tab = add.tab() as NormalCardFragment2
        tab.type(R.id.et_note, "front desk")
        tab.next()
        // The screen closing marks the end of both steps.
        Screens.until(LONG) { add.isFinishing }
        assertTrue(LockSim.lock(MAC).cards.containsKey("C0DE0001"))
        assertTrue(serverCards().contains("C0DE0001"))
    }

    @Test
    fun cardAddedByNumberOverBleReachesTheLock() {
        // The ll_admin tab holds NormalCardFragment, where the number is typed by hand.
        val add = openAdd(openCards(), R.id.ll_admin)
        val tab = add.tab() as NormalCardFragment
        tab.type(R.id.ed_card, "CA000101")
        tab.type(R.id.et_note, "room 102")
        tab.next()
        Screens.until(LONG) { add.isFinishing }
        assertTrue(LockSim.lock(MAC).cards.containsKey("CA000101"))
        assertTrue(serverCards().contains("CA000101"))
    }

    @Test
    fun cardAddedByNumberThroughTheGatewayIsCheckedOverTcp() {
        val add = openAdd(openCards(gate = 1), R.id.ll_admin)
        val tab = add.tab() as NormalCardFragment
        tab.type(R.id.ed_card, "CA000102")
        tab.type(R.id.et_note, "room 103")
        tab.next()
        (Screens.dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        Screens.until(LONG) { tab.isRemoteSuccess }
        Screens.idle(2000)
        assertTrue(add.isFinishing)
        // Success is judged by the screen closing, the success toast and the server's list
        // together.
        assertEquals(add.getString(R.string.add_success), toast())
        assertTrue(serverCards().contains("CA000102"))
    }

    @Test
    fun cardNeedsANoteAndAHexNumber() {
        val add = openAdd(openCards(), R.id.ll_admin)
        val tab = add.tab() as NormalCardFragment
        // A number with no note: the first next must stop at the note check.
        tab.type(R.id.ed_card, "CA000103")
        tab.next()
        assertEquals(add.getString(R.string.set_note_name), toast())
        // "XYZ00103" has non-hex letters, so the number check refuses it even though a note is now
        // set.
        tab.type(R.id.ed_card, "XYZ00103")
        tab.type(R.id.et_note, "room 104")
        tab.next()
        assertEquals(add.getString(R.string.enter_id), toast())
        assertFalse(add.isFinishing)
        // Nothing reached the server, because both refusals happened before any request.
        assertFalse(serverCards().contains("XYZ00103"))
    }

    @Test
    fun nfcCardScreensListTheirCardsAndSayThePhoneHasNoNfc() {
        // The ll_normal tab gives the NFC fragment. The Robolectric device reports no NFC, so a
        // toast appears as soon as the tab opens.
        val add = openAdd(openCards(), R.id.ll_normal)
        val nfc = add.tab() as NfcCardFragment
        assertEquals(add.getString(R.string.nfc_not_support), toast())
        nfc.type(R.id.et_note, "guest card")
        nfc.next()
        assertEquals(add.getString(R.string.nfc_card_put), toast())

        // Each tab of ManagerCardActivity is checked by a row text that only that tab's data
        // contains.
        val general = Screens.open(ManagerCardActivity::class.java)
        shownSoon(general, "9F8E7D6C")
        general.findViewById<View>(R.id.ll_forever).performClick()
        shownSoon(general, "246813")
        general.findViewById<View>(R.id.ll_single).performClick()
        shownSoon(general, "总卡")

        // Type 1 shows a number in tv_num first; the missing NFC is reported after that.
        val encrypt = Screens.open(EncryptActivity::class.java, Intent().putExtra("type", 1))
        Screens.until(LONG) { encrypt.findViewById<android.widget.TextView>(R.id.tv_num).text.isNotEmpty() }
        assertEquals(encrypt.getString(R.string.the_device_does_not_support_nfc), toast())
        val encrypted = Screens.open(ManageCardActivity::class.java)
        // The encrypted-card list only has to set up its adapter.
        Screens.until(LONG) { encrypted.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter != null }
    }

    /** A card row on the seed lock, as the server keeps it. */
    private fun seedCard(id: Int, num: String) = server.table("cards").add(JsonParser.parseString("""{"card_id": $id, "lock_id": 1,
        "manage_id": 1, "uid": 1, "card_num": "$num", "card_type": 1, "start_time": 0, "end_time": 0, "note": "客房卡", "status": 1, "via": "ble"}"""))

    @Test
    fun cardDeletedOverBleAfterABatchSyncConnectsAgain() {
        val cards = openCards()
        // Counts full reloads of the adapter, so the test can tell when the batch sync has
        // reloaded the list.
        var reloads = 0
        cards.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { reloads++ }
        })
        cards.syncByBle() // the batch sync over BLE; no control on this screen starts it
        // It ends with the list loaded again.
        Screens.until(LONG) { Screens.idle(20); reloads > 0 && cards.rows().findViewHolderForAdapterPosition(0) != null }
        // The lock goes out of range and comes back, so the swipe below needs a fresh connection.
        LockSim.lock(MAC).inRange = false // the link drops; the delete needs a new one
        Screens.idle()
        LockSim.lock(MAC).inRange = true
        swipeMenu(cards.rows(), cards.list.indexOfFirst { it.card_num == "1A2B3C4D" }, 0)
        Screens.until(LONG) { cards.list.none { it.card_num == "1A2B3C4D" } }
        assertFalse(LockSim.lock(MAC).cards.containsKey("1A2B3C4D"))
    }

    @Test
    fun gatewayDeleteIsJudgedByItsOwnTimeoutNotTheLastOnes() {
        // A second card, so there are two separate gateway deletes.
        seedCard(2, "5E6F7A8B")
        val cards = openCards(gate = 1)
        // Deletes the card with that number through the gateway: swipe menu button 0, then dialog
        // entry 1.
        fun delete(num: String) {
            swipeMenu(cards.rows(), cards.list.indexOfFirst { it.card_num == num }, 0)
            (Screens.dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        }
        delete("1A2B3C4D")
        Screens.until(LONG) { cards.isRemoteSuccess }
        // 10 s pass before the second delete starts.
        Screens.idle(10000)
        tcp.faults[cards.lock_id.toString()] = "" // the gateway has not answered the second one yet
        delete("5E6F7A8B")
        // The wait is for the second delete's own request to be pending.
        Screens.until(LONG) { !cards.isRemoteSuccess }
        // After this idle, 10 + 25 = 35 s have passed since the first delete but only 25 s since
        // the second.
        Screens.idle(25000) // the first delete's 30 seconds are over, the second's are not
        // A failure toast here would mean the first delete's timer judged the second.
        assertFalse(toast() == cards.getString(R.string.operation_failed))
    }

    @Test
    fun nextPageOfCardsKeepsTheScrollAndTheListsLayout() {
        (2..16).forEach { seedCard(it, "5E6F7A%02X".format(it)) }
        val cards = openCards()
        // Scrolls down first, so the check below can see whether loading more moved the list back
        // to the top.
        cards.rows().scrollToPosition(12)
        Screens.idle(20)
        cards.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoLoadMore()
        Screens.until(LONG) { cards.list.size == 16 }
        Screens.idle(20)
        assertTrue(cards.rows().layoutManager is WrapContentLinearLayoutManager)
        // A first visible row above 0 means the scroll survived the page being appended.
        assertTrue((cards.rows().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
    }

    @Test
    fun cardAddedByANonAdminKeepsTheWindowItIsGiven() {
        LockSim.lock(MAC).presentCard("C0DE0003")
        // The user is no admin and gets a window given as epoch-second strings. The lock must
        // store exactly that window.
        val add = openAdd(openCards(admin = 0, s = "1780000000", e = "1790000000"))
        val tab = add.tab() as NormalCardFragment2
        tab.type(R.id.et_note, "cleaner")
        tab.next()
        Screens.until(LONG) { add.isFinishing }
        val card = LockSim.lock(MAC).cards["C0DE0003"]!!
        // The lock keeps the window as a pair of Longs, from 1780000000 until 1790000000.
        assertEquals(1780000000L to 1790000000L, card.from to card.until)
    }

    @Test
    fun cardAddRetriedAfterTheLinkDroppedGoesOnToStepTwo() {
        val lock = LockSim.lock(MAC)
        // The first add will read this card, which the server already holds, so step two is
        // refused.
        lock.presentCard("1A2B3C4D") // already on the lock: the server refuses step two
        val add = openAdd(openCards())
        val tab = add.tab() as NormalCardFragment2
        // The link drops as soon as step two is asked for, before the refusal arrives: back to the first page.
        EventBus.getDefault().register(object {
            // Priority -1 puts this subscriber after the default-priority MAIN subscribers of each
            // Notify. The fragment has therefore already handled the event when isStepTwo is
            // checked.
            @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
            fun on(n: Notify) {
                // Unregisters on the first Notify seen in step two, so the link is dropped only
                // once.
                if (tab.isStepTwo) EventBus.getDefault().unregister(this).also { lock.inRange = false }
            }
        })
        tab.type(R.id.et_note, "front desk")
        tab.next()
        // The refusal's toast shows the first try has finished.
        Screens.until(LONG) { toast() == "该卡已添加" }
        // The first page is visible again, so next starts over with step one.
        assertEquals(View.VISIBLE, tab.requireView().findViewById<View>(R.id.ll_first).visibility)
        lock.inRange = true
        // A new card, which the retry reads and adds.
        lock.presentCard("C0DE0004")
        tab.next()
        Screens.until(LONG) { add.isFinishing }
        assertTrue(lock.cards.containsKey("C0DE0004"))
    }

    @Test
    fun cardAddRetriedThroughTheGatewayIsJudgedByItsOwnTimeout() {
        val cards = openCards(gate = 1)
        val add = openAdd(cards, R.id.ll_admin)
        val tab = add.tab() as NormalCardFragment
        // Runs one add through the gateway: number, note, next, then dialog entry 1 for the
        // gateway.
        fun addThroughGateway(num: String) {
            tab.type(R.id.ed_card, num)
            tab.type(R.id.et_note, "room 105")
            tab.next()
            (Screens.dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        }
        // Sets the fault for this lock before the first try, which ends in the channel-occupied
        // toast.
        tcp.faults[cards.lock_id.toString()] = "5"
        addThroughGateway("CA000105")
        Screens.until(LONG) { toast() == add.getString(R.string.the_channel_is_occupied) }
        // 10 s pass before the retry.
        Screens.idle(10000)
        tcp.faults[cards.lock_id.toString()] = "" // the gateway has not answered the retry yet
        addThroughGateway("CA000106")
        Screens.until(LONG) { !tab.isRemoteSuccess }
        // Again 10 + 25 = 35 s since the first try and 25 s since the retry.
        Screens.idle(25000) // the first try's 30 seconds are over, the retry's are not
        // The last toast is still the first try's: the retry's own timer has not run out.
        assertEquals(add.getString(R.string.the_channel_is_occupied), toast())
    }

    @Test
    fun passListRefreshedWhileItIsScrolledDoesNotBreak() {
        // An extra pass row, so the list holds more than fits in the small view laid out below.
        server.table("manager_passes").add(JsonParser.parseString("""{"manager_id": 3, "uid": 1, "type": 3, "password": "",
            "card_num": "8A7B6C5D", "note": "通用卡2", "create_time": "2024-05-01 10:09:00"}"""))
        val general = Screens.open(ManagerCardActivity::class.java)
        shownSoon(general, "8A7B6C5D")
        val rows = general.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
        // The list is measured and laid out at 1080×10 px, so only part of one row is in sight and
        // scrolling has rows to move.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 10) // one row in sight
        // The scroll comes after the refresh starts but before its answer, so the reload lands on
        // a scrolled list.
        general.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoRefresh()
        rows.scrollBy(0, 1000) // before the reload answers
        shownSoon(general, "8A7B6C5D")
    }

    @Test
    fun cardSenderListRefreshEndsAndAnUpgradeThatCannotConnectLetsThePageGo() {
        val list = Screens.open(CardSenderListActivity::class.java)
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        // autoRefresh returns true only when a pull starts. A second true after 1 s shows the
        // first pull ended.
        assertTrue(refresh.autoRefresh())
        Screens.idle(1000)
        assertTrue(refresh.autoRefresh()) // a new pull starts: the first has ended

        val sender = "C0:FF:EE:20:00:01"
        val cs = Screens.open(CardSenderActivity::class.java, Intent().putExtra("mac", sender).putExtra("name", "CardSender"))
        // A visible iv_ble means the screen has connected to the simulated sender.
        Screens.until(LONG) { cs.findViewById<View>(R.id.iv_ble).visibility == View.VISIBLE }
        LockSim.sender(sender).inRange = false
        Screens.idle()
        cs.findViewById<View>(R.id.fl_update).performClick()
        // Enough time for every connect attempt to fail.
        Screens.idle(30000) // every connect attempt fails
        // The upgrade leaves no dialog up and no update flag set, so the page can be left.
        assertEquals(null, Screens.dialog())
        assertFalse(cs.isUpdateSet)
    }
}
