package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.APPBean
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.HotelInfoBean
import com.rennovo.xyyd.bean.MessageBean
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.mvp.presenter.APPPresenter
import com.rennovo.xyyd.mvp.presenter.AbandonLockPresenter
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.CategoryPresenter2
import com.rennovo.xyyd.mvp.presenter.DeviceInfoPresenter
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.presenter.JgPresenter
import com.rennovo.xyyd.mvp.presenter.MakeGroupPresenter
import com.rennovo.xyyd.mvp.presenter.MessagePresenter
import com.rennovo.xyyd.mvp.presenter.StoreInformationPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateDeviceInfoPresenter
import com.rennovo.xyyd.mvp.presenter.UploadFilePresenter
import com.rennovo.xyyd.mvp.view.APPView
import com.rennovo.xyyd.mvp.view.AbandonLockView
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.CategoryView2
import com.rennovo.xyyd.mvp.view.DeviceInfoView
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.mvp.view.JgView
import com.rennovo.xyyd.mvp.view.MakeGroupView
import com.rennovo.xyyd.mvp.view.MessageView
import com.rennovo.xyyd.mvp.view.StoreInformationView
import com.rennovo.xyyd.mvp.view.UpdateDeviceInfoView
import com.rennovo.xyyd.mvp.view.UploadFileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class AccountPresenterTest : ServerTest() {

    class App : RecordingView(), APPView.View {
        override fun appUpdate(bean: APPBean?) = call("appUpdate", bean)
    }

    class Abandon : RecordingView(), AbandonLockView.View {
        override fun abandonSuccess() = call("abandonSuccess")
    }

    class Categories : RecordingView(), CategoryView2.View {
        override fun showCategoryList(list: List<Category>) = call("showCategoryList", list)
        override fun showBuildList(list: List<Category>) = call("showBuildList", list)
    }

    class Info : RecordingView(), DeviceInfoView.View {
        override fun showDeviceInfo(info: DeviceInfo) = call("showDeviceInfo", info)
        override fun showQcAddress(path: String) = call("showQcAddress", path)
    }

    class Jg : RecordingView(), JgView.View

    class Store : RecordingView(), StoreInformationView.View {
        override fun showHotelInfo(info: HotelInfoBean) = call("showHotelInfo", info)
        override fun showNotMember(msg: String) = call("showNotMember", msg)
    }

    class Messages : RecordingView(), MessageView.View {
        override fun showMessageList(list: BaseList<MessageBean>) = call("showMessageList", list)
    }

    class Group : RecordingView(), MakeGroupView.View {
        override fun showGroup(list: List<Category>) = call("showGroup", list)
        override fun callbackGroupName(namePosition: Int) = call("callbackGroupName", namePosition)
        override fun deleteSuccess() = call("deleteSuccess")
    }

    class LockData : RecordingView(), UpdateDeviceInfoView.View {
        override fun setSuccess() = call("setSuccess")
        override fun setPassword(list: List<LockInfo>) = call("setPassword", list)
    }

    class Upload : RecordingView(), UploadFileView.View {
        override fun doWhitImageUrl(path: String, order: Int) = call("doWhitImageUrl", path, order)
    }

    class AddLock : RecordingView(), AddLockView.View {
        override fun showId(lock_id: Int, manager_id: Int) = call("showId", lock_id, manager_id)
        override fun setSuccess() = call("setSuccess")
        override fun showAdmin(phone: String, manager_id: Int) = call("showAdmin", phone, manager_id)
        override fun showDeviceInfo(info: DeviceInfo) = call("showDeviceInfo", info)
        override fun dealInfo(info: List<LockInfo>) = call("dealInfo", info)
    }

    class Devices : RecordingView(), DeviceListView.View {
        override fun showDeviceList(deviceList: BaseList<Device>) = call("showDeviceList", deviceList)
        override fun showGroupList(groupList: List<Category>) = call("showGroupList", groupList)
        override fun refreshUserInfo(info: UserInfo) = call("refreshUserInfo", info)
        override fun deleteSuccess(data: String) = call("deleteSuccess", data)
    }

    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    /** Binds a new lock at [mac] to the seed user; its manage id. */
    private fun newLock(mac: String) =
        (AddLockPresenter().on(AddLock()) { addLock(uid, mac, "XYYD-ACCT", "", "1.00", "", "", 1) }.only("showSuccess")[0] as String).toInt()

    private fun info(manage_id: Int) = DeviceInfoPresenter().on(Info()) { getDeviceInfo(uid, manage_id) }.only("showDeviceInfo")[0] as DeviceInfo

    @Test
    fun updateCheckWithNoReleaseAnswersNull() {
        assertEquals(listOf(null), APPPresenter().on(App()) { update() }.only("appUpdate"))
    }

    @Test
    fun lockDataAndGroupSetAfterBindingShowInTheLockInfo() {
        val manage = newLock("C0:FF:EE:AC:00:01")
        UpdateDeviceInfoPresenter().on(LockData()) { setLockDta(uid, "C0:FF:EE:AC:00:01", "Room 501", "", "Quiet please", "", "", 0) }.only("setSuccess")
        assertEquals(listOf(3), MakeGroupPresenter().on(Group()) { setGroup(uid, manage, 2, 3) }.only("callbackGroupName"))
        val info = info(manage)
        assertEquals(listOf("C0:FF:EE:AC:00:01", "Room 501", "Quiet please", "1层"), listOf(info.mac_id, info.note, info.notice, info.room_category_name))
    }

    @Test
    fun abandonedLockLeavesTheDeviceList() {
        val lockId = info(newLock("C0:FF:EE:AC:00:02")).lock_id
        AbandonLockPresenter().on(Abandon()) { abandonLock2(uid, lockId) }.only("abandonSuccess")
        val list = DeviceListPresenter().on(Devices()) { getDeviceList2(uid, 1, 20, "C0:FF:EE:AC:00:02") }.calls.first { it.first == "showDeviceList" }
        assertTrue((list.second[0] as BaseList<*>).data.isEmpty())
    }

    @Test
    fun buildingsAndFloorsComeSeparately() {
        val builds = CategoryPresenter2().on(Categories()) { parentCategoryList(uid, 1, 1000) }.only("showBuildList")[0] as List<*>
        assertTrue(builds.contains(Category("1号楼", 1, 0)))
        val floors = CategoryPresenter2().on(Categories()) { categoryList(uid, 1, 1000) }.only("showCategoryList")[0] as List<*>
        assertTrue(floors.contains(Category("1层", 2, 1)) && builds.none { it in floors })
    }

    @Test
    fun boundPushIdIsOnTheProfile() {
        JgPresenter().on(Jg()) { bindJg(uid, "jg-acct-7f3a") }.only("showSuccess")
        val user = DeviceListPresenter().on(Devices()) { userInfo(uid) }.only("refreshUserInfo")[0] as UserInfo
        assertEquals("jg-acct-7f3a", user.registrationId)
    }

    @Test
    fun userWithoutAHotelIsNotAMember() {
        assertEquals(listOf("您还不是会员"), StoreInformationPresenter().on(Store()) { getInfo(uid) }.only("showNotMember"))
    }

    @Test
    fun messageListComesAsAPage() {
        val page = MessagePresenter().on(Messages()) { getMessageList(uid, 1, 15) }.only("showMessageList")[0] as BaseList<*>
        assertEquals(1, page.current_page)
    }

    @Test
    fun uploadedFileGetsAnAddress() {
        val file = File.createTempFile("face", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        val (url, order) = UploadFilePresenter().on(Upload()) { upload(uid, "face", file, 2) }.only("doWhitImageUrl")
        assertEquals(2, order)
        assertTrue(url as String, url.startsWith(base + "upload/") && url.endsWith(".png"))
    }
}
