/*
 * Exercises a lock's user management under Robolectric against the test server. It covers
 * UserManageActivity's normal and admin tabs, new grants through PhoneAuthorityActivity and
 * AddUserActivity, rights editing in AuthorityManageActivity, paying for the face right, and
 * second admins. Setup data goes in through the app's own presenters, attached to recording views
 * whose calls the helpers wait for. The helpers open each screen with the extras its real caller
 * puts and move from list to editor with Screens.next. They check results by opening a fresh list,
 * so assertions read what the server stored. The rights screen's synthetic views are imported
 * under aliases.
 */
package com.rennovo.xyyd.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.qqtheme.framework.widget.WheelView
import com.clj.fastble.BleManager
import com.rennovo.xyyd.R
import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.AddUserActivity
import com.rennovo.xyyd.activity.AuthorityManageActivity
import com.rennovo.xyyd.activity.PhoneAuthorityActivity
import com.rennovo.xyyd.activity.UserListActivity
import com.rennovo.xyyd.activity.UserManageActivity
import com.rennovo.xyyd.adapter.AccessControlAdapter
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.LadderBean
import com.rennovo.xyyd.bean.PayEvent
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.NewAddUserPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.NewAddUserView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuView
import kotlinx.android.synthetic.main.activity_add_user.*
import kotlinx.android.synthetic.main.activity_phone_authority.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import kotlinx.android.synthetic.main.activity_authority_manage.switch0 as amFace
import kotlinx.android.synthetic.main.activity_authority_manage.switch1 as amAdmin
import kotlinx.android.synthetic.main.activity_authority_manage.switch4 as amCard
import kotlinx.android.synthetic.main.activity_authority_manage.switch5 as amPwd
import kotlinx.android.synthetic.main.activity_authority_manage.tv_finish as amFinish
import kotlinx.android.synthetic.main.activity_authority_manage.tv_forever as amTimed
import kotlinx.android.synthetic.main.activity_authority_manage.tv_tl as amForever
import kotlinx.android.synthetic.main.activity_authority_manage.tv_single as amSingle
import kotlinx.android.synthetic.main.activity_authority_manage.tv_custom as amWeekly
import kotlinx.android.synthetic.main.activity_authority_manage.tv_mon as amMon
import kotlinx.android.synthetic.main.activity_authority_manage.tv_sun as amSun
import kotlinx.android.synthetic.main.activity_authority_manage.fl_from as amFrom
import kotlinx.android.synthetic.main.activity_authority_manage.fl_to as amTo
import kotlinx.android.synthetic.main.activity_authority_manage.recycler as amDoors
import kotlinx.android.synthetic.main.activity_authority_manage.tv_mobile as amMobile

/** Users of a lock: the list, adding by phone, editing rights, payment and second admins. */
class UserTest : ServerTest() {

    /**
     * Records showPay with its bean, which grant() waits for after asking the presenter for a new
     * user.
     */
    class NewAdd : RecordingView(), NewAddUserView.View {
        override fun showPay(bean: WXPayBean) = call("showPay", bean)
    }

    /**
     * Records each callback by name only, dropping the arguments, so bindLock can wait for
     * dealInfo after binding and for setSuccess after setting floors.
     */
    class AddLock : RecordingView(), AddLockView.View {
        override fun showId(lock_id: Int, manager_id: Int) = call("showId")
        override fun setSuccess() = call("setSuccess")
        override fun showAdmin(phone: String, manager_id: Int) = call("showAdmin")
        override fun showDeviceInfo(info: DeviceInfo) = call("showDeviceInfo")
        override fun dealInfo(info: List<LockInfo>) = call("dealInfo")
    }

    @Before
    fun clean() {
        // Drops Bluetooth state left by earlier tests before any screen opens.
        BleManager.getInstance().destroy()
    }

    // ------------------------------------------------------------------ helpers

    /** A permanent grant on [lock] for [mobile], made as an earlier session of the app would. */
    private fun grant(mobile: String, lock: Int = 1) {
        val v = NewAdd()
        // The presenter is attached to a recording view and called with the signed-in uid, the
        // mobile and the lock; the other arguments stay fixed for every grant.
        NewAddUserPresenter().apply { attachView(v) }.newAddUser(uid, mobile, 0, 0, 0, lock, 0, 0, 0, 0, 1, "", "", "")
        v.await().only("showPay")
    }

    /** A lock of kind [big] (2 door, 5 ladder) bound to the signed-in account, with [floors] floors. */
    private fun bindLock(mac: String, big: Int, floors: Int = 0) {
        val v = AddLock()
        val p = AddLockPresenter().apply { attachView(v) }
        // The Bluetooth name comes from the MAC's last two characters: C0:FF:EE:00:00:02 gives
        // XYYD-02.
        p.addAdmin(uid, mac, "XYYD-" + mac.takeLast(2), "1", "1", big, 1, 0, 0, 0, "X1", 0, 0, 0)
        v.await().only("dealInfo")
        if (floors > 0) {
            // Clearing the log means the next wait sees only the floor update's setSuccess, not
            // the earlier dealInfo.
            v.calls.clear()
            p.updateElevatorFloorNum(uid, mac, floors)
            v.await().only("setSuccess")
        }
    }

    /** UserManageActivity with the extras BluetoothActivity.manageClick puts. */
    private fun manage(admin: Int = 1, lock: Int = 1, ladder: Int = 0): UserManageActivity {
        // Only admin, lock_id and isLadder vary between tests; the other right flags are always 1.
        val b = Bundle().apply {
            putInt("lock_id", lock); putInt("password", 1); putInt("card", 1); putInt("fingerprint", 1)
            putInt("admin", admin); putInt("isAccessControl", 0); putInt("isLadder", ladder)
        }
        val s = Screens.open(UserManageActivity::class.java, Intent().putExtras(b))
        // adapter is set once the first page arrives; the short idle then lets the RecyclerView
        // lay out its rows.
        Screens.until { s.adapter != null }
        Screens.idle(100)
        return s
    }

    private fun rows(s: Activity): RecyclerView = s.findViewById(R.id.recyclerView)

    /**
     * All texts in the window, used as an assertion's message so a failed check shows what was on
     * screen.
     */
    private fun shown(s: Activity) = Screens.texts(s.window.decorView)

    /** The texts of lock [lock]'s user rows, in the normal (0) or admin (1) tab, as a fresh screen shows them. */
    private fun listed(tab: Int = 0, lock: Int = 1): List<String> {
        // A new screen opens on each call, so the texts reflect the server's current data rather
        // than a list changed in place.
        val s = manage(lock = lock)
        if (tab == 1) {
            s.findViewById<View>(R.id.ll_admin).performClick()
            // The wait ends once a row with is_admin of at least 1 arrives, which shows that the
            // admin tab's data has replaced the normal tab's.
            Screens.until { s.userList!!.any { it.is_admin >= 1 } }
            Screens.idle(100)
        }
        return Screens.texts(rows(s))
    }

    /** Taps row [i] of a list screen after layout. */
    private fun tapRow(rv: RecyclerView, i: Int) {
        // Without the idle, the list may not be laid out, and the holder lookup returns null.
        Screens.idle(100)
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /** The user's row tapped in UserManageActivity opens AuthorityManageActivity with that screen's extras. */
    private fun edit(mobile: String, tab: Int = 0, lock: Int = 1, ladder: Int = 0): AuthorityManageActivity {
        val s = manage(lock = lock, ladder = ladder)
        if (tab == 1) {
            s.findViewById<View>(R.id.ll_admin).performClick()
            Screens.until { s.userList!!.any { it.is_admin >= 1 } }
        }
        // indexOfFirst gives -1 when the mobile is not listed, and no row exists at -1, so the tap
        // stops on !!.
        tapRow(rows(s), s.userList!!.indexOfFirst { it.mobile == mobile })
        val a = Screens.next() as AuthorityManageActivity
        // The editor loads the user asynchronously; the mobile field showing the number marks the
        // load as done.
        Screens.until { a.amMobile.text.toString() == mobile }
        return a
    }

    /**
     * Searches depth-first, the root included, for the first view matching p; the cast to T is
     * unchecked, so a wrong T fails only where the result is used.
     */
    private fun <T : View> find(root: View, p: (View) -> Boolean): T? {
        @Suppress("UNCHECKED_CAST")
        if (p(root)) return root as T
        if (root is ViewGroup) for (i in 0 until root.childCount) find<T>(root.getChildAt(i), p)?.let { return it }
        return null
    }

    /** Opens row [i]'s swipe menu item, as a user does after swiping it left. */
    private fun swipeDelete(rv: RecyclerView, i: Int) {
        Screens.idle(100)
        val row = rv.findViewHolderForAdapterPosition(i)!!.itemView as SwipeMenuLayout
        // The menu opens by animation: 500 ms of idle lets it run, and computeScroll applies the
        // final offset so the menu item is laid out.
        row.smoothOpenRightMenu()
        Screens.idle(500)
        row.computeScroll()
        // The first SwipeMenuView with children holds the delete item at index 0.
        find<ViewGroup>(row) { it is SwipeMenuView && it.childCount > 0 }!!.getChildAt(0).performClick()
    }

    /** Picks a date and time in Util's two picker dialogs. */
    private fun pickDate(y: Int, m: Int, d: Int, h: Int, min: Int) {
        // Util shows the date picker first and the time picker after it is confirmed;
        // DatePickerDialog months start at 0, so m - 1 turns month 1 into 0.
        val date = Screens.dialog() as DatePickerDialog
        date.updateDate(y, m - 1, d)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        val time = Screens.dialog() as TimePickerDialog
        time.updateTime(h, min)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
    }

    /** Stops the hour wheel at [index] and confirms, as a user's drag would. */
    private fun pickHour(index: Int) {
        val d = Screens.dialog()!!
        val wheel = d.findViewById<WheelView>(R.id.wheel_picker)
        // The wheel's private listener is called directly, since a drag cannot be replayed; the
        // index equals the hour, so pickHour(9) and pickHour(17) list as 9:00-17:00.
        val f = WheelView::class.java.getDeclaredField("listener").apply { isAccessible = true }
        (f.get(wheel) as WheelView.OnItemSelectListener).onSelected(index)
        d.findViewById<View>(R.id.wh_sure).performClick()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** PhoneAuthorityActivity as UserManageActivity's add button opens it. */
    private fun phone(s: UserManageActivity): PhoneAuthorityActivity {
        s.findViewById<View>(R.id.tv_add).performClick()
        return Screens.next() as PhoneAuthorityActivity
    }

    /**
     * Screens that save finish on success, so waiting for isFinishing means waiting for the save.
     */
    private fun saved(a: Activity) = Screens.until { a.isFinishing }

    // ------------------------------------------------------------------ list, tabs, delete

    @Test
    fun usersAreListedByTabAndSwipeDeleted() {
        // A normal user added through the presenter must show in the normal tab.
        grant("13911110001")
        val s = manage()
        assertTrue(shown(s).toString(), "13911110001" in shown(s))
        s.findViewById<View>(R.id.ll_admin).performClick()
        Screens.until { s.userList!!.any { it.is_admin == 1 } }
        Screens.idle(100)
        // The admin tab lists the signed-in account as its own admin row.
        assertTrue(s.getString(R.string.i_am_admin) in Screens.texts(rows(s)))

        s.findViewById<View>(R.id.ll_normal).performClick()
        // The test waits for the single non-admin row before swiping, since the tab's data loads
        // asynchronously.
        Screens.until { s.userList!!.size == 1 && s.userList!![0].is_admin == 0 }
        swipeDelete(rows(s), 0)
        Screens.until { s.userList!!.isEmpty() }
        // A fresh screen confirms that the delete reached the server.
        assertTrue(listed().isEmpty())
    }

    @Test
    fun pageThatFailedToLoadIsLoadedOnTheNextTry() {
        (1..16).forEach { grant("139222200%02d".format(it)) }
        val s = manage()
        // Sixteen grants, but the first page holds only 15.
        assertEquals(15, s.userList!!.size)
        // This is the account's manage record for lock 1 on the server; clearing its is_admin
        // makes the server reject the next page with its not-admin message.
        val mine = server.manageOf(uid, server.lockById(1)!!)!!
        mine.addProperty("is_admin", 0) // the server refuses the next page
        s.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoLoadMore()
        Screens.until { toast() == "您不是该门锁的管理员" }
        // The flag is restored; the second load-more must ask for the same page again, and row 16
        // appears only if the failed page was not counted as loaded.
        mine.addProperty("is_admin", 1)
        Screens.idle(100)
        s.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoLoadMore()
        Screens.until { s.userList!!.size == 16 }
    }

    @Test
    fun withoutTheAdminExtraAdminRowsAreNotTouched() {
        // With admin = 2 in the extras, the screen refuses to touch admin rows.
        val s = manage(admin = 2)
        s.findViewById<View>(R.id.ll_admin).performClick()
        Screens.until { s.userList!!.isNotEmpty() }
        tapRow(rows(s), 0)
        // The tap only shows the no_power toast and starts nothing.
        assertEquals(s.getString(R.string.no_power), toast())
        assertEquals(null, Screens.started())
        // Resetting the toast means the next check sees the swipe's toast, not the tap's.
        ShadowToast.reset()
        swipeDelete(rows(s), 0)
        assertEquals(s.getString(R.string.no_power), toast())
        // The admin row is still on the server after the refused delete.
        assertTrue(s.getString(R.string.i_am_admin) in listed(1))
    }

    // ------------------------------------------------------------------ adding by phone

    @Test
    fun phoneGrantWithATimeWindowIsListed() {
        val p = phone(manage())
        p.et_number.setText("13911110002")
        p.tv_forever.performClick()
        p.fl_from.performClick()
        pickDate(2030, 1, 2, 9, 30)
        p.fl_to.performClick()
        pickDate(2030, 1, 3, 18, 0)
        p.switch3.isChecked = true
        p.tv_finish.performClick()
        Screens.until { toast() == p.getString(R.string.add_success) }
        // A successful add clears the number field for the next entry.
        assertEquals("", p.et_number.text.toString())
        // The window is listed as start-end in yyyy-MM-dd HH:mm form.
        assertTrue(listed().toString(), "2030-01-02 09:30-2030-01-03 18:00" in listed())
    }

    @Test
    fun numberIsAskedForAndCanBePickedFromTheUsers() {
        grant("13911110003")
        val p = phone(manage())
        // An empty number is refused, with the id string as the toast.
        p.tv_finish.performClick()
        assertEquals(p.getString(R.string.id), toast())

        // iv_click opens the list of existing users, and tapping a row finishes that list with a
        // result.
        p.iv_click.performClick()
        val list = Screens.next() as UserListActivity
        Screens.until { list.adapter != null }
        tapRow(list.findViewById(R.id.recyclerView), 0)
        assertTrue(list.isFinishing)
        // Robolectric does not deliver the result by itself, so the list's result code and intent
        // are handed to the phone screen, which fills in the number from them.
        shadowOf(p).receiveResult(Intent(p, UserListActivity::class.java), shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertEquals("13911110003", p.et_number.text.toString())
    }

    @Test
    fun weeklyPhoneGrantNeedsADayAndAnEndAfterTheStart() {
        val p = phone(manage())
        p.et_number.setText("13911110004")
        p.tv_custom.performClick()
        p.tv_finish.performClick()
        // Weekly mode checks for a day before anything else; once Monday and Wednesday are picked,
        // the unset times fail the end-after-start check.
        assertEquals(p.getString(R.string.please_select_at_least_one_day_of_the_week_as_the_loop_condition), toast())
        p.tv_mon.performClick()
        p.tv_wed.performClick()
        p.tv_finish.performClick()
        assertEquals(p.getString(R.string.the_end_time_must_be_greater_than_the_start_time), toast())
        p.fl_from.performClick()
        pickHour(9)
        p.fl_to.performClick()
        pickHour(17)
        p.tv_finish.performClick()
        Screens.until { toast() == p.getString(R.string.add_success) }
        // Listed as day numbers, then hours: Monday and Wednesday give 1,3, and wheel indexes 9
        // and 17 give 9:00-17:00.
        assertTrue(listed().toString(), "1,3 9:00-17:00" in listed())
    }

    @Test
    fun addUserScreenAddsByPhoneWithAWindow() {
        // AddUserActivity needs only lock_id, and an empty phone is refused before anything is
        // sent.
        val a = Screens.open(AddUserActivity::class.java, Intent().putExtra("lock_id", 1))
        a.btn_finish.performClick()
        assertEquals("请输入手机号码！", toast())
        a.et_userPhone.setText("13911110005")
        a.switchEffectiveTime.isChecked = true
        a.rl_startTime.performClick()
        pickDate(2031, 5, 1, 8, 0)
        a.rl_endTime.performClick()
        pickDate(2031, 5, 2, 8, 0)
        a.btn_finish.performClick()
        // The screen finishes once the server accepts the grant.
        saved(a)
        assertEquals("添加成功！", toast())
        assertTrue(listed().toString(), "2031-05-01 08:00-2031-05-02 08:00" in listed())
    }

    // ------------------------------------------------------------------ editing rights

    @Test
    fun rightsAreEditedInEachMode() {
        grant("13911110006")
        // Each edit() opens a fresh list and editor, so every round starts from what the previous
        // save stored.
        var a = edit("13911110006")
        a.amSingle.performClick()
        a.amFinish.performClick()
        saved(a)
        assertTrue(listed().toString(), a.getString(R.string.lock_time_type_single) in listed())

        a = edit("13911110006")
        a.amWeekly.performClick()
        a.amFinish.performClick()
        assertEquals(a.getString(R.string.please_select_at_least_one_day_of_the_week_as_the_loop_condition), toast())
        a.amMon.performClick()
        a.amSun.performClick()
        a.amFrom.performClick()
        pickHour(8)
        a.amTo.performClick()
        pickHour(12)
        a.amFinish.performClick()
        saved(a)
        // Monday and Sunday list as 1,0, and hours 8 and 12 give 8:00-12:00.
        assertTrue(listed().toString(), "1,0 8:00-12:00" in listed())

        a = edit("13911110006")
        a.amTimed.performClick()
        a.amFinish.performClick()
        saved(a)
        // This mode sets its own window, so the check matches only a four-digit year on both sides
        // of the dash, not exact values.
        assertTrue(listed().toString(), listed().any { Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d-\\d{4}").containsMatchIn(it) })

        a = edit("13911110006")
        a.amForever.performClick()
        // Card and password are switched on together with this mode, and a reopen checks that both
        // were saved.
        a.amCard.isChecked = true
        a.amPwd.isChecked = true
        a.amFinish.performClick()
        saved(a)
        assertTrue(a.getString(R.string.lock_time_type_forever) in listed())
        a = edit("13911110006")
        assertTrue(a.amCard.isChecked && a.amPwd.isChecked)
    }

    @Test
    fun doorsAndFloorsAreGrantedAndShownTicked() {
        bindLock("C0:FF:EE:00:00:02", 2)
        bindLock("C0:FF:EE:00:00:03", 5, floors = 4)
        val p = phone(manage(lock = 3, ladder = 1))
        Screens.until { p.adapter != null && p.ladderAdapter != null }
        Screens.idle(100)
        (p.recycler.findViewHolderForAdapterPosition(0) as AccessControlAdapter.MyHolder).root.performClick()
        tapRow(p.rv_ladder, 1)
        p.et_number.setText("13911110007")
        p.tv_finish.performClick()
        Screens.until { toast() == p.getString(R.string.add_success) }

        var a = edit("13911110007", lock = 3, ladder = 1)
        Screens.until { a.adapter != null && a.ladderAdapter != null }
        // aList marks the door with the string 1, and ladderList marks the second of four floors.
        assertEquals(listOf("1"), a.aList!!.map { it.isChecked })
        assertEquals(listOf(false, true, false, false), a.ladderList!!.map { it.isChoose })
        Screens.idle(100)
        (a.amDoors.findViewHolderForAdapterPosition(0) as AccessControlAdapter.MyHolder).root.performClick()
        a.amFinish.performClick()
        saved(a)
        a = edit("13911110007", lock = 3, ladder = 1)
        Screens.until { a.adapter != null && a.ladderAdapter != null }
        assertEquals(listOf("0"), a.aList!!.map { it.isChecked })
        assertEquals(listOf(false, true, false, false), a.ladderList!!.map { it.isChoose })
        // The saved floor is 2 by its number, wherever the floor list puts it.
        a.showLadderList(listOf(LadderBean("B1", "1", -1), LadderBean("1", "1", 1), LadderBean("2", "1", 2)))
        // The chosen entry sits at index 2 of three, matched by floor number 2 rather than by the
        // index 1 it had in the four-floor list.
        assertEquals(listOf(false, false, true), a.ladderList!!.map { it.isChoose })
    }

    // ------------------------------------------------------------------ payment

    @Test
    @Config(qualifiers = "zh")
    fun faceNeedsPaymentAndStaysOffUnpaid() {
        grant("13911110008")
        val a = edit("13911110008")
        // Turning face on makes saving ask for payment instead of saving.
        a.amFace.isChecked = true
        a.amFinish.performClick()
        Screens.until { Screens.dialog()?.findViewById<View>(R.id.tv_pay) != null }
        assertTrue("开通服务" in Screens.texts(Screens.dialog()!!.window!!.decorView))
        // No PayEvent follows the tap, so the editor stays open and a reopen shows face unsaved.
        Screens.dialog()!!.findViewById<View>(R.id.tv_pay).performClick()
        Screens.idle()
        assertFalse(a.isFinishing)
        assertFalse(edit("13911110008").amFace.isChecked)

        val p = phone(manage())
        p.et_number.setText("13911110009")
        p.switch0.isChecked = true
        p.tv_finish.performClick()
        // On the phone screen, face brings a dialog with tv_sure; confirming it still leaves the
        // new user without face.
        Screens.until { Screens.dialog()?.findViewById<View>(R.id.tv_sure) != null }
        Screens.dialog()!!.findViewById<View>(R.id.tv_sure).performClick()
        Screens.idle()
        assertFalse(edit("13911110009").amFace.isChecked)
    }

    @Test
    fun paymentDoneWhileAwayClosesTheRights() {
        grant("13911110011")
        val s = manage()
        tapRow(rows(s), s.userList!!.indexOfFirst { it.mobile == "13911110011" })
        // The activity is built from the intent the row tap started, so the test can pause and
        // resume it itself.
        val screen = Robolectric.buildActivity(AuthorityManageActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        Screens.until { screen.get().amMobile.text.toString() == "13911110011" }
        screen.pause().resume() // the payment app in front, then back
        EventBus.getDefault().post(PayEvent()) // as the payment's result is handed back
        Screens.idle()
        // The PayEvent arriving after the resume closes the editor.
        assertTrue(screen.get().isFinishing)
    }

    // ------------------------------------------------------------------ second admin

    @Test
    fun secondAdminIsMadeKeptAndRemoved() {
        val p = phone(manage())
        p.et_number.setText("13911110010")
        // switch1 makes the new user a second admin, who then appears in the admin tab.
        p.switch1.isChecked = true
        p.tv_finish.performClick()
        Screens.until { toast() == p.getString(R.string.add_success) }
        assertTrue(p.getString(R.string.secondary_administrator) in listed(1))

        var a = edit("13911110010", tab = 1)
        assertTrue(a.amAdmin.isChecked)
        // Saving without changes keeps the admin flag.
        a.amFinish.performClick()
        saved(a)
        assertTrue(a.getString(R.string.secondary_administrator) in listed(1))

        a = edit("13911110010", tab = 1)
        // Clearing the flag moves the user to the normal tab.
        a.amAdmin.isChecked = false
        a.amFinish.performClick()
        saved(a)
        assertTrue("13911110010" in listed(0))

        a = edit("13911110010")
        // Ticking the flag again from the normal tab makes the user a second admin once more.
        a.amAdmin.isChecked = true
        a.amFinish.performClick()
        saved(a)
        assertTrue(a.getString(R.string.secondary_administrator) in listed(1))
    }
}
