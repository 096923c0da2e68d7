/*
 * Tests the fingerprint, face and palm screens end to end. Each test launches a screen with the
 * extras its opener passes, enters a note, taps through, and then checks three places: the lock
 * LockSim holds at mac, the server's records read back through the presenters, and the screen's
 * rows, texts and toasts. Changes go to the lock over BLE or, with isGate 1 and way 1 in the sync
 * dialog, through the gateway. The gateway's result is checked over TCP against TcpCheckServer,
 * and its faults map makes that check report a disconnection. Data is seeded by calling presenters
 * with BioPresenterTest recorders and writing the same id into the lock's maps, so the server and
 * the lock agree before a screen opens.
 */
package com.rennovo.xyyd.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.RecordingView
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.AddFaceActivity
import com.rennovo.xyyd.activity.AddFaceByBlueActivity
import com.rennovo.xyyd.activity.AddFingerPrintManagerActivity
import com.rennovo.xyyd.activity.AddHandActivity
import com.rennovo.xyyd.activity.FaceActivity
import com.rennovo.xyyd.activity.FaceHistoryActivity
import com.rennovo.xyyd.activity.FaceSetActivity
import com.rennovo.xyyd.activity.FingerPrintManageActivity
import com.rennovo.xyyd.activity.HandActivity
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.mvp.BioPresenterTest
import com.rennovo.xyyd.mvp.presenter.AddFingerprintPresenter
import com.rennovo.xyyd.mvp.presenter.FacePresenter
import com.rennovo.xyyd.mvp.presenter.HandPresenter
import com.rennovo.xyyd.mvp.presenter.ManagerFingerprintPresenter
import com.rennovo.xyyd.utils.ByteTool
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout
import locksim.Lock
import locksim.LockSim
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tcpcheck.TcpCheckServer
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Fingerprints, faces and palms of the seed lock, from the screens BluetoothActivity's menu opens
 * (dealAct 3/12, 23, 24), against the server stand-in and the lock stand-in over BLE.
 */
class BiometricTest : ServerTest() {

    private val mac = "C0:FF:EE:00:00:01"
    /**
     * Looked up on every use rather than kept, so it always reads what LockSim holds for mac at
     * that moment, including after the reset in ble.
     */
    private val lock get() = LockSim.lock(mac)
    /**
     * TCP server that the gateway checks connect to; it is started before each test and stopped
     * after it.
     */
    private val tcp = TcpCheckServer()

    /**
     * Resets LockSim and BleManager, then points Config at the TCP server on loopback. start(0)
     * gives back the port in use, which Config.TCP_PORT takes.
     */
    @Before
    fun ble() {
        LockSim.reset()
        BleManager.getInstance().destroy()
        Config.TCP_HOST = "127.0.0.1"
        Config.TCP_PORT = tcp.start(0)
    }

    /**
     * Stops the TCP server after each test, including when a test stopped it already.
     */
    @After
    fun stopCheck() = tcp.stop()

    // ---- fingerprints (BluetoothActivity.fingerprintClick's extras)

    private fun fingers(gate: Int = 0) = launch(FingerPrintManageActivity::class.java, Intent().putExtra("mac_id", mac)
        .putExtra("manage_id", 1).putExtra("isGate", gate).putExtra("isAdmin", 1).putExtra("bluetooth", "XYYD-000001").putExtra("lock_id", 1))

    @Test
    fun fingerprintEnrolledOverBleGoesThroughTheLocksStepsAndIsListed() {
        // The list opens empty, so the enrolment below is the only fingerprint it can show.
        val list = fingers()
        Screens.until { list.get().shown(R.id.iv_list_empty) }
        list.get().tap(R.id.tv_add)
        val add = Screens.next() as AddFingerPrintManagerActivity
        // The list is paused and stopped by hand, as when the add screen covers it, so the later
        // restart().resume() reloads it like a return.
        list.pause().stop()
        // Registered before the tap so every status text of the enrolment is caught.
        val status = add.seen(R.id.tv_status)
        add.type(R.id.et_pwd, "thumb")
        add.tap(R.id.tv_next)
        // Five status texts in all: the four numbered swipe prompts checked next, plus one more.
        Screens.until { add.isFinishing && status.size == 5 }
        assertTrue(status.containsAll((1..4).map { add.getString(R.string.please_swipe_your_fingers) + "($it)" }))
        val id = lock.fingerprints.keys.single()
        assertEquals(uid, lock.fingerprints[id]!!.uid)
        // The server's fingerprint list holds exactly the id the lock stored.
        Screens.until { fingerIds() == listOf(id) }

        list.restart().resume()
        Screens.until { list.get().rows() == 1 }
        assertTrue("thumb" in Screens.texts(list.get().window.decorView))
    }

    @Test
    fun fingerprintEnrolNeedsANoteAndEndsOnTheLocksFailureOrTimeOut() {
        val intent = Intent().putExtra("mac_id", mac).putExtra("manage_id", 1).putExtra("isAdmin", 1).putExtra("bluetooth", "XYYD-000001")
        val first = launch(AddFingerPrintManagerActivity::class.java, intent)
        val add = first.get()
        // Without a note, tv_next only shows the note_set toast.
        add.tap(R.id.tv_next)
        assertEquals(add.getString(R.string.note_set), ShadowToast.getTextOfLatestToast())

        lock.fingerOutcome = Lock.Outcome.FAIL
        val status = add.seen(R.id.tv_status)
        add.type(R.id.et_pwd, "thumb")
        add.tap(R.id.tv_next)
        // fingerprint_id back at 0 shows the failed attempt has ended on the screen.
        Screens.until { add.getString(R.string.add_finger_fali) in status && add.fingerprint_id == 0 }
        // The record id of the attempt is taken from infos: the entry with k "31" carries it in
        // hex, so a v of "1f" gives 31.
        val failed = add.infos!!.first { it.k == "31" }.v.toInt(16)
        assertTrue(lock.fingerprints.isEmpty())
        // the record the server made for it goes: a step reported for it is refused
        Screens.until { AddFingerprintPresenter().calls(BioPresenterTest.AddFinger()) { addFingerCallBack(uid, failed.toString(), "add", 2) }.first == "showError" }

        // The first screen is destroyed before a fresh one tries the TIMEOUT outcome with the same
        // extras.
        first.pause().stop().destroy()
        lock.fingerOutcome = Lock.Outcome.TIMEOUT
        val again = launch(AddFingerPrintManagerActivity::class.java, intent).get()
        again.type(R.id.et_pwd, "thumb")
        again.tap(R.id.tv_next)
        Screens.until { again.text(R.id.tv_status) == again.getString(R.string.add_finger_over_time) }
        assertTrue(lock.fingerprints.isEmpty())
    }

    @Test
    fun fingerprintDeletedOverBleLeavesTheLockAndTheList() {
        // One fingerprint already on both the server and the lock.
        val id = finger()
        val list = fingers()
        Screens.until { list.get().rows() == 1 }
        // With isGate 0, item 0 deletes over BLE without asking for a way.
        list.get().swipe(0, 0)
        Screens.until { list.get().rows() == 0 }
        assertTrue(lock.fingerprints.isEmpty())
        // A fresh screen reads the list from the server again and shows it empty.
        val again = fingers()
        Screens.until { again.get().shown(R.id.iv_list_empty) }
        assertTrue(id !in lock.fingerprints)
    }

    @Test
    fun fingerprintDeleteSyncedThroughTheGatewayWaitsForItsCheck() {
        finger()
        // The fault entry makes the gateway check fail, so the delete ends with
        // gateway_disconnection and the row stays.
        tcp.faults["1"] = "3"
        val list = fingers(gate = 1).get()
        Screens.until { list.rows() == 1 }
        list.swipe(0, 0)
        list.chooseWay(1)
        Screens.until { ShadowToast.getTextOfLatestToast() == list.getString(R.string.gateway_disconnection) }
        assertEquals(1, list.rows())

        // With the faults cleared, the same delete goes through; each poll idles 500 ms so the
        // check's reply has time to arrive.
        tcp.faults.clear()
        list.swipe(0, 0)
        list.chooseWay(1)
        Screens.until { Screens.idle(500); list.rows() == 0 }
    }

    /**
     * Launches the add screen with isAdmin set to admin and returns the activity.
     */
    private fun fingerAdd(admin: Int) = launch(AddFingerPrintManagerActivity::class.java, Intent().putExtra("mac_id", mac)
        .putExtra("manage_id", 1).putExtra("isAdmin", admin).putExtra("bluetooth", "XYYD-000001")).get()

    @Test
    fun fingerprintOfANonAdminIsEnrolledAtOnce() {
        // With isAdmin 0, the screen enrols and finishes with no note and no tap.
        val add = fingerAdd(0)
        Screens.until { add.isFinishing }
        assertEquals(uid, lock.fingerprints.values.single().uid)
    }

    @Test
    fun fingerprintRetriedAfterAFailureWritesOnlyItsOwnRecordAndAHexStepReachesTheServer() {
        // A failed try followed by an OK try on one screen; the retry leaves just one infos entry
        // with k "31".
        lock.fingerOutcome = Lock.Outcome.FAIL
        val add = fingerAdd(1)
        val status = add.seen(R.id.tv_status)
        add.type(R.id.et_pwd, "thumb")
        add.tap(R.id.tv_next)
        Screens.until { add.getString(R.string.add_finger_fali) in status && add.fingerprint_id == 0 }
        lock.fingerOutcome = Lock.Outcome.OK
        add.tap(R.id.tv_next)
        Screens.until { add.isFinishing }
        assertEquals(1, add.infos!!.count { it.k == "31" })

        // the lock reports step 0a of a record: the server is told step 10
        val id = AddFingerprintPresenter().on(BioPresenterTest.AddFinger()) { addFingerprint(uid, mac, 0, 0, 1, "thumb") }[1] as Int
        // A fresh screen takes that id as the enrolment in progress, then receives the lock's
        // encrypted report for it.
        val next = fingerAdd(1).apply { fingerprint_id = id }
        next.presenter.getLockCallbackInfo(uid, mac, report(id, "0a"))
        // Polls the server's fingerprints table until that row's step reads 10.
        Screens.until { server.table("fingerprints").map { it.asJsonObject }.any { it.get("id").asInt == id && it.get("step")?.asInt == 10 } }
    }

    // ---- faces (dealAct 23's extras)

    private fun faceExtras(gate: Int = 0) = Intent().putExtra("mac", mac).putExtra("version", 1).putExtra("id", 1)
        .putExtra("lora", "0").putExtra("isGate", gate).putExtra("bluetooth", "XYYD-000001").putExtra("manage_id", 1).putExtra("show", 0)

    @Test
    fun faceAddedOnTheLocksCameraFollowsItsPromptsAndIsListed() {
        // The face list opens empty before the add.
        val list = launch(FaceActivity::class.java, faceExtras())
        Screens.until { list.get().shown(R.id.iv_list_empty) }
        list.get().tap(R.id.tv_add)
        val add = Screens.next() as AddFaceByBlueActivity
        // Stopped by hand as when the add screen covers it, so restart().resume() reloads the
        // list.
        list.pause().stop()
        val status = add.seen(R.id.tv_status)
        add.type(R.id.et_pwd, "me")
        add.tap(R.id.tv_next)
        Screens.until { add.isFinishing && status.size == 5 }
        val prompts = listOf(R.string.please_face_the_camera_directly, R.string.left_skewed_head, R.string.right_skewed_head,
            R.string.lift_head, R.string.lower_head).map { add.getString(it) }
        // Compared as sets, so the order of the prompts and any repeats do not matter.
        assertEquals(prompts.toSet(), status.toSet())
        val id = lock.faces.keys.single()

        list.restart().resume()
        Screens.until { list.get().rows() == 1 }
        // The row shows R.string.id2 followed by the id the lock gave the face.
        assertTrue(list.get().getString(R.string.id2) + id in Screens.texts(list.get().window.decorView))
    }

    @Test
    fun faceAddTimedOutOrFailedOnTheLockIsDropped() {
        val intent = faceExtras()
        // TIMEOUT first; the same screen then retries with FAIL.
        lock.faceOutcome = Lock.Outcome.TIMEOUT
        val add = launch(AddFaceByBlueActivity::class.java, intent).get()
        val status = add.seen(R.id.tv_status)
        add.type(R.id.et_pwd, "me")
        add.tap(R.id.tv_next)
        // face_id back at 0 shows the attempt has ended.
        Screens.until { add.getString(R.string.add_timeout) in status && add.face_id == 0 }

        lock.faceOutcome = Lock.Outcome.FAIL
        add.tap(R.id.tv_next)
        Screens.until { add.getString(R.string.failed_to_add) in status && add.face_id == 0 }
        assertTrue(lock.faces.isEmpty())
        // The server keeps no record of either attempt.
        assertEquals(listOf<FaceBean>(), lockFaces())
    }

    @Test
    fun faceFromAPhotoIsUploadedAndOfferedInTheHistory() {
        val history = launch(FaceHistoryActivity::class.java, Intent())
        Screens.until { history.get().shown(R.id.iv_list_empty) }
        history.get().tap(R.id.tv_add)
        val add = Screens.next() as AddFaceActivity
        history.pause().stop()
        // Before any photo, tv_sure only shows the no_face_uploaded toast.
        add.tap(R.id.tv_sure)
        assertEquals(add.getString(R.string.no_face_uploaded), ShadowToast.getTextOfLatestToast())

        // Grants the picker's permissions so tapping iv_face opens it without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the picker ignores a tap within 600 ms of its last one (or of the phone's start)
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        Screens.idle(1000)
        add.tap(R.id.iv_face)
        // A small temp file with a .jpg name for the picker to return.
        val photo = File.createTempFile("face", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        // Hands the file straight to the listener the picker registered, as if it had been chosen
        // there.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener!!
            .onResult(arrayListOf(LocalMedia.generateLocalMedia(photo.path, "image/jpeg")))
        // mPath becomes an http URL once the upload has gone through.
        Screens.until { add.mPath.startsWith("http") }
        add.type(R.id.ed_note, "guest")
        add.tap(R.id.tv_sure)
        Screens.until { add.isFinishing }

        history.restart().resume()
        Screens.until { history.get().rows() == 1 }
        // Tapping the row sets result code 1001 with the face's id, which must be positive.
        history.get().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val picked = shadowOf(history.get()).resultIntent.getIntExtra("id", 0)
        assertEquals(1001, shadowOf(history.get()).resultCode)
        assertTrue(picked > 0)
    }

    @Test
    fun uploadedFaceSyncedToTheLockOverBleBecomesItsRemoteFace() {
        val face = upload()
        val set = launch(FaceSetActivity::class.java, faceExtras()).get()
        set.type(R.id.ed_note, "guest")
        set.tap(R.id.tv_sure)
        // A note alone is refused with the face_id_hint toast.
        assertEquals(set.getString(R.string.face_id_hint), ShadowToast.getTextOfLatestToast())
        set.type(R.id.ed_id, face.toString())
        set.tap(R.id.tv_sure)
        // The BLE sync takes several exchanges, so the wait is raised to 20000 ms.
        Screens.until(20000) { set.isFinishing }
        assertEquals(1001, shadowOf(set).resultCode)
        val id = lock.remoteFaces.keys.single()
        assertEquals(1, lock.remoteFaces[id]!!.owner!!.uid)
        // The server record links the lock's id to the uploaded face_id and marks it is_remote 1.
        assertTrue(lockFaces().single().let { it.id == id && it.face_id == face && it.is_remote == 1 })
    }

    @Test
    fun uploadedFaceSyncedThroughTheGatewayEndsOnItsCheck() {
        val face = upload()
        val set = launch(FaceSetActivity::class.java, faceExtras(gate = 1)).get()
        set.type(R.id.ed_note, "guest")
        set.type(R.id.ed_id, face.toString())
        set.tap(R.id.tv_sure)
        set.chooseWay(1)
        Screens.until { set.isFinishing }
        assertEquals(1001, shadowOf(set).resultCode)
        // Sent through the gateway, nothing reaches the lock over BLE; only the server records the
        // face.
        assertTrue(lock.remoteFaces.isEmpty())
        assertEquals(face, lockFaces().single().face_id)
    }

    @Test
    fun faceDeletedOverBleLeavesTheLockAndTheList() {
        // One face already on both the server and the lock.
        val id = face()
        val list = launch(FaceActivity::class.java, faceExtras()).get()
        Screens.until { list.rows() == 1 }
        list.swipe(0, 0)
        Screens.until { list.rows() == 0 && list.shown(R.id.iv_list_empty) }
        assertTrue(id !in lock.faces)
        assertEquals(listOf<FaceBean>(), lockFaces())
    }

    @Test
    fun remoteFaceDeletedOverBleIsForgottenByTheLock() {
        val face = upload()
        // emFace makes the server record, and the lock's remoteFaces gets the same id with an
        // owner, so the list shows it as remote.
        val id = FacePresenter().on(BioPresenterTest.Faces()) { emFace(uid, 1, 0, face, "guest", "0", "0") }[0] as Int
        lock.remoteFaces[id] = Lock.RemoteFace("http://127.0.0.1/faces/g.jpg").apply { owner = Lock.Bio(uid, 0, 0) }
        val list = launch(FaceActivity::class.java, faceExtras()).get()
        Screens.until { list.rows() == 1 }
        // The row carries the face_remote label.
        assertTrue(list.getString(R.string.face_remote) in Screens.texts(list.window.decorView))
        list.swipe(0, 0)
        Screens.until { list.rows() == 0 }
        assertTrue(lock.remoteFaces.isEmpty())
        assertEquals(listOf<FaceBean>(), lockFaces())
    }

    @Test
    fun faceDeletedThroughTheGatewayIsGoneOnceItsCheckAnswers() {
        face()
        // With isGate 1, the delete asks for a way; way 1 goes through the gateway.
        val list = launch(FaceActivity::class.java, faceExtras(gate = 1)).get()
        Screens.until { list.rows() == 1 }
        list.swipe(0, 0)
        list.chooseWay(1)
        Screens.until { list.rows() == 0 }
        assertEquals(listOf<FaceBean>(), lockFaces())
    }

    @Test
    fun facePhotoOnAndroid13AsksForImagesAndAFailedUploadIsNotSubmitted() {
        val add = launch(AddFaceActivity::class.java, Intent()).get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Media images allowed, but write access denied.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        Screens.idle(1000)
        // SDK_INT is forced to 33 for the tap only and restored in finally, so a failing tap
        // cannot leave later tests on the wrong level.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            add.tap(R.id.iv_face)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // No dialog appears although WRITE_EXTERNAL_STORAGE is denied.
        assertEquals(null, Screens.dialog())

        // An empty file is picked this time; some toast must follow it.
        val empty = File.createTempFile("face", ".jpg")
        SelectorProviders.getInstance().selectorConfig.onResultCallListener!!
            .onResult(arrayListOf(LocalMedia.generateLocalMedia(empty.path, "image/jpeg")))
        Screens.until { ShadowToast.shownToastCount() > 0 }
        add.type(R.id.ed_note, "guest")
        // The note does not help: tv_sure is still refused with no_face_uploaded.
        add.tap(R.id.tv_sure)
        assertEquals(add.getString(R.string.no_face_uploaded), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun faceSyncLeftWhileItsGatewayCheckWaitsReportsNoFailureLater() {
        val face = upload()
        // With the TCP server stopped, the gateway check gets no answer.
        tcp.stop()
        val screen = launch(FaceSetActivity::class.java, faceExtras(gate = 1))
        val set = screen.get()
        set.type(R.id.ed_note, "guest")
        set.type(R.id.ed_id, face.toString())
        set.tap(R.id.tv_sure)
        set.chooseWay(1)
        // mTcpClient2 being set shows the check has begun; the screen is destroyed while it waits.
        Screens.until { set.mTcpClient2 != null }
        screen.pause().stop().destroy()
        // Idles 32 s, past the check's time-out, so a late operation_failed toast would have shown
        // by now.
        Screens.idle(32000)
        assertTrue(ShadowToast.getTextOfLatestToast() != set.getString(R.string.operation_failed))
    }

    @Test
    fun faceDeletedOverBleThenThroughTheGatewayWaitsForItsCheck() {
        face()
        face()
        // Fault the gateway before either delete; the BLE way must still work.
        tcp.faults["1"] = "3"
        val list = launch(FaceActivity::class.java, faceExtras(gate = 1)).get()
        Screens.until { list.rows() == 2 }
        list.swipe(0, 0)
        list.chooseWay(0)
        // The first delete, sent over BLE, succeeds despite the fault.
        Screens.until { list.rows() == 1 }
        list.swipe(0, 0)
        list.chooseWay(1)
        Screens.until { ShadowToast.getTextOfLatestToast() == list.getString(R.string.gateway_disconnection) }
        // The second delete, through the gateway, fails and its row stays.
        assertEquals(1, list.rows())
    }

    @Test
    fun faceEnrolPausedWhileTheLockIsSoughtStillEndsAndItsSpeechStopsWithTheScreen() {
        // The lock is out of range, so the enrolment can only wait for it.
        lock.inRange = false
        val screen = launch(AddFaceByBlueActivity::class.java, faceExtras())
        val add = screen.get()
        add.type(R.id.et_pwd, "me")
        add.tap(R.id.tv_next)
        // A non-zero face_id shows the enrolment has started.
        Screens.until { add.face_id != 0 }
        screen.pause().resume()
        // Polls one second at a time until the enrolment gives up and face_id returns to 0.
        Screens.until { Screens.idle(1000); add.face_id == 0 }
        screen.pause().stop().destroy()
        // Destroying the screen shuts its text-to-speech down.
        assertTrue(shadowOf(add.tts!!).isShutdown)
    }

    // ---- palms (dealAct 24's extras)

    private fun palmExtras() = Intent().putExtra("mac", mac).putExtra("lora", "0").putExtra("id", 1).putExtra("manage_id", 1)
        .putExtra("show", 0).putExtra("isGate", 0)

    @Test
    fun palmAddedOverBleIsListed() {
        // The palm list opens empty before the add.
        val list = launch(HandActivity::class.java, palmExtras())
        Screens.until { list.get().shown(R.id.iv_list_empty) }
        list.get().tap(R.id.tv_add)
        val add = Screens.next() as AddHandActivity
        // Stopped by hand so the later restart().resume() reloads the list.
        list.pause().stop()
        add.tap(R.id.tv_next)
        // Without a note, tv_next only shows the note_set toast.
        assertEquals(add.getString(R.string.note_set), ShadowToast.getTextOfLatestToast())
        add.type(R.id.et_pwd, "left")
        add.tap(R.id.tv_next)
        Screens.until { add.isFinishing }
        val id = lock.palms.keys.single()

        list.restart().resume()
        Screens.until { list.get().rows() == 1 }
        // The row shows R.string.id2 followed by the id the lock gave the palm.
        assertTrue(list.get().getString(R.string.id2) + id in Screens.texts(list.get().window.decorView))
    }

    @Test
    fun palmTheLockFailedToTakeIsDropped() {
        lock.palmOutcome = Lock.Outcome.FAIL
        // Only mac and id are passed; the FAIL outcome is set on the lock before launch.
        val add = launch(AddHandActivity::class.java, Intent().putExtra("mac", mac).putExtra("id", 1)).get()
        add.type(R.id.et_pwd, "left")
        add.tap(R.id.tv_next)
        Screens.until { add.text(R.id.tv_status) == add.getString(R.string.failed_to_add) }
        // The server's palm record made for the attempt is removed after the failure.
        Screens.until { palms().isEmpty() }
        assertTrue(lock.palms.isEmpty())
    }

    @Test
    fun palmOfALockOutOfReachIsDropped() {
        lock.inRange = false
        val add = launch(AddHandActivity::class.java, Intent().putExtra("mac", mac).putExtra("id", 1)).get()
        add.type(R.id.et_pwd, "left")
        add.tap(R.id.tv_next)
        // Polls one second at a time until a dialog showing disable_hint is up.
        Screens.until { Screens.idle(1000); Screens.dialog()?.let { add.getString(R.string.disable_hint) in Screens.texts(it.window!!.decorView) } == true }
        Screens.until { palms().isEmpty() }
    }

    @Test
    fun palmDeletedOverBleLeavesTheLockAndTheList() {
        // One palm on the server and in the lock.
        val id = palm()
        val list = launch(HandActivity::class.java, palmExtras()).get()
        Screens.until { list.rows() == 1 }
        list.swipe(0, 0)
        Screens.until { list.rows() == 0 }
        assertTrue(id !in lock.palms)
        assertEquals(listOf<Int>(), palms())
    }

    @Test
    fun palmDeletedThroughTheGatewayIsTakenOffOnceItsCheckAnswers() {
        palm()
        // isGate 1 here overrides the 0 in palmExtras.
        val screen = launch(HandActivity::class.java, palmExtras().putExtra("isGate", 1))
        val list = screen.get()
        Screens.until { list.rows() == 1 }
        list.swipe(0, 0)
        list.chooseWay(1)
        Screens.until { Screens.idle(500); list.rows() == 0 }
        assertEquals(1, palms().size) // the gateway carries the delete out; the server keeps it till then
        screen.pause().stop().destroy()
        Screens.until { !list.mTcpClient2!!.connectStatus } // the check's connection ends with the screen
    }

    @Test
    fun palmAddLeftBrieflyWhileTheLockIsSoughtStillEnds() {
        lock.inRange = false
        val screen = launch(AddHandActivity::class.java, Intent().putExtra("mac", mac).putExtra("id", 1))
        val add = screen.get()
        add.type(R.id.et_pwd, "left")
        add.tap(R.id.tv_next)
        Screens.until { add.addId != 0 }
        screen.pause().stop().restart().resume()
        Screens.until { Screens.idle(1000); add.addId == 0 }
    }

    @Test
    fun palmDeleteRetriedThroughTheGatewayKeepsItsOwnTimeOut() {
        palm()
        // The fault makes the first gateway check report a disconnection.
        tcp.faults["1"] = "3"
        val list = launch(HandActivity::class.java, palmExtras().putExtra("isGate", 1)).get()
        Screens.until { list.rows() == 1 }
        list.swipe(0, 0)
        list.chooseWay(1)
        val offline = list.getString(R.string.gateway_disconnection)
        Screens.until { ShadowToast.getTextOfLatestToast() == offline }
        // The retry below then finds no server at all.
        tcp.stop()
        Screens.idle(10000)
        list.swipe(0, 0)
        list.chooseWay(1)
        // isRemoteSuccess false shows the second check is waiting.
        Screens.until { !list.isRemoteSuccess }
        // The retry came at least 10 s after the first check began, so at 25 s the first check has
        // run past 35 s while the second is at 25 s.
        Screens.idle(25000) // past the first check's 31 s, not the second's
        assertEquals(offline, ShadowToast.getTextOfLatestToast())
        Screens.idle(7000)
        // 7 s more brings the second check to 32 s, and only now does operation_failed appear.
        assertEquals(list.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun facesAndPalmsEmptiedForAReloadStayScrollableTillItsReply() {
        // Three faces and three palms, so each list has rows to scroll.
        repeat(3) { face(); palm() }
        val screens = listOf(launch(FaceActivity::class.java, faceExtras()), launch(HandActivity::class.java, palmExtras()))
        Screens.until { screens.all { it.get().rows() == 3 } }
        for (screen in screens) {
            val list = screen.get().findViewById<RecyclerView>(R.id.recyclerView)
            // Measured and laid out 10 px tall, so the rows overflow and scrollBy really scrolls.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 10)
            // Forces the restart to reload the list; the scroll then lands while the list waits
            // for its reply, and the test passes if it does not throw.
            MyApp.isDataChangeNeedUpdateList = true
            screen.pause().stop().restart()
            list.scrollBy(0, 500)
        }
    }

    // ---- helpers

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(cls, Intent(intent).setClassName("com.rennovo.xyyd", cls.name)).setup()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * True only when the view is VISIBLE, not when it is INVISIBLE or GONE.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Counts 0 while the list has no adapter yet.
     */
    private fun Activity.rows() = findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0

    /** Every text [id] is given from now on. */
    private fun Activity.seen(id: Int): List<String> = mutableListOf<String>().also { seen ->
        findViewById<TextView>(id).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each change appends the whole new text, so repeated texts are kept in order.
                seen += s.toString()
            }
        })
    }

    /** Swipes row [row] of the list open and taps its menu item [item] (0: delete). */
    private fun Activity.swipe(row: Int, item: Int) {
        // Lets pending layout run first, so the row's view holder exists.
        Screens.idle()
        val layout = findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!.itemView as SwipeMenuLayout
        // Opens the menu with duration 0; computeScroll then completes the scroll at once so the
        // menu item can be clicked.
        layout.smoothOpenRightMenu(0)
        layout.computeScroll()
        layout.findViewById<ViewGroup>(R.id.swipe_right).getChildAt(item).performClick()
    }

    /** Picks way [index] (0 BLE, 1 gateway) in the sync-way dialog. */
    private fun chooseWay(index: Int) {
        // Lets the dialog show before it is read; it must be the latest dialog, and an
        // AlertDialog.
        Screens.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
    }

    /**
     * Extension form, so a test can call chooseWay on a screen like the other helpers.
     */
    private fun Activity.chooseWay(index: Int) = this@BiometricTest.chooseWay(index)

    /**
     * Attaches the recorder, runs job on the presenter, and waits for its answer. Exactly one
     * recorded call is expected, since single() throws otherwise, and that call's name and
     * arguments are returned.
     */
    private fun <V : RecordingView, P : IPresenter<V>> P.calls(view: V, job: P.() -> Unit): Pair<String, List<Any?>> {
        attachView(view)
        job()
        return view.await().calls.single()
    }

    /**
     * Like calls, but a showError answer fails the check, and only the arguments are returned.
     */
    private fun <V : RecordingView, P : IPresenter<V>> P.on(view: V, job: P.() -> Unit): List<Any?> =
        calls(view, job).also { check(it.first != "showError") { "$it" } }.second

    /** What the lock reports on enrolling record [id]: [status], under its admin key. */
    private fun report(id: Int, status: String) = Cipher.getInstance("AES/ECB/NoPadding").run {
        // The lock's adminKey, read as hex bytes, is the AES key.
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteTool.hexStringToBytes(lock.adminKey), "AES"))
        // The plaintext is 16 bytes: the id as 8 hex digits, the status byte, and 11 zero bytes.
        // It fills one AES block exactly, which NoPadding requires. For id 5 and "0a", it is
        // 00000005 0a followed by 22 zero digits.
        ByteTool.bytesToHex(doFinal(ByteTool.hexStringToBytes("%08x".format(id) + status + "00".repeat(11))))
    }

    /** A fingerprint of the seed user, confirmed on the server and held by the lock. */
    private fun finger(): Int {
        // addFingerprint makes the server record (id at index 1); the add callback with 0 confirms
        // it, and the lock gets the same id.
        val id = AddFingerprintPresenter().on(BioPresenterTest.AddFinger()) { addFingerprint(uid, mac, 0, 0, 1, "thumb") }[1] as Int
        AddFingerprintPresenter().on(BioPresenterTest.AddFinger()) { addFingerCallBack(uid, id.toString(), "add", 0) }
        lock.fingerprints[id] = Lock.Bio(uid, 0, 0)
        return id
    }

    /** A face enrolled on the lock's camera, as the lock reported it done. */
    private fun face(): Int {
        // addFaceByBlue makes the record; decryptFaceStr with the lock's "00" report completes it
        // before the lock gets the id.
        val id = FacePresenter().on(BioPresenterTest.Faces()) { addFaceByBlue(uid, mac, 1, 0, 0, "me") }[1] as Int
        FacePresenter().on(BioPresenterTest.Faces()) { decryptFaceStr(uid, mac, report(id, "00")) }
        lock.faces[id] = Lock.Bio(uid, 0, 0)
        return id
    }

    /** A photo the seed user uploaded: its face id. */
    private fun upload() = (FacePresenter().on(BioPresenterTest.Faces()) { uploadFace(uid, "http://127.0.0.1/faces/g.jpg", "guest") }[0] as String).toInt()

    /**
     * Only addHand is called, with the id at index 1, and the same id goes into the lock's palms.
     */
    private fun palm(): Int {
        val id = HandPresenter().on(BioPresenterTest.Hands()) { addHand(uid, mac, 1, 0, 0, "left") }[1] as Int
        lock.palms[id] = Lock.Bio(uid, 0, 0)
        return id
    }

    /**
     * The server's fingerprint list, read as fingerprint ids.
     */
    private fun fingerIds() = (ManagerFingerprintPresenter().on(BioPresenterTest.Fingers()) { getFingerprintList(uid, 1, 1, 50) }[0]
        as com.rennovo.xyyd.base.BaseList<*>).data.map { (it as FingerPrintInfo).fingerprint_id }

    /**
     * The server's face list for lock 1, as FaceBean items.
     */
    private fun lockFaces() = (FacePresenter().on(BioPresenterTest.Faces()) { lockFaceList(uid, 1, 1, 50) }[0] as com.rennovo.xyyd.base.BaseList<*>)
        .data.map { it as FaceBean }

    /**
     * The server's palm list: its items are FaceBean, read by palm_id.
     */
    private fun palms() = (HandPresenter().on(BioPresenterTest.Hands()) { handList(uid, 1, 1, 50) }[0] as com.rennovo.xyyd.base.BaseList<*>)
        .data.map { (it as FaceBean).palm_id }

}
