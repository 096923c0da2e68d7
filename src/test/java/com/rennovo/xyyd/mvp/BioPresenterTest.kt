/*
 * Drives the biometric presenters for fingerprints, faces and palms against the test server,
 * walking each record through enrolment, listing and deletion on a lock that the test binds first.
 * Each nested view forwards every callback to call with its method name and arguments. The on
 * helper attaches such a view to a new presenter, runs one presenter method and hands the view
 * back, and only then reads the arguments recorded under the callback the test expects. Lock
 * replies are forged by report with the admin key that bind takes from the frames of addAdmin. A
 * delete first yields frames or a gateway request, and the record leaves the list only after the
 * matching notify or callback.
 */
package com.rennovo.xyyd.mvp

import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.mvp.presenter.AddFingerprintPresenter
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.FacePresenter
import com.rennovo.xyyd.mvp.presenter.HandPresenter
import com.rennovo.xyyd.mvp.presenter.ManagerFingerprintPresenter
import com.rennovo.xyyd.mvp.view.AddFingerprintView
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.mvp.view.HandView
import com.rennovo.xyyd.mvp.view.ManagerFingerprintView
import com.rennovo.xyyd.utils.ByteTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class BioPresenterTest : ServerTest() {

    /**
     * Records each callback under its own name, so a test can read the arguments back in the order
     * the presenter passed them.
     */
    class AddFinger : RecordingView(), AddFingerprintView.View {
        override fun addFingerprint(list: MutableList<LockInfo>, id: Int) = call("addFingerprint", list, id)
        override fun dealCallbackInfo(info: String) = call("dealCallbackInfo", info)
    }

    class Fingers : RecordingView(), ManagerFingerprintView.View {
        override fun showFingerprintList(list: BaseList<FingerPrintInfo>) = call("showFingerprintList", list)
        override fun deleteFingerprint(list: List<LockInfo>, fingerprint_id: Int) = call("deleteFingerprint", list, fingerprint_id)
        override fun deleteSuccess() = call("deleteSuccess")
        override fun remoteCheck() = call("remoteCheck")
    }

    class Faces : RecordingView(), FaceView.View {
        override fun showFaceList(list: BaseList<FaceBean>) = call("showFaceList", list)
        override fun addFace(list: MutableList<LockInfo>, face_id: Int) = call("addFace", list, face_id)
        override fun addOrDeletePwd(list: MutableList<LockInfo>) = call("addOrDeletePwd", list)
        override fun notifySuccess() = call("notifySuccess")
        override fun showDecryptResult(result: String) = call("showDecryptResult", result)
        override fun showFaceBleBean(bleStr: String) = call("showFaceBleBean", bleStr)
        override fun showBleInfoList(list: MutableList<FaceBleBean>) = call("showBleInfoList", list)
        override fun showAddFaceId(id: Int) = call("showAddFaceId", id)
    }

    class Hands : RecordingView(), HandView.View {
        override fun showHandList(list: BaseList<FaceBean>) = call("showHandList", list)
        override fun addHand(list: MutableList<LockInfo>, palm_id: Int) = call("addHand", list, palm_id)
        override fun notifySuccess() = call("notifySuccess")
    }

    /**
     * attachView runs before job so that the presenter's callbacks reach the recorder while job
     * runs. The view comes back through await so that the test can read its recorded calls.
     */
    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): V {
        attachView(view)
        job()
        return view.await()
    }

    /** Binds the new lock [mac] to the signed-in user: its lock_id, manage_id and admin key. */
    private fun bind(mac: String): Triple<Int, Int, String> {
        // Binding takes two presenter runs: addAdmin yields the lock frames through dealInfo, and
        // addSuccessNew yields the ids through showId.
        val frames = AddLockPresenter().on(PresenterTest.AddLock()) { addAdmin(uid, mac, "XYYD-BIO", "0.9", "1", 1, 1, 0, 0, 0, "") }
            .only("dealInfo")[0] as List<*>
        val ids = AddLockPresenter().on(PresenterTest.AddLock()) { addSuccessNew(uid, mac, 1) }.only("showId")
        // The ids are taken in the order showId passes them, lock_id and then manage_id. The key
        // is the v of the one frame whose k is "09", and single throws if there is no such frame
        // or more than one.
        return Triple(ids[0] as Int, ids[1] as Int, frames.map { it as LockInfo }.single { it.k == "09" }.v)
    }

    /** What the lock reports on enrolling record [id]: [status], in its admin [key]. */
    private fun report(key: String, id: Int, status: String) = Cipher.getInstance("AES/ECB/NoPadding").run {
        // Encrypts with AES in ECB mode and no padding, using the admin key after it is turned
        // from hex into bytes.
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteTool.hexStringToBytes(key), "AES"))
        // The plaintext is the id as 8 hex digits, the 2-digit status and 22 zeros, 32 hex digits
        // in all, which is 16 bytes and so exactly one AES block, as NoPadding needs. For example,
        // id 26 with status "fe" gives "0000001afe" followed by the 22 zeros.
        ByteTool.bytesToHex(doFinal(ByteTool.hexStringToBytes("%08x".format(id) + status + "00".repeat(11))))
    }

    /**
     * The frame the tests look for among a presenter's output, with "01" and "3" fixed and op in
     * the middle.
     */
    private fun op(op: String) = LockInfo("01", op, "3")

    /**
     * The id frame, with the id as 8 lower-case hex digits, so 26 becomes "0000001a".
     */
    private fun id(id: Int) = LockInfo("31", "%08x".format(id), "6")

    /**
     * Maps the listed FingerPrintInfo to their fingerprint_id, so that tests can compare plain
     * lists of Int.
     */
    private fun fingers(manage: Int) = (ManagerFingerprintPresenter().on(Fingers()) { getFingerprintList(uid, manage, 1, 50) }
        .only("showFingerprintList")[0] as BaseList<*>).data.map { (it as FingerPrintInfo).fingerprint_id }

    private fun faces(manage: Int) = (FacePresenter().on(Faces()) { lockFaceList(uid, manage, 1, 50) }.only("showFaceList")[0] as BaseList<*>).data

    private fun palms(manage: Int) = (HandPresenter().on(Hands()) { handList(uid, manage, 1, 50) }.only("showHandList")[0] as BaseList<*>)
        .data.map { (it as FaceBean).palm_id }

    /** Adds a fingerprint on [mac] and confirms it as the lock would: its id. */
    private fun finger(mac: String, manage: Int): Int {
        // The two arguments of addFingerprint are destructured into the frames meant for the lock
        // and the new fingerprint id.
        val (frames, id) = AddFingerprintPresenter().on(AddFinger()) { addFingerprint(uid, mac, 0, 0, manage, "thumb") }.only("addFingerprint")
        assertTrue((frames as List<*>).containsAll(listOf(op("31"), id(id as Int))))
        // The fingerprint must not be listed before the lock confirms it.
        assertTrue(id !in fingers(manage))
        // The confirmation passes the id as a string.
        AddFingerprintPresenter().on(AddFinger()) { addFingerCallBack(uid, id.toString(), "add", 0) }.only("showSuccess")
        return id
    }

    @Test
    fun fingerprintIsListedOnceConfirmedAndGoneWhenTheLockRemovedIt() {
        val mac = "B1:0B:10:00:00:01"
        // Each test uses its own mac, so the locks that different tests bind stay apart on the
        // shared server.
        val (_, manage, key) = bind(mac)
        val id = finger(mac, manage)
        // The forged reply is decoded back into its plaintext. The assertion below expects it in
        // upper-case hex, whereas the report itself was built from lower-case hex.
        val info = AddFingerprintPresenter().on(AddFinger()) { getLockCallbackInfo(uid, mac, report(key, id, "fe")) }.only("dealCallbackInfo")
        assertEquals("%08X".format(id) + "FE" + "00".repeat(11), info[0])
        // After the confirmation and the lock's reply, the fingerprint appears exactly once.
        assertEquals(listOf(id), fingers(manage))

        // The delete only yields frames for the lock, and the record stays listed until
        // removeFingerCallBack is called.
        val delete = ManagerFingerprintPresenter().on(Fingers()) { deleteFingerprint(uid, id) }.only("deleteFingerprint")
        assertEquals(id, delete[1])
        assertTrue((delete[0] as List<*>).containsAll(listOf(op("32"), id(id))))
        ManagerFingerprintPresenter().on(Fingers()) { removeFingerCallBack(uid, id.toString(), "remove", 0) }.only("deleteSuccess")
        assertEquals(listOf<Int>(), fingers(manage))
    }

    @Test
    fun fingerprintGatewayDeleteWaitsForTheGatewayAndRemoteDeleteRemoves() {
        val mac = "B1:0B:10:00:00:02"
        val (_, manage, _) = bind(mac)
        val id = finger(mac, manage)
        // A delete through the gateway ends in remoteCheck and leaves the fingerprint listed. Only
        // deleteRemoteFinger removes it.
        ManagerFingerprintPresenter().on(Fingers()) { deleteRemoteFingerGateway(uid, id) }.only("remoteCheck")
        assertEquals(listOf(id), fingers(manage))
        ManagerFingerprintPresenter().on(Fingers()) { deleteRemoteFinger(uid, id) }.only("deleteSuccess")
        assertEquals(listOf<Int>(), fingers(manage))
    }

    @Test
    fun uploadedFaceGoesToTheLockAsARemoteFaceAndIsDeleted() {
        val (lockId, manage, _) = bind("B1:0B:10:00:00:03")
        val image = "http://127.0.0.1/faces/bio-3.jpg"
        // The uploaded face's id comes back as a string through showSuccess.
        val faceId = (FacePresenter().on(Faces()) { uploadFace(uid, image, "guest") }.only("showSuccess")[0] as String).toInt()
        // emFace places the uploaded face on the lock and yields a separate lock-side id, which
        // the later calls use.
        val id = FacePresenter().on(Faces()) { emFace(uid, lockId, 0, faceId, "guest", "0", "0") }.only("showAddFaceId")[0] as Int
        assertEquals(listOf(FaceBean(id, faceId, 0, 1, 0)), faces(manage))

        val sync = FacePresenter().on(Faces()) { syncAllFace(uid, lockId, 0) }.only("showBleInfoList")[0] as List<*>
        val bean = sync.single() as FaceBleBean
        // The sync yields one FaceBleBean. Its first part must start with "4C" and contain "0631"
        // followed by the lock-side id as 8 hex digits. Its second part must carry the image URL
        // as hex bytes.
        assertTrue(bean.one.startsWith("4C") && bean.one.contains("0631%08x".format(id)))
        assertTrue(bean.two.contains(ByteTool.bytesToHex(image.toByteArray())))
        val add = FacePresenter().on(Faces()) { addFacePwd(uid, id) }.only("addOrDeletePwd")[0] as List<*>
        assertTrue(add.containsAll(listOf(op("35"), id(id))))
        FacePresenter().on(Faces()) { emFaceByBleNotify(uid, lockId) }.only("notifySuccess")

        FacePresenter().on(Faces()) { deleteFaceByGateWay(uid, id, faceId) }.only("showSuccess")
        FacePresenter().on(Faces()) { deleteEmFaceByGateway(uid, id) }.only("showSuccess")
        // Neither gateway delete removes the lock-side face: it is still listed once here.
        assertEquals(1, faces(manage).size)
        // The frames for the lock, and not the gateway calls, come before the face that
        // deleteEmFace removes.
        val delete = FacePresenter().on(Faces()) { deleteFacePwd(uid, id) }.only("addOrDeletePwd")[0] as List<*>
        assertTrue(delete.containsAll(listOf(op("36"), id(id))))
        FacePresenter().on(Faces()) { deleteEmFace(uid, id) }.only("showSuccess")
        assertEquals(listOf<Any>(), faces(manage))
    }

    @Test
    fun faceEnrolledOnTheLockIsListedOnceItReportsDoneAndGoneWhenRemoved() {
        val mac = "B1:0B:10:00:00:04"
        val (_, manage, key) = bind(mac)
        val (frames, faceId) = FacePresenter().on(Faces()) { addFaceByBlue(uid, mac, manage, 0, 0, "me") }.only("addFace")
        assertTrue((frames as List<*>).containsAll(listOf(op("33"), id(faceId as Int))))
        // A face added over Bluetooth is not listed until the lock reports on it.
        assertEquals(listOf<Any>(), faces(manage))
        val result = FacePresenter().on(Faces()) { decryptFaceStr(uid, mac, report(key, faceId, "00")) }.only("showDecryptResult")
        // In the decrypted result, characters 8 to 10 follow the 8-digit id and hold the status.
        assertEquals("00", (result[0] as String).substring(8, 10))
        assertEquals(listOf(FaceBean(faceId, faceId, 0, 0, 0)), faces(manage))

        // The delete frames come back through the addFace callback, with the face id as its second
        // argument.
        val delete = FacePresenter().on(Faces()) { deleteFaceByBlue(uid, mac, faceId) }.only("addFace")
        assertEquals(faceId, delete[1])
        assertTrue((delete[0] as List<*>).containsAll(listOf(op("34"), id(faceId))))
        FacePresenter().on(Faces()) { deleteFaceByBlueNotify(uid, faceId, "remove") }.only("notifySuccess")
        assertEquals(listOf<Any>(), faces(manage))
    }

    @Test
    fun palmIsListedOnceAddedKeptOnAGatewayDeleteAndGoneWhenTheLockRemovedIt() {
        val mac = "B1:0B:10:00:00:05"
        val (_, manage, _) = bind(mac)
        val (frames, palm) = HandPresenter().on(Hands()) { addHand(uid, mac, manage, 0, 0, "left") }.only("addHand")
        assertTrue((frames as List<*>).containsAll(listOf(op("37"), id(palm as Int))))
        // Unlike fingerprints and faces, a palm is listed as soon as addHand returns, without any
        // confirmation step.
        assertEquals(listOf(palm), palms(manage))

        // The gateway delete leaves the palm listed, as the next assertion shows.
        HandPresenter().on(Hands()) { deleteHandByGateway(uid, palm, 1, 0) }.only("showSuccess")
        assertEquals(listOf(palm), palms(manage))
        val delete = HandPresenter().on(Hands()) { deleteHandByBlue(uid, mac, palm) }.only("addHand")
        assertEquals(palm, delete[1])
        assertTrue((delete[0] as List<*>).containsAll(listOf(op("38"), id(palm))))
        // The palm leaves the list only after deleteHandByBlueNotify.
        HandPresenter().on(Hands()) { deleteHandByBlueNotify(uid, palm, "remove") }.only("notifySuccess")
        assertEquals(listOf<Int>(), palms(manage))
    }
}
