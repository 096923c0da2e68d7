/*
 * Tests how PINs are added, listed and removed on one lock, over BLE, through the gateway, through
 * the access-control path, and as server-made limited PINs. Before each test, bindLock binds the
 * mac and stores the returned lock id and manage id in lockId and manageId, which the tests read.
 * Results are checked against the lock's PIN list: pins reads page 1, ids takes their password
 * ids, and added runs a job and returns the ids that were not listed before it. Views forward
 * callbacks to RecordingView.call by name, and on attaches one, runs the presenter job and returns
 * it after await.
 */
package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.GBean
import com.rennovo.xyyd.bean.LimitPswd
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.bean.PassWordBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.AddPinPresenter
import com.rennovo.xyyd.mvp.presenter.GPresenter
import com.rennovo.xyyd.mvp.presenter.GetPwdListPresenter
import com.rennovo.xyyd.mvp.presenter.LimitPswdPresenter
import com.rennovo.xyyd.mvp.presenter.ManagerPresenter
import com.rennovo.xyyd.mvp.presenter.PasswordCallbackPresenter
import com.rennovo.xyyd.mvp.view.AddPinView
import com.rennovo.xyyd.mvp.view.GetPwdListView
import com.rennovo.xyyd.mvp.view.LimitPswdView
import com.rennovo.xyyd.mvp.view.ManagerView
import com.rennovo.xyyd.mvp.view.PasswordCallView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class PinPresenterTest : ServerTest() {

    /**
     * One view for the add, list and callback presenters, so a test can use the same class at
     * every step.
     */
    class Pin : RecordingView(), AddPinView.View, GetPwdListView.View, PasswordCallView.View {
        override fun addPwd(list: MutableList<LockInfo>, id: Int, isGateWay: Int) = call("addPwd", list, id, isGateWay)
        override fun remoteCheck() = call("remoteCheck")
        override fun showPwdList(list: BaseList<PassWordBean>) = call("showPwdList", list)
        override fun deletePasswordFinish(list: MutableList<LockInfo>, id: Int) = call("deletePasswordFinish", list, id)
        override fun addPassword(value: String, id: Int) = call("addPassword", value, id)
    }

    class Limit : RecordingView(), LimitPswdView.View {
        override fun showPswd(pswd: String) = call("showPswd", pswd)
        override fun deletePassword(list: MutableList<LockInfo>) = call("deletePassword", list)
        override fun showPswdHistoryList(pswdList: BaseList<LimitPswd>) = call("showPswdHistoryList", pswdList)
    }

    class Manager : RecordingView(), ManagerView.View {
        override fun showPass(list: MutableList<PassBean>) = call("showPass", list)
    }

    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    /**
     * Every test uses this one mac, and bindLock binds it again before each test.
     */
    private val mac = "C0:FF:EE:7B:00:01"
    private var lockId = 0
    private var manageId = 0

    /** This class's own lock, with the seed user as its admin. */
    @Before
    fun bindLock() {
        // showId carries lock_id first and manager_id second.
        val ids = AddLockPresenter().on(PresenterTest.AddLock()) { addSuccessNew(uid, mac, 1) }.only("showId")
        lockId = ids[0] as Int
        manageId = ids[1] as Int
    }

    /**
     * Only the first 100 PINs on page 1 are seen.
     */
    private fun pins() = (GetPwdListPresenter().on(Pin()) { getPwdList(uid, mac, 1, 100) }.only("showPwdList")[0] as BaseList<*>)
        .data.map { it as PassWordBean }

    private fun ids() = pins().map { it.password_id }

    /** Runs [job] and gives the ids of the PINs it added to the list. */
    private fun added(job: () -> Unit): List<Int> = ids().let { before -> job(); ids() - before }

    @Test
    fun pinAddedOverBleIsListedOnceTheLockConfirmsIt() {
        // addPwd over BLE returns the frames for the lock and the new PIN's id. The PIN is not
        // listed until passwordCallback reports "add" with result 1.
        val reply = AddPinPresenter().on(Pin()) { addPwd(uid, mac, 0, 0, "258013", "guest", 0) }.only("addPwd")
        val id = reply[1] as Int
        assertTrue((reply[0] as List<*>).containsAll(listOf(LockInfo("01", "41", "3"), LockInfo("42", "258013", "5"))))
        assertTrue(id !in ids())

        PasswordCallbackPresenter().on(Pin()) { passwordCallback(uid, mac, id, "add", 1) }.only("showSuccess")
        // A PIN set from the app is listed with is_custom 1, while the server-made PINs in a later
        // test show 0.
        assertEquals(1, pins().single { it.password_id == id }.is_custom)
        // The confirmed PIN also appears among the passes read through GPresenter for manageId.
        val admin = GPresenter().on(PresenterTest.Pass()) { getPassList(uid, manageId, 1) }.only("showPass")[0] as List<*>
        assertTrue(admin.any { (it as GBean).password == "258013" })
    }

    @Test
    fun pinRemovedOverBleLeavesTheListOnceTheLockConfirmsIt() {
        // single asserts that the gateway add created exactly one new id. For example, ids [4, 7]
        // before and [4, 7, 9] after give [9].
        val id = added { AddPinPresenter().on(Pin()) { addPwdInGateway(uid, mac, 0, 0, "258024", "guest") }.only("showSuccess") }.single()

        // The removal frames name the PIN id in eight hex digits (id 26 gives "0000001a"), and the
        // reply echoes the id.
        val reply = GetPwdListPresenter().on(Pin()) { deletePassword(uid, mac, id) }.only("deletePasswordFinish")
        assertEquals(id, reply[1])
        assertTrue((reply[0] as List<*>).containsAll(listOf(LockInfo("01", "42", "3"), LockInfo("41", "%08x".format(id), "6"))))
        // The PIN stays listed until passwordCallback reports "remove".
        assertTrue(id in ids())

        PasswordCallbackPresenter().on(Pin()) { passwordCallback(uid, mac, id, "remove") }.only("showSuccess")
        assertTrue(id !in ids())
    }

    @Test
    fun pinThroughWifiIsAddedAndRemovedWithARemoteCheck() {
        // On the access-control path both the add and the delete answer with remoteCheck, and the
        // PIN is gone without a separate callback step.
        val id = added { AddPinPresenter().on(Pin()) { addPwdInAccessControl(uid, mac, 0, 0, "258035", "guest", 0) }.only("remoteCheck") }.single()
        GetPwdListPresenter().on(Pin()) { deletePasswordInAccessControl(uid, mac, id) }.only("remoteCheck")
        assertTrue(id !in ids())
    }

    @Test
    fun serverMadePinsAreListedAndRemovedThroughTheGateway() {
        // Times are sent as text in this pattern. The first PIN runs from now until 3600000 ms
        // (one hour) later.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val pins = mutableListOf<String>()
        val made = added {
            pins += LimitPswdPresenter().on(Limit()) {
                getLimitePswd(uid, lockId, 1, "guest", f.format(Date()), f.format(Date(System.currentTimeMillis() + 3600000)))
            }.only("showPswd")[0] as String
            // The second request passes "0" as both its start and its end.
            pins += LimitPswdPresenter().on(Limit()) { getLimitePswd(uid, lockId, 2, "staff", "0", "0") }.only("showPswd")[0] as String
        }
        assertTrue(pins.all { it.matches(Regex("\\d{8}")) })
        // Server-made PINs are listed with is_custom 0.
        assertEquals(listOf(0, 0), pins().filter { it.password_id in made }.map { it.is_custom })

        // made keeps the order of ids(). Its first id is removed with the limited-PIN call and its
        // second with the plain gateway call.
        GetPwdListPresenter().on(Pin()) { deleteLimitPasswordInGateway(uid, mac, made[0], 1) }.only("showSuccess")
        GetPwdListPresenter().on(Pin()) { deletePasswordInGateway(uid, mac, made[1]) }.only("showSuccess")
        assertTrue(made.none { it in ids() })
    }

    @Test
    fun generalPassesAreListedAndAnUnknownOneIsNotDeleted() {
        assertTrue(ManagerPresenter().on(Manager()) { getPassList(uid) }.only("showPass")[0] is MutableList<*>)
        // Id 0 names no pass, so the view gets showError with the server's message instead of a
        // success callback.
        assertEquals(listOf("记录不存在"), ManagerPresenter().on(Manager()) { deletePass(uid, 0) }.only("showError"))
    }
}
