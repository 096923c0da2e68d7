/*
 * Exercises the card presenters against the test server: cards on a user's lock, NFC card
 * revocation, CPU cards, encrypted cards and the admin keys of a lock. Each nested view forwards
 * its callbacks to call by name. The on helper attaches a view, runs one presenter method and
 * returns the view, so that only can read the arguments of the callback the test expects.
 * lockWithCards creates a lock holding the given cards, and cards reads them back. Checks on
 * shared server data either filter by the test's own card number or compare counts with a value
 * read at the start.
 */
package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.CardInfo
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.CpuCardBean
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.MainCardBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.ManageCardBean
import com.rennovo.xyyd.mvp.presenter.AddCardPresenter
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.CardManagePresenter
import com.rennovo.xyyd.mvp.presenter.CpuPresenter
import com.rennovo.xyyd.mvp.presenter.EncryptPresenter
import com.rennovo.xyyd.mvp.presenter.MainCardPresenter
import com.rennovo.xyyd.mvp.presenter.MvPresenter
import com.rennovo.xyyd.mvp.presenter.NfcPresenter
import com.rennovo.xyyd.mvp.presenter.ReadCardPresenter
import com.rennovo.xyyd.mvp.view.AddCardView
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.CardManageView
import com.rennovo.xyyd.mvp.view.CpuView
import com.rennovo.xyyd.mvp.view.EncryptView
import com.rennovo.xyyd.mvp.view.MainCardView
import com.rennovo.xyyd.mvp.view.MvView
import com.rennovo.xyyd.mvp.view.NfcView
import com.rennovo.xyyd.mvp.view.ReadCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CardPresenterTest : ServerTest() {

    class Cards : RecordingView(), CardManageView.View {
        override fun deleteCard(info: List<LockInfo>, card_id: Int) = call("deleteCard", info, card_id)
        override fun showCardList(list: BaseList<CardInfo>) = call("showCardList", list)
        override fun syncCard(info: List<LockInfo>) = call("syncCard", info)
        override fun remoteCheck() = call("remoteCheck")
    }

    class ReadCard : RecordingView(), ReadCardView.View {
        override fun showDeleteSuccess() = call("showDeleteSuccess")
        override fun showInfo(list: List<UserInfo>) = call("showInfo", list)
        override fun write(bean: NfcBean) = call("write", bean)
    }

    class Nfc : RecordingView(), NfcView.View {
        override fun cardType(isOut: String) = call("cardType", isOut)
        override fun showCheckDataStatus(status: Int) = call("showCheckDataStatus", status)
        override fun showOrder(order: Int) = call("showOrder", order)
        override fun updateSuccess() = call("updateSuccess")
        override fun writeData(bean: NfcBean, order: Int) = call("writeData", bean, order)
    }

    class MainCard : RecordingView(), MainCardView.View {
        override fun deleteSuccess() = call("deleteSuccess")
        override fun showKey(key: String) = call("showKey", key)
        override fun showCardList2(list: BaseList<MainCardBean>) = call("showCardList2", list)
        override fun notifySuccess() = call("notifySuccess")
        override fun handleData(bean: NfcBean) = call("handleData", bean)
        override fun showCardData(data: NfcBean) = call("showCardData", data)
    }

    class Cpu : RecordingView(), CpuView.View {
        override fun showCardList(list: BaseList<CpuCardBean>) = call("showCardList", list)
        override fun showCode(code: Int, time: String) = call("showCode", code, time)
        override fun showLockAesKeys(keys: List<String>) = call("showLockAesKeys", keys)
    }

    class Mv : RecordingView(), MvView.View {
        override fun showDeviceList(deviceList: BaseList<Device>) = call("showDeviceList", deviceList)
        override fun showCardList(list: BaseList<ManageCardBean>) = call("showCardList", list)
        override fun showNfcDatas(list: MutableList<NfcBean>) = call("showNfcDatas", list)
        override fun showGroupList(groupList: MutableList<Category>) = call("showGroupList", groupList)
        override fun encrypt(bean: EncryptBean) = call("encrypt", bean)
    }

    class Encrypt : RecordingView(), EncryptView.View {
        override fun showCardNum(num: Int) = call("showCardNum", num)
        override fun clearAllSection(bean: EncryptBean) = call("clearAllSection", bean)
        override fun encrypt(bean: EncryptBean) = call("encrypt", bean)
        override fun handleData(bean: NfcBean) = call("handleData", bean)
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

    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    /** A lock of the signed-in user's own, with the given cards on it: its manage_id and the cards' ids by number. */
    private fun lockWithCards(mac: String, vararg nums: String): Pair<Int, Map<String, Int>> {
        // A lock added through addLock reports its manage_id as a string through showSuccess.
        val manageId = (AddLockPresenter().on(AddLock()) { addLock(uid, mac, "XYYD-CARD", "card test", "0.9", "", "", 1) }
            .only("showSuccess")[0] as String).toInt()
        // Reading the addTwo callback for each card makes a card that fails to add stop the test
        // at this point.
        nums.forEach { AddCardPresenter().on(AddCard()) { addOneCard(uid, mac, it, manageId, 0, 0, "card $it") }.only("addTwo") }
        // Keys the cards by card_num. With associate, a duplicate number keeps only the last id.
        return manageId to cards(manageId).associate { it.card_num to it.card_id }
    }

    private fun cards(manageId: Int) =
        (CardManagePresenter().on(Cards()) { getCardList(uid, manageId, 1, 50) }.only("showCardList")[0] as BaseList<*>).data.map { it as CardInfo }

    @Test
    fun cardIsDeletedOverBleOnceTheLockConfirmsIt() {
        val (manageId, ids) = lockWithCards("C0:FF:EE:CA:00:01", "CA000101")
        val id = ids.getValue("CA000101")

        // The sync frames must hold the "03" frame and a frame with the card number under "10".
        val sync = CardManagePresenter().on(Cards()) { syncCard(uid, id) }.only("syncCard")[0] as List<*>
        assertTrue(sync.containsAll(listOf(LockInfo("01", "03", "3"), LockInfo("10", "CA000101", "6"))))

        val delete = CardManagePresenter().on(Cards()) { deleteCard(uid, id) }.only("deleteCard")
        assertEquals(id, delete[1])
        assertTrue((delete[0] as List<*>).containsAll(listOf(LockInfo("01", "04", "3"), LockInfo("10", "CA000101", "6"))))
        // The delete frames alone leave the card on the list.
        assertEquals(listOf("CA000101"), cards(manageId).map { it.card_num })

        // Only the lock's confirmation through deleteCallback removes the card.
        CardManagePresenter().on(Cards()) { deleteCallback(uid, id, "remove", 1) }.only("showSuccess")
        assertEquals(emptyList<String>(), cards(manageId).map { it.card_num })
    }

    @Test
    fun gatewayAndAccessControlDeletesRemoveTheCardAndAskForTheRemoteCheck() {
        val (manageId, ids) = lockWithCards("C0:FF:EE:CA:00:02", "CA000201", "CA000202")
        CardManagePresenter().on(Cards()) { deleteCardInGateway(uid, ids.getValue("CA000201")) }.only("remoteCheck")
        CardManagePresenter().on(Cards()) { deleteCardInAccessControl(uid, ids.getValue("CA000202")) }.only("remoteCheck")
        // Both deletes take the card off the list at once, with no confirmation, and each ends in
        // remoteCheck.
        assertEquals(emptyList<String>(), cards(manageId).map { it.card_num })
    }

    @Test
    fun nfcCardIsRevokedWithTheUsersCardKey() {
        val (manageId, _) = lockWithCards("C0:FF:EE:CA:00:03", "CA000301")
        val key = MainCardPresenter().on(MainCard()) { getCardKey(uid) }.only("showKey")[0] as String
        val read = ReadCardPresenter().on(ReadCard()) { quitCardDecode(uid) }.only("write")[0] as NfcBean
        // The revocation NfcBean must carry the user's card key and section 52.
        assertEquals(listOf(key, 52), listOf(read.key, read.section))

        // updateCheckData must succeed before quitCardDecodeSyntony removes the card from the
        // lock.
        NfcPresenter().on(Nfc()) { updateCheckData(uid, "CA000301", "00000000000000000000000000000002") }.only("updateSuccess")
        ReadCardPresenter().on(ReadCard()) { quitCardDecodeSyntony(uid, "CA000301") }.only("showDeleteSuccess")
        assertEquals(emptyList<String>(), cards(manageId).map { it.card_num })
        // m1List is checked only for returning a BaseList, because its contents depend on the
        // shared server.
        assertTrue(MainCardPresenter().on(MainCard()) { m1List(uid, 1, 25) }.only("showCardList2")[0] is BaseList<*>)
    }

    @Test
    fun cpuCardIsListedUntilDeletedAndLocksGiveTheirKeys() {
        val first = CpuPresenter().on(Cpu()) { getCode(uid, "1767225600", 1) }.only("showCode")
        val second = CpuPresenter().on(Cpu()) { getCode(uid, "1767225600", 1) }.only("showCode")
        // Two code requests with the same time give consecutive codes, and the time is echoed back
        // unchanged.
        assertEquals(listOf((first[0] as Int) + 1, "1767225600"), second)

        CpuPresenter().on(Cpu()) { addCpuCard(uid, "CA00040C", 2, "1767225600", 1, "前台") }.only("showSuccess")
        // Filters on the test's card number, so that other CPU cards on the server do not affect
        // the result.
        fun cpuCards() = (CpuPresenter().on(Cpu()) { getCardList(uid, 1, 100) }.only("showCardList")[0] as BaseList<*>).data
            .map { it as CpuCardBean }.filter { it.card_num == "CA00040C" }
        val card = cpuCards().single()
        // The time was sent as a String and is compared here as the Int the listing holds.
        assertEquals(listOf("前台", 2, 1767225600), listOf(card.nickname, card.lockNum, card.time))
        CpuPresenter().on(Cpu()) { deleteCard(uid, card.id) }.only("showSuccess")
        assertEquals(emptyList<CpuCardBean>(), cpuCards())

        val frames = AddLockPresenter().on(AddLock()) { addAdmin(uid, "C0:FF:EE:CA:00:04", "XYYD-CARD", "0.9", "1", 1, 1, 0, 0, 0, "X1") }
            .only("dealInfo")[0] as List<*>
        // The admin key is the v of the frame whose k is "09", the same way BioPresenterTest takes
        // it.
        val adminKey = frames.map { it as LockInfo }.single { it.k == "09" }.v
        // showLockAesKeys receives a single list, which holds only this lock's admin key.
        assertEquals(listOf(listOf(adminKey)), CpuPresenter().on(Cpu()) { getCpuData(uid, "C0:FF:EE:CA:00:04") }.only("showLockAesKeys"))
    }

    @Test
    fun encryptedCardIsCountedListedAndDecodedWithTheSameKey() {
        // The count and the full listing must agree both before and after the encryption.
        fun count() = EncryptPresenter().on(Encrypt()) { getEncryptCardNum(uid) }.only("showCardNum")[0] as Int
        fun listed() = (MvPresenter().on(Mv()) { getCardList(uid, 0, 1000) }.only("showCardList")[0] as BaseList<*>).data.size
        val before = count()
        assertEquals(before, listed())

        val bean = EncryptPresenter().on(Encrypt()) { sendCardEncryption(uid, "CA000501", "13800000000") }.only("encrypt")[0] as EncryptBean
        // sendCardEncryption alone does not change the count. Only the Syntony call adds the card.
        assertEquals(before, count())
        EncryptPresenter().on(Encrypt()) { sendCardEncryptionSyntony(uid, "CA000501") }.only("showSuccess")
        assertEquals(listOf(before + 1, before + 1), listOf(count(), listed()))
        assertEquals(listOf(bean), MvPresenter().on(Mv()) { getEncryptInfo(uid) }.only("encrypt"))
        // Reading the card must give back the same key that the encryption produced.
        assertEquals(bean.key, (EncryptPresenter().on(Encrypt()) { readCard(uid) }.only("handleData")[0] as NfcBean).key)
        val decode = MvPresenter().on(Mv()) { getDecodeInfo(uid) }.only("showNfcDatas")[0] as List<*>
        // The decode info lists the sections 52, 56 and 60, in that order.
        assertEquals(listOf(52, 56, 60), decode.map { (it as NfcBean).section })

        // sendCardDecode returns the same bean through clearAllSection, with an empty string as
        // the last argument.
        assertEquals(listOf(bean), EncryptPresenter().on(Encrypt()) { sendCardDecode(uid, "CA000501", "") }.only("clearAllSection"))
        EncryptPresenter().on(Encrypt()) { sendCardDecodeSyntony(uid, "CA000501") }.only("showSuccess")
        // Once the decode is confirmed, the count drops back to its value at the start.
        assertEquals(before, count())
    }
}
