package com.rennovo.xyyd.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.AddCardActivity
import com.rennovo.xyyd.activity.CardManagerActivity
import com.rennovo.xyyd.activity.EncryptActivity
import com.rennovo.xyyd.activity.ManageCardActivity
import com.rennovo.xyyd.activity.ManagerCardActivity
import com.rennovo.xyyd.fragment.NfcCardFragment
import com.rennovo.xyyd.fragment.NormalCardFragment
import com.rennovo.xyyd.fragment.NormalCardFragment2
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import locksim.LockSim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import tcpcheck.TcpCheckServer

/** Cards, from the lock's card screen as BluetoothActivity opens it (cardClick), and the NFC card screens. */
class CardTest : ServerTest() {

    companion object {
        val tcp = TcpCheckServer()
        val tcpPort by lazy { tcp.start(0) }
        const val MAC = "C0:FF:EE:00:00:01"
    }

    @Before
    fun quiet() = quietStandIns(tcp, tcpPort)

    /** BluetoothActivity.cardClick's extras; [gate] as its DeviceInfo gives it for a lock on a gateway. */
    private fun openCards(gate: Int = -1): CardManagerActivity {
        val (device, info) = seedLock(uid, MAC)
        val intent = Intent().putExtra("manage_id", info.manage_id).putExtra("mac_id", info.mac_id)
            .putExtra("bluetooth", info.bluetooth).putExtra("is_admin", info.is_admin).putExtra("lock_id", info.lock_id)
            .putExtra("manage_uid", info.manage_uid).putExtra("lora", info.isLoraType.toString())
            .putExtra("isGate", if (gate >= 0) gate else info.isGatewayType).putExtra("isWifi", device.AccessControlOnline)
            .putExtra("isAccessControl", 0).putExtra("group", info.room_category_name).putExtra("notice", info.notice)
            .putExtra("isLadder", 0).putExtra("show", info.is_show).putExtra("s", device.start_time).putExtra("e", device.end_time)
        return Screens.open(CardManagerActivity::class.java, intent).also { a -> Screens.until(LONG) { a.adapter != null } }
    }

    /** AddCardActivity as the card screen's add button opens it, on the tab [tab] (null: the default Bluetooth tab). */
    private fun openAdd(cards: CardManagerActivity, tab: Int? = null): AddCardActivity {
        cards.findViewById<View>(R.id.tv_add).performClick()
        val add = Screens.next() as AddCardActivity
        if (tab != null) add.findViewById<View>(tab).performClick()
        Screens.idle()
        return add
    }

    private fun AddCardActivity.tab(): Fragment = supportFragmentManager.findFragmentById(R.id.fragment)!!

    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    private fun Fragment.next() {
        requireView().findViewById<View>(R.id.tv_next).performClick()
        Screens.idle()
    }

    private fun CardManagerActivity.rows() = findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)

    private fun shown(a: Activity) = Screens.texts(a.window.decorView).joinToString("\n")

    /** Lets frames pass (a list lays out its new rows on the next frame) until [text] shows. */
    private fun shownSoon(a: Activity, text: String) = Screens.until(LONG) { Screens.idle(20); shown(a).contains(text) }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun serverCards() = openCards().list.map { it.card_num }

    @Test
    fun cardListShowsTheLocksCardsAndTheAdminTabItsKeys() {
        val cards = openCards()
        Screens.idle()
        assertTrue(shown(cards), shown(cards).contains("1A2B3C4D"))
        cards.findViewById<View>(R.id.ll_admin).performClick()
        shownSoon(cards, "测试用户")
    }

    @Test
    fun cardDeletedOverBleLeavesTheLockAndTheList() {
        val cards = openCards()
        swipeMenu(cards.rows(), cards.list.indexOfFirst { it.card_num == "1A2B3C4D" }, 0)
        Screens.until(LONG) { cards.list.none { it.card_num == "1A2B3C4D" } }
        assertFalse(LockSim.lock(MAC).cards.containsKey("1A2B3C4D"))
        assertFalse(serverCards().contains("1A2B3C4D"))
    }

    @Test
    fun cardDeletedThroughTheGatewayIsCheckedOverTcp() {
        val cards = openCards(gate = 1)
        swipeMenu(cards.rows(), cards.list.indexOfFirst { it.card_num == "1A2B3C4D" }, 0)
        val ways = Screens.dialog() as AlertDialog
        assertEquals(2, ways.listView.adapter.count)
        ways.listView.performItemClick(null, 1, 1)
        Screens.until(LONG) { cards.isRemoteSuccess }
        Screens.idle(2000)
        assertFalse(cards.list.any { it.card_num == "1A2B3C4D" })
        assertFalse(serverCards().contains("1A2B3C4D"))
    }

    @Test
    fun cardAddedOverBleInTwoStepsIsTheOneTheLockRead() {
        LockSim.lock(MAC).presentCard("C0DE0001")
        val add = openAdd(openCards())
        val tab = add.tab() as NormalCardFragment2
        tab.type(R.id.et_note, "front desk")
        tab.next()
        Screens.until(LONG) { add.isFinishing }
        assertTrue(LockSim.lock(MAC).cards.containsKey("C0DE0001"))
        assertTrue(serverCards().contains("C0DE0001"))
    }

    @Test
    fun cardAddedByNumberOverBleReachesTheLock() {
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
        assertEquals(add.getString(R.string.add_success), toast())
        assertTrue(serverCards().contains("CA000102"))
    }

    @Test
    fun cardNeedsANoteAndAHexNumber() {
        val add = openAdd(openCards(), R.id.ll_admin)
        val tab = add.tab() as NormalCardFragment
        tab.type(R.id.ed_card, "CA000103")
        tab.next()
        assertEquals(add.getString(R.string.set_note_name), toast())
        tab.type(R.id.ed_card, "XYZ00103")
        tab.type(R.id.et_note, "room 104")
        tab.next()
        assertEquals(add.getString(R.string.enter_id), toast())
        assertFalse(add.isFinishing)
        assertFalse(serverCards().contains("XYZ00103"))
    }

    @Test
    fun nfcCardScreensListTheirCardsAndSayThePhoneHasNoNfc() {
        val add = openAdd(openCards(), R.id.ll_normal)
        val nfc = add.tab() as NfcCardFragment
        assertEquals(add.getString(R.string.nfc_not_support), toast())
        nfc.type(R.id.et_note, "guest card")
        nfc.next()
        assertEquals(add.getString(R.string.nfc_card_put), toast())

        val general = Screens.open(ManagerCardActivity::class.java)
        shownSoon(general, "9F8E7D6C")
        general.findViewById<View>(R.id.ll_forever).performClick()
        shownSoon(general, "246813")
        general.findViewById<View>(R.id.ll_single).performClick()
        shownSoon(general, "总卡")

        val encrypt = Screens.open(EncryptActivity::class.java, Intent().putExtra("type", 1))
        Screens.until(LONG) { encrypt.findViewById<android.widget.TextView>(R.id.tv_num).text.isNotEmpty() }
        assertEquals(encrypt.getString(R.string.the_device_does_not_support_nfc), toast())
        val encrypted = Screens.open(ManageCardActivity::class.java)
        Screens.until(LONG) { encrypted.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter != null }
    }
}
