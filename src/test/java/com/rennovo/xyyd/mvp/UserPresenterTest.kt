/*
 * Tests user management on lock 1: adding a user by phone and deleting them, granting access with
 * or without payment, updating a grant, secondary admins, and opening by face. Views forward each
 * callback to RecordingView.call under its name, and on attaches a view, runs the presenter job
 * and returns it after await. users lists one tab of lock 1, with up to 1000 entries. user picks
 * the single entry in the user tab with a given mobile, and pay reads the WXPayBean from a showPay
 * callback.
 */
package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Paramer
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.mvp.presenter.AddUserPresenter
import com.rennovo.xyyd.mvp.presenter.NewAddUserPresenter
import com.rennovo.xyyd.mvp.presenter.SearchUserPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateUserPresenter
import com.rennovo.xyyd.mvp.presenter.UserFaceOpenPresenter
import com.rennovo.xyyd.mvp.view.AddUserView
import com.rennovo.xyyd.mvp.view.NewAddUserView
import com.rennovo.xyyd.mvp.view.SearchUserView
import com.rennovo.xyyd.mvp.view.UpdateUserView
import com.rennovo.xyyd.mvp.view.UserFaceOpenView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class UserPresenterTest : ServerTest() {

    /**
     * Declares no callbacks of its own; the test reads showSuccess from it.
     */
    class Add : RecordingView(), AddUserView.View

    class NewAdd : RecordingView(), NewAddUserView.View {
        override fun showPay(bean: WXPayBean) = call("showPay", bean)
    }

    class Search : RecordingView(), SearchUserView.View {
        override fun showUserList(list: BaseList<UserBean>) = call("showUserList", list)
    }

    class Update : RecordingView(), UpdateUserView.View {
        override fun showUserInfo(info: UserBean) = call("showUserInfo", info)
        override fun showPay(bean: WXPayBean) = call("showPay", bean)
    }

    class Face : RecordingView(), UserFaceOpenView.View {
        override fun showParamer(parame: Paramer) = call("showParamer", parame)
        override fun lockOpen(list: List<LockInfo>, history_id: Int) = call("lockOpen", list, history_id)
    }

    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    /** Lock 1's users in the admin (1) or user (0) tab. */
    private fun users(admins: Int): List<UserBean> =
        (SearchUserPresenter().on(Search()) { searchUserData(uid, 1, admins, 1, 1000) }.only("showUserList")[0] as BaseList<*>)
            .data.map { it as UserBean }

    /**
     * single fails unless exactly one entry in the user tab has that mobile.
     */
    private fun user(mobile: String) = users(0).single { it.mobile == mobile }

    private fun pay(view: RecordingView) = view.only("showPay")[0] as WXPayBean

    @Test
    fun userAddedByPhoneIsListedUntilDeleted() {
        // Start and end are epoch seconds given as text, 86400 apart, which is one day.
        AddUserPresenter().on(Add()) { addUser(uid, "13911110001", "1700000000", "1700086400", 0, 1) }.only("showSuccess")
        val added = user("13911110001")
        // The user added here is listed with type 2 and the start time as given.
        assertEquals(listOf(2, "1700000000"), listOf(added.type, added.start_time))

        // deleteManager takes the manage id as text.
        SearchUserPresenter().on(Search()) { deleteManager(uid, added.manage_id.toString(), 1) }.only("showSuccess")
        assertTrue(users(0).none { it.mobile == "13911110001" })
    }

    @Test
    fun newUsersAreGrantedAndFaceAsksForPayment() {
        // The 14-argument newAddUser answers showPay with needPay 0.
        assertEquals(0, pay(NewAddUserPresenter().on(NewAdd()) {
            newAddUser(uid, "13911110002", 0, 0, 0, 1, 1, 0, 1, 0, 1, "guest", "", "")
        }).needPay)
        val weekly = pay(NewAddUserPresenter().on(NewAdd()) {
            // The 17-argument overload also passes "1,3", the times "9:00" and "17:00", and the
            // floors "2,3". It answers with needPay 1 and a package_name that starts with
            // "prepay_id=".
            newAddUser(uid, "13911110003", 0, 0, 1, 1, 0, 0, 0, 0, 4, "cleaner", "1,3", "9:00", "17:00", "", "2,3")
        })
        assertEquals(1, weekly.needPay)
        assertEquals("prepay_id=", weekly.payData.package_name.take(10))

        val info = UpdateUserPresenter().on(Update()) { getUserInfo(uid, user("13911110003").manage_id) }.only("showUserInfo")[0] as UserBean
        // The stored user keeps the type, note and floor from the request.
        assertEquals(listOf(4, "cleaner", "2,3"), listOf(info.type, info.note, info.floor))
        assertEquals(1, user("13911110002").card_power)
    }

    @Test
    fun updatedGrantIsShownAndAdminsAreListedApart() {
        NewAddUserPresenter().on(NewAdd()) { newAddUser(uid, "13911110004", 0, 0, 0, 1, 0, 0, 0, 0, 1, "", "", "") }
        val id = user("13911110004").manage_id
        // updateUserInfo also answers through showPay, and this grant needs no payment.
        assertEquals(0, pay(UpdateUserPresenter().on(Update()) {
            updateUserInfo(uid, id, 1700000000, 1700086400, 0, 1, 1, 1, 1, 0, 2, "room 101", "", "")
        }).needPay)
        val info = UpdateUserPresenter().on(Update()) { getUserInfo(uid, id) }.only("showUserInfo")[0] as UserBean
        // end_time comes back as the text of the end given, and power_password as 1.
        assertEquals(listOf(2, "room 101", "1700086400", 1), listOf(info.type, info.note, info.end_time, info.power_password))

        // Secondary admins are added through both presenters. Afterwards both mobiles sit in the
        // admin tab with the existing admin, and 13911110004 has left the user tab.
        UpdateUserPresenter().on(Update()) { addSecondaryAdmin(uid, "13911110004", 1, "manager") }.only("showSuccess")
        NewAddUserPresenter().on(NewAdd()) { addSecondaryAdmin(uid, "13911110005", 1, "night") }.only("showSuccess")
        assertTrue(users(1).map { it.mobile }.containsAll(listOf("13800000000", "13911110004", "13911110005")))
        assertTrue(users(0).none { it.mobile == "13911110004" })
    }

    @Test
    fun faceOpenGivesTheOpenFramesAndARecord() {
        // The photo is a temporary .jpg file holding three bytes.
        val photo = File.createTempFile("face", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Face opening answers like an app opening: frames for the lock, including uid 1 written
        // as "00000001", and a positive history id.
        val open = UserFaceOpenPresenter().on(Face()) { getOpenLockAndFace(uid, "C0:FF:EE:00:00:01", 1, photo) }.only("lockOpen")
        assertTrue((open[0] as List<*>).containsAll(listOf(LockInfo("01", "07", "3"), LockInfo("07", "00000001", "6"))))
        assertTrue(open[1] as Int > 0)
    }
}
