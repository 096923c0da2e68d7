/*
 * Exercises the lock presenters one lock at a time: each test first binds its own mac through
 * newLock, then drives openings, log reads, coercion flags, syncs, the owner PIN, the clock and
 * reset for that lock. Every nested class is a view that implements one or more view interfaces
 * and forwards each callback to RecordingView.call under the method's own name, with its
 * arguments. The on helper attaches such a view, runs one presenter call and returns the view
 * after await. Tests then take the arguments of one named callback with only, and helpers such as
 * history and syncData wrap the reads that several tests repeat.
 */
package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.ParentStatus
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.mvp.presenter.AddCardPresenter
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.AddPinPresenter
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.presenter.GetOpenParamerPresenter
import com.rennovo.xyyd.mvp.presenter.LockSettingPresenter
import com.rennovo.xyyd.mvp.presenter.MangerPresenter2
import com.rennovo.xyyd.mvp.presenter.OpenLockListPresenter
import com.rennovo.xyyd.mvp.presenter.RecordPresenter
import com.rennovo.xyyd.mvp.presenter.SetPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.AddCardView
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.AddPinView
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.mvp.view.GetOpenParamerView
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.mvp.view.ManagerView2
import com.rennovo.xyyd.mvp.view.OpenLockListView
import com.rennovo.xyyd.mvp.view.RecordView
import com.rennovo.xyyd.mvp.view.SetView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.ProtocalUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LockPresenterTest : ServerTest() {

    /**
     * Implements both the opening-parameter view and the second manager view, so one class serves
     * openLock, openNotify, openLockFloor and getUserInfoByLockId.
     */
    class Open : RecordingView(), GetOpenParamerView.View, ManagerView2.View {
        override fun showParamer(paramer: String) = call("showParamer", paramer)
        override fun lockOpen(list: List<LockInfo>, history_id: Int) = call("lockOpen", list, history_id)
        override fun showOpenResult(result: Int) = call("showOpenResult", result)
        override fun openLockFloorSuccess() = call("openLockFloorSuccess")
        override fun showManager(mobile: String) = call("showManager", mobile)
        override fun showStatue(status: ParentStatus) = call("showStatue", status)
    }

    /**
     * Shared by OpenLockListPresenter and RecordPresenter. In these tests deleteSuccess and
     * setCoercionStatusSuccess carry the last argument passed to deleteHistory or
     * setCoercionStatus: 0 and 3 respectively.
     */
    class Log : RecordingView(), OpenLockListView.View, RecordView.View {
        override fun showOpenLockList(openLockList: BaseList<OpenLockHistory>) = call("showOpenLockList", openLockList)
        override fun getInfo(isContinue: Int, list: List<LockInfo>) = call("getInfo", isContinue, list)
        override fun deleteSuccess(position: Int) = call("deleteSuccess", position)
        override fun setCoercionStatusSuccess(position: Int) = call("setCoercionStatusSuccess", position)
    }

    class Setting : RecordingView(), LockSettingView.View {
        override fun getTime(info: LockInfo) = call("getTime", info)
        override fun syncTime(info: LockInfo) = call("syncTime", info)
        override fun showDataTime(timeData: String) = call("showDataTime", timeData)
        override fun resetLock(list: List<LockInfo>) = call("resetLock", list)
        override fun resetSucceed() = call("resetSucceed")
        override fun setUpdateSuccess() = call("setUpdateSuccess")
    }

    /**
     * Both sync overloads record under the same name "sync", so they can be told apart only by the
     * number of arguments. syncData casts the first argument, which assumes the data form was
     * called.
     */
    class Sync : RecordingView(), SyncView.View {
        override fun sync(updateData: BaseData<LockInfo>) = call("sync", updateData)
        override fun sync() = call("sync")
        override fun update(updateData: BaseData<LockInfo>) = call("update", updateData)
        override fun notifySuccess() = call("notifySuccess")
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

    class AddPin : RecordingView(), AddPinView.View {
        override fun addPwd(list: MutableList<LockInfo>, id: Int, isGateWay: Int) = call("addPwd", list, id, isGateWay)
        override fun remoteCheck() = call("remoteCheck")
    }

    class Set : RecordingView(), SetView.View {
        override fun showSet(device: Device) = call("showSet", device)
        override fun showDta(data: List<LockInfo>, type: Int, opentype: Int) = call("showDta", data, type, opentype)
        override fun callback(setType: Int, result: Int, value: Int) = call("callback", setType, result, value)
    }

    class Devices : RecordingView(), DeviceListView.View {
        override fun showDeviceList(deviceList: BaseList<Device>) = call("showDeviceList", deviceList)
        override fun showGroupList(groupList: List<Category>) = call("showGroupList", groupList)
        override fun refreshUserInfo(info: UserInfo) = call("refreshUserInfo", info)
        override fun deleteSuccess(data: String) = call("deleteSuccess", data)
    }

    /**
     * The view is attached before job runs, so the presenter has a target for its callbacks. The
     * view comes back from await, and callers query it with only or calls. The P.() -> Unit
     * receiver lets the job call presenter methods directly.
     */
    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    /** A lock of this user's own, bound by mac: its lock_id and manage_id. */
    private fun newLock(mac: String) = AddLockPresenter().on(AddLock()) { addSuccessNew(uid, mac, 1) }.only("showId").map { it as Int }

    /**
     * Reads only page 1 with up to 100 entries. The casts assume the BaseList in showOpenLockList
     * holds OpenLockHistory items.
     */
    private fun history(lock: Int) =
        (OpenLockListPresenter().on(Log()) { getOpenLockList(uid, lock, 1, 100) }.only("showOpenLockList")[0] as BaseList<*>).data.map { it as OpenLockHistory }

    /**
     * syncManager takes the lock id as text. The result is the BaseData from the first argument of
     * the sync callback.
     */
    private fun syncData(lock: Int) = SyncPresenter().on(Sync()) { syncManager(uid, "$lock") }.only("sync")[0] as BaseData<*>

    @Test
    fun openingIsListedOnceTheAppReportsIt() {
        val mac = "C0:FF:EE:4C:00:01"
        val (lock, manage) = newLock(mac)
        // openLock answers with the frames to send to the lock and a history id. The second
        // expected frame carries uid as eight lowercase hex digits, so uid 1 gives "00000001".
        val open = GetOpenParamerPresenter().on(Open()) { openLock(uid, mac, manage, 1, "2") }.only("lockOpen")
        assertTrue((open[0] as List<*>).containsAll(listOf(LockInfo("01", "07", "3"), LockInfo("07", "%08x".format(uid), "6"))))
        val id = open[1] as Int
        // The opening is not in the history yet; it appears only after openNotify reports the
        // lock's result for that history id.
        assertTrue(history(lock).none { it.history_id == id })

        // openNotify returns the lock's result through showOpenResult, and the test expects 1 for
        // this history id.
        assertEquals(listOf(1), GetOpenParamerPresenter().on(Open()) { openNotify(uid, mac, id, 1, "0.80") }.only("showOpenResult"))
        assertTrue(history(lock).any { it.history_id == id })

        // openLockFloor uses the same manage id as openLock. The manager presenter then reports a
        // ParentStatus for the lock.
        GetOpenParamerPresenter().on(Open()) { openLockFloor(uid, mac, manage, 1, "2", "3") }.only("openLockFloorSuccess")
        assertEquals(listOf(ParentStatus(1, "13800000000")), MangerPresenter2().on(Open()) { getUserInfoByLockId(uid, lock) }.only("showStatue"))
    }

    @Test
    fun lockLogIsReadInPartsAndAnEntryDeleted() {
        val mac = "C0:FF:EE:4C:00:02"
        val (lock, _) = newLock(mac)
        // getOpenLog starts the log read with isContinue 1 and the frames that ask the lock for
        // its records.
        val first = OpenLockListPresenter().on(Log()) { getOpenLog(uid, mac) }.only("getInfo")
        assertEquals(1, first[0])
        assertTrue((first[1] as List<*>).containsAll(listOf(LockInfo("01", "53", "3"), LockInfo("54", "00000000", "6"))))

        // One record is 18 hex characters: eight for the time, eight for uid and two for the way.
        // For example, with uid 1, record(1700000000, 2) is "6553f100" + "00000001" + "02".
        fun record(time: Int, way: Int) = "%08x%08x%02x".format(time, uid, way)
        // Sixteen consecutive seconds make one part of 16 × 18 = 288 characters.
        val part = (0 until 16).joinToString("") { record(1700000000 + it, 2) }
        val next = OpenLockListPresenter().on(Log()) { syncOpenLog(uid, mac, part) }.only("getInfo")
        // After this part the reply still continues with 1. Its frame value "00000010" is 16
        // written as eight hex digits, matching the records in the part.
        assertEquals(listOf(1, true), listOf(next[0], (next[1] as List<*>).contains(LockInfo("54", "00000010", "6"))))
        // A part of two records ends the read: the reply is isContinue 2 with an empty frame list.
        val last = OpenLockListPresenter().on(Log()) { syncOpenLog(uid, mac, record(1700000100, 3) + record(1700000200, 1)) }.only("getInfo")
        assertEquals(listOf(2, emptyList<LockInfo>()), last)

        val listed = history(lock)
        assertEquals(17, listed.size)
        // The history is assumed to keep its order. Deleting the first entry must leave exactly
        // the earlier list without it.
        assertEquals(listOf(0), RecordPresenter().on(Log()) { deleteHistory(uid, listed[0].history_id, 0) }.only("deleteSuccess"))
        assertEquals(listed.drop(1), history(lock))
    }

    @Test
    fun coercionFlagIsSetOnAKey() {
        val mac = "C0:FF:EE:4C:00:03"
        val (_, manage) = newLock(mac)
        // The second argument of addTwo is the new card's id. setCoercionStatus then targets that
        // id.
        val card = AddCardPresenter().on(AddCard()) { addCardStepTwo(uid, mac, "4C4C0003", manage, 1, 0, 0, "c") }.only("addTwo")[1] as Int
        assertEquals(listOf(3), RecordPresenter().on(Log()) { setCoercionStatus(uid, 0, 0, 0, card, 1, 3) }.only("setCoercionStatusSuccess"))
    }

    @Test
    fun syncBringsTheLockWhatChangedOrWasMarked() {
        val mac = "C0:FF:EE:4C:00:04"
        val (lock, manage) = newLock(mac)
        // A newly bound lock starts with is_update 1, and every frame in its full sync has k "50".
        val all = syncData(lock)
        assertEquals(1, all.is_update)
        assertTrue(all.sendLockData.all { (it as LockInfo).k == "50" })
        // syncNotify acknowledges the sync, and the next read shows is_update 0.
        SyncPresenter().on(Sync()) { syncNotify(uid, "$lock") }.only("notifySuccess")
        assertEquals(0, syncData(lock).is_update)

        // addOneCard reports through addTwo, not addOne. The new card number then shows up inside
        // some frame's v on the next sync.
        AddCardPresenter().on(AddCard()) { addOneCard(uid, mac, "4C4C0004", manage, 0, 0, "c") }.only("addTwo")
        assertTrue(syncData(lock).sendLockData.any { "4C4C0004" in (it as LockInfo).v })
        SyncPresenter().on(Sync()) { syncNotify(uid, "$lock") }.only("notifySuccess")

        // update(uid, lock, 1) marks the lock again, so the next syncData has is_update 1.
        // syncPwdAndCard also answers through sync.
        LockSettingPresenter().on(Setting()) { update(uid, lock, 1) }.only("setUpdateSuccess")
        assertEquals(1, syncData(lock).is_update)
        SyncPresenter().on(Sync()) { syncPwdAndCard(uid, lock, 1, 0, 0) }.only("sync")
    }

    @Test
    fun ownersPinIsHandedToTheLockOnce() {
        val mac = "C0:FF:EE:4C:00:05"
        val (lock, _) = newLock(mac)
        // Reads what updateAdmin would hand the lock; is_update says whether there is anything to
        // hand over.
        fun admin() = SyncPresenter().on(Sync()) { updateAdmin(uid, "$lock") }.only("update")[0] as BaseData<*>
        assertEquals(0, admin().is_update)
        AddPinPresenter().on(AddPin()) { addPwdInGateway(uid, mac, 0, 0, "246802", "admin") }.only("showSuccess")
        val pin = admin()
        assertEquals(1, pin.is_update)
        // The first read after adding the owner PIN carries the frame with the PIN digits as v.
        // The read after it shows is_update 0, which is the "once" in the test name.
        assertTrue(pin.sendLockData.containsAll(listOf(LockInfo("01", "52", "3"), LockInfo("42", "246802", "5"))))
        assertEquals(0, admin().is_update)
    }

    @Test
    fun clockIsSetAndReadOverBleAndLora() {
        val mac = "C0:FF:EE:4C:00:06"
        val (lock, _) = newLock(mac)
        // syncTime over BLE yields one frame with k "0a", l "18" and a 32-character v.
        val set = LockSettingPresenter().on(Setting()) { syncTime(uid, mac) }.only("syncTime")[0] as LockInfo
        assertEquals(listOf("0a", "18", 32), listOf(set.k, set.l, set.v.length))
        // getLockTime needs only uid and answers with a single fixed frame.
        assertEquals(listOf(LockInfo("2a", "00", "3")), LockSettingPresenter().on(Setting()) { getLockTime(uid) }.only("getTime"))

        // setLora runs on this lock before the Lora time calls below, which address it by mac.
        SetPresenter().on(Set()) { setLora(uid, lock, "L4C06") }.only("showSuccess")
        val frame = LockSettingPresenter().on(Setting()) { getTimeLora(uid, mac) }.only("showDataTime")[0] as String
        // The value under "2a" is read as bytes in reverse order. For example, "00f15365" splits
        // into 00 f1 53 65, reverses to "6553f100" and parses to 1700000000.
        val clock = ProtocalUtils.parse16ToObject(frame).mapStr!!["2a"]!!.chunked(2).reversed().joinToString("").toLong(16)
        // The clock read over Lora must be within 60 seconds of the test machine's epoch seconds.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - clock) < 60)
        LockSettingPresenter().on(Setting()) { syncTimeLora(uid, mac) }.only("showSuccess")
    }

    @Test
    fun resetLockLeavesTheDeviceList() {
        val mac = "C0:FF:EE:4C:00:07"
        newLock(mac)
        // resetLock answers with the frames for the lock, and resetCallback then reports
        // resetSucceed.
        val frames = LockSettingPresenter().on(Setting()) { resetLock(uid, mac) }.only("resetLock")[0] as List<*>
        assertTrue(frames.contains(LockInfo("01", "54", "3")))
        LockSettingPresenter().on(Setting()) { resetCallback(uid, mac) }.only("resetSucceed")
        // The device list view gets other callbacks as well, so the first showDeviceList is taken
        // from calls instead of only. Searching by the mac finds nothing after the reset.
        val list = DeviceListPresenter().on(Devices()) { getDeviceList2(uid, 1, 20, mac) }.calls.first { it.first == "showDeviceList" }.second[0] as BaseList<*>
        assertTrue(list.data.isEmpty())
    }
}
