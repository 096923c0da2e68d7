/*
 * Tests presenters outside the lock-log and PIN flows: factory records, adding a lock, a two-step
 * card, a lock setting, error replies and an ended session. Each nested view forwards its
 * callbacks to RecordingView.call by name. The on helper attaches a view, runs one presenter job
 * and returns the view after await. Most tests read a single named callback with only, and where a
 * presenter reports several callbacks, calls is searched instead. PinPresenterTest reuses AddLock
 * and Pass from here.
 */
package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.activity.MessageActivity
import com.rennovo.xyyd.activity.PswdLoginActivity
import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.CheckBean
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.GBean
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddCardPresenter
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.presenter.FactPresenter
import com.rennovo.xyyd.mvp.presenter.GPresenter
import com.rennovo.xyyd.mvp.presenter.SetPresenter
import com.rennovo.xyyd.mvp.view.AddCardView
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.mvp.view.FactView
import com.rennovo.xyyd.mvp.view.GView
import com.rennovo.xyyd.mvp.view.SetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PresenterTest : ServerTest() {

    class Fact : RecordingView(), FactView.View {
        override fun showTime(bean: CheckBean, mac_id: String) = call("showTime", bean, mac_id)
        override fun showUpSuccess(mac_id: String) = call("showUpSuccess", mac_id)
        override fun upMark(mac_id: String, mark: String) = call("upMark", mac_id, mark)
    }

    class Pass : RecordingView(), GView.View {
        override fun showPass(list: List<GBean>) = call("showPass", list)
    }

    class Devices : RecordingView(), DeviceListView.View {
        override fun showDeviceList(deviceList: BaseList<Device>) = call("showDeviceList", deviceList)
        override fun showGroupList(groupList: List<Category>) = call("showGroupList", groupList)
        override fun refreshUserInfo(info: UserInfo) = call("refreshUserInfo", info)
        override fun deleteSuccess(data: String) = call("deleteSuccess", data)
    }

    class AddLock : RecordingView(), AddLockView.View {
        override fun showId(lock_id: Int, manager_id: Int) = call("showId", lock_id, manager_id)
        override fun setSuccess() = call("setSuccess")
        override fun showAdmin(phone: String, manager_id: Int) = call("showAdmin", phone, manager_id)
        override fun showDeviceInfo(info: DeviceInfo) = call("showDeviceInfo", info)
        override fun dealInfo(info: List<LockInfo>) = call("dealInfo", info)
    }

    class AddCard : RecordingView(), AddCardView.View {
        override fun addTwo(list: List<LockInfo>, card_id: Int) = call("addTwo", list, card_id)
        override fun addOne(list: List<LockInfo>) = call("addOne", list)
        override fun addTwoInAccessControlSuccess() = call("addTwoInAccessControlSuccess")
    }

    class Set : RecordingView(), SetView.View {
        override fun showSet(device: Device) = call("showSet", device)
        override fun showDta(data: List<LockInfo>, type: Int, opentype: Int) = call("showDta", data, type, opentype)
        override fun callback(setType: Int, result: Int, value: Int) = call("callback", setType, result, value)
    }

    /**
     * Same helper as in the other tests: attach the view, run the job on the presenter, then
     * return the view from await.
     */
    private fun <V : RecordingView, P : com.rennovo.xyyd.base.IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    @Test
    fun factoryRecordMarksRegisteredAndUnregisteredLocks() {
        // A registered mac gets its mark string, and an unregistered one gets the server's text
        // for that case.
        assertEquals(listOf("C0:FF:EE:00:00:01", "F11-000001"), FactPresenter().on(Fact()) { getFact(uid, "C0:FF:EE:00:00:01") }.only("upMark"))
        assertEquals(listOf("C0:FF:EE:00:00:03", "未注册"), FactPresenter().on(Fact()) { getFact(uid, "C0:FF:EE:00:00:03") }.only("upMark"))
        // The first check on a mac records it and answers showUpSuccess. The same check again
        // answers showTime with the stored record, whose create_time is set, so these two calls
        // must stay in this order.
        assertEquals(listOf("C0:FF:EE:00:00:09"), FactPresenter().on(Fact()) { check(uid, "C0:FF:EE:00:00:09", 11, 1, 0) }.only("showUpSuccess"))
        val time = FactPresenter().on(Fact()) { check(uid, "C0:FF:EE:00:00:09", 11, 1, 0) }.only("showTime")
        assertTrue((time[0] as CheckBean).create_time != "0")
    }

    @Test
    fun addedLockIsInTheDeviceList() {
        val added = AddLockPresenter().on(AddLock()) { addLock(uid, "C0:FF:EE:00:00:02", "XYYD-000002", "Room 202", "0.9", "", "", 1) }
        // addLock answers with exactly one callback, showSuccess. Its string argument, parsed as
        // an Int, is the manager id that getAdmin reports next to the admin's mobile.
        assertEquals("showSuccess", added.calls.single().first)
        val admin = AddLockPresenter().on(AddLock()) { getAdmin(uid, "C0:FF:EE:00:00:02", "XYYD-000002") }.only("showAdmin")
        assertEquals(listOf("13800000000", (added.only("showSuccess")[0] as String).toInt()), admin)

        // Searching by the room name finds the new lock. The view also gets showGroupList, so
        // showDeviceList is taken from calls.
        val view = DeviceListPresenter().on(Devices()) { getDeviceList2(uid, 1, 20, "Room 202") }
        val list = view.calls.first { it.first == "showDeviceList" }.second[0] as BaseList<*>
        assertEquals(listOf("C0:FF:EE:00:00:02"), list.data.map { (it as Device).mac_id })
        assertTrue(view.calls.any { it.first == "showGroupList" })
    }

    @Test
    fun cardAddedInTwoStepsIsListedOnceTheLockConfirmsIt() {
        val two = AddCardPresenter().on(AddCard()) { addCardStepTwo(uid, "C0:FF:EE:00:00:01", "5566AABB", 1, 1, 0, 0, "guest") }.only("addTwo")
        // The card number goes to the lock unchanged, as v of a frame with k "10".
        assertTrue((two[0] as List<*>).contains(LockInfo("10", "5566AABB", "6")))
        fun cards() = (GPresenter().on(Pass()) { getPassList(uid, 1, 3) }.only("showPass")[0] as List<*>).map { (it as GBean).card_num }
        // The card is not among the passes until deleteCallback reports "add" with result 1 for
        // the id from addTwo.
        assertTrue("5566AABB" !in cards())

        AddCardPresenter().on(AddCard()) { deleteCallback(uid, two[1] as Int, "add", 1) }.only("showSuccess")
        assertTrue("5566AABB" in cards())
    }

    @Test
    fun settingIsWrittenAndShownOnTheLock() {
        val frames = SetPresenter().on(Set()) { setVolume(uid, "C0:FF:EE:00:00:01", 30) }.only("showDta")
        // showDta carries frames, type and opentype; here type is 5 and opentype is 30, the volume
        // given.
        assertEquals(listOf(5, 30), frames.drop(1))
        // The frame holds the volume in hex, so 30 becomes "1e".
        assertTrue((frames[0] as List<*>).contains(LockInfo("15", "1e", "3")))
        // lockInfo then shows volume 30 on the Device.
        assertEquals(30, (SetPresenter().on(Set()) { lockInfo(uid, 1) }.only("showSet")[0] as Device).volume)
    }

    @Test
    fun refusedRequestShowsTheServersMessage() {
        // Id 999 has no record, so the presenter calls showError with the server's message.
        assertEquals(listOf("授权记录不存在"), GPresenter().on(Pass()) { getPassList(uid, 999, 3) }.only("showError"))
    }

    @Test
    fun replyWithoutStatusCodeAsksForANewLogin() {
        // With a different DES_KEY stored, the first callback the view receives is lastLogin.
        UserPreference.putString(UserPreference.DES_KEY, "WrongKey")
        assertEquals("lastLogin", GPresenter().on(Pass()) { getPassList(uid, 1, 3) }.calls.first().first)
    }

    @Test
    fun endedSessionClosesTheScreensAndOpensTheLogin() {
        // Opens MessageActivity and stores an expired token, then calls the service directly,
        // outside any presenter.
        val screen = Screens.open(MessageActivity::class.java)
        UserPreference.putString(UserPreference.TOKEN, "expired")
        // runCatching absorbs the failure of the blocking call, because the test checks only what
        // it caused.
        runCatching { RetrofitManager.service.getPassList2(uid, "").blockingFirst() }
        // Afterwards the open screen is finishing, the next started screen is the password login,
        // and uid reads 0.
        assertTrue(screen.isFinishing)
        assertEquals(PswdLoginActivity::class.java.name, Screens.started()!!.component!!.className)
        assertEquals(0, uid)
    }
}
