/*
 * Tests the gateway, LoRa gateway, gateway-sync and elevator-floor presenters against the test
 * server, using one recording view for each presenter's view interface. The on helper attaches the
 * view, runs a single presenter call and returns the view for only to read. newLock binds a lock
 * to the seed user so that the remote, sync and floor calls have a target. The server's message
 * strings are compared exactly as returned.
 */
package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.LadderBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.GatewayPresenter
import com.rennovo.xyyd.mvp.presenter.GatewaySyncPresenter
import com.rennovo.xyyd.mvp.presenter.LadderPresenter
import com.rennovo.xyyd.mvp.presenter.LoraPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.GatewaySyncView
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.mvp.view.LadderView
import com.rennovo.xyyd.mvp.view.LoraView
import org.junit.Assert.assertEquals
import org.junit.Test

class GatewayPresenterTest : ServerTest() {

    class Gateway : RecordingView(), GatewayView.View {
        override fun showGateList(list: BaseList<GateBean>) = call("showGateList", list)
        override fun showInfo(info: GateBean) = call("showInfo", info)
        override fun showLocks(list: BaseList<DeviceInfo2>) = call("showLocks", list)
        override fun showRemoteSuccess(isWifi: Int) = call("showRemoteSuccess", isWifi)
        override fun showRemoteSuccess() = call("showRemoteSuccess")
        override fun upgradeSetSuccess() = call("upgradeSetSuccess")
    }

    class Lora : RecordingView(), LoraView.View {
        override fun showGateList(list: BaseList<GateBean>) = call("showGateList", list)
        override fun showInfo(info: GateBean) = call("showInfo", info)
        override fun showLocks(list: BaseList<DeviceInfo2>) = call("showLocks", list)
        override fun showRemoteSuccess() = call("showRemoteSuccess")
        override fun deleteSuccess(data: String) = call("deleteSuccess", data)
    }

    class Ladder : RecordingView(), LadderView.View {
        override fun showSetSuccess(position: Int) = call("showSetSuccess", position)
        override fun showLadderList(list: List<LadderBean>) = call("showLadderList", list)
        override fun writeData(bean: NfcBean) = call("writeData", bean)
    }

    class Sync : RecordingView(), GatewaySyncView.View {
        override fun remoteCheck() = call("remoteCheck")
    }

    class AddLock : RecordingView(), AddLockView.View {
        override fun showId(lock_id: Int, manager_id: Int) = call("showId", lock_id, manager_id)
        override fun setSuccess() = call("setSuccess")
        override fun showAdmin(phone: String, manager_id: Int) = call("showAdmin", phone, manager_id)
        override fun showDeviceInfo(info: DeviceInfo) = call("showDeviceInfo", info)
        override fun dealInfo(info: List<LockInfo>) = call("dealInfo", info)
    }

    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    /** A new lock with the seed user as its admin; its lock_id. */
    private fun newLock(mac: String) = AddLockPresenter().on(AddLock()) { addSuccessNew(uid, mac, 1) }.only("showId")[0] as Int

    /**
     * The call passes 1 and 100 as its last arguments.
     */
    private fun loras() = LoraPresenter().on(Lora()) { gatewayList(uid, 1, 100) }.only("showGateList")[0] as BaseList<*>

    @Test
    fun loraGatewayIsListedRenamedAndDeleted() {
        // A gateway id of 0 makes the call add a new gateway. Its id comes back as a string
        // through showSuccess.
        val id = (LoraPresenter().on(Lora()) { addGateway(uid, 0, "LORA-6A01", "", "C0:FF:EE:6A:00:01", "") }.only("showSuccess")[0] as String).toInt()
        val added = loras().data.map { it as GateBean }.single { it.gateway_id == id }
        assertEquals(listOf("C0:FF:EE:6A:00:01", "LORA-6A01"), listOf(added.mac_id, added.bluetooth))

        // The rename goes through GatewayPresenter with the existing id and passes the other
        // stored fields back unchanged, so only the note differs.
        GatewayPresenter().on(Gateway()) { addGateway(uid, id, added.bluetooth, "大堂", added.mac_id, added.cover) }.only("showSuccess")
        assertEquals("大堂", (LoraPresenter().on(Lora()) { gatewayInfo(uid, id) }.only("showInfo")[0] as GateBean).note)

        LoraPresenter().on(Lora()) { deleteLock(uid, id) }.only("showSuccess")
        // Filters on this gateway's id, so that other gateways on the shared server do not affect
        // the check.
        assertEquals(emptyList<Int>(), loras().data.map { (it as GateBean).gateway_id }.filter { it == id })
    }

    @Test
    fun gatewayIsShownUpgradedAndDeleted() {
        val id = (GatewayPresenter().on(Gateway()) { addGateway(uid, 0, "GW-6B01", "", "C0:FF:EE:6B:00:01", "") }.only("showSuccess")[0] as String).toInt()
        assertEquals("C0:FF:EE:6B:00:01", (GatewayPresenter().on(Gateway()) { gatewayInfo(uid, id) }.only("showInfo")[0] as GateBean).mac_id)
        // upgradeSetSuccess carries no arguments, so its recorded list is empty.
        assertEquals(emptyList<Any?>(), GatewayPresenter().on(Gateway()) { updateGateway(uid, id, "2.0") }.only("upgradeSetSuccess"))
        assertEquals(listOf("删除成功"), LoraPresenter().on(Lora()) { deleteLock2(uid, id) }.only("deleteSuccess"))
        // After deleteLock2, asking for the gateway's info ends in showError with the server's
        // message, not in showInfo.
        assertEquals(listOf("网关不存在"), GatewayPresenter().on(Gateway()) { gatewayInfo(uid, id) }.only("showError"))
    }

    @Test
    fun remoteRequestsComeBackWithTheirWay() {
        val mac = "C0:FF:EE:6C:00:01"
        val lock = newLock(mac)
        // All four remote calls below end in showRemoteSuccess, either with one Int or with none.
        fun remote(job: GatewayPresenter.() -> Unit) = GatewayPresenter().on(Gateway(), job).only("showRemoteSuccess")
        // Called without the fourth argument, remoteByGateway reports 0. Given 1, it reports 1.
        assertEquals(listOf(0), remote { remoteByGateway(uid, lock, mac) })
        assertEquals(listOf(1), remote { remoteByGateway(uid, lock, mac, 1) })
        assertEquals(listOf(2), remote { remoteByLora(uid, lock, mac, 2) })
        // updateQuantity ends in the showRemoteSuccess overload without arguments, so nothing is
        // recorded.
        assertEquals(emptyList<Any?>(), remote { updateQuantity(uid, lock, mac) })
        GatewayPresenter().on(Gateway()) { loraUpdateLog(uid, lock, mac) }.only("showSuccess")
    }

    @Test
    fun gatewaySyncRequestsAskForTheRemoteCheck() {
        val mac = "C0:FF:EE:6D:00:01"
        newLock(mac)
        // Each sync call finds the lock by its mac and ends in remoteCheck.
        GatewaySyncPresenter().on(Sync()) { gatewayReadTime(uid, mac) }.only("remoteCheck")
        GatewaySyncPresenter().on(Sync()) { gatewaySyncTime(uid, mac) }.only("remoteCheck")
        GatewaySyncPresenter().on(Sync()) { gatewayGetLog(uid, mac) }.only("remoteCheck")
    }

    @Test
    fun ladderListHasTheFloorsSetOnTheLock() {
        val lock = newLock("C0:FF:EE:6E:00:01")
        // The floor count must be set on the lock by its mac before the ladder list is read by
        // lock_id.
        AddLockPresenter().on(AddLock()) { updateElevatorFloorNum(uid, "C0:FF:EE:6E:00:01", 3) }.only("setSuccess")
        val floors = LadderPresenter().on(Ladder()) { getLadderList(uid, lock) }.only("showLadderList")[0]
        // A count of 3 gives one LadderBean for each floor from 1 to 3.
        assertEquals(listOf(LadderBean("1", "1", 1), LadderBean("2", "1", 2), LadderBean("3", "1", 3)), floors)
    }
}
