/*
 * Robolectric tests that drive the lock settings screens against a simulated lock (LockSim) and
 * the test server, and check both the lock's settings map and the server's row for lock 1.
 * settings() opens LockSettingActivity with the extras of the seed lock's admin. next() turns the
 * intent last started into a running screen. system() goes one step further into
 * LockSetting2Activity and waits for its first read of the lock. Most waits go through
 * Screens.until, which polls a condition until it holds, and @Before resets the simulated locks
 * and the BLE singleton so no test inherits another's state.
 */
package com.rennovo.xyyd.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleScanState
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.LockSetting2Activity
import com.rennovo.xyyd.activity.LockSettingActivity
import com.rennovo.xyyd.activity.LockTimeActivity
import com.rennovo.xyyd.activity.LoraActivity
import com.rennovo.xyyd.activity.MainActivity
import com.rennovo.xyyd.utils.Util
import com.google.gson.JsonObject
import locksim.LockSim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

/** A lock's settings (LockSettingActivity, LockSetting2Activity, LockTimeActivity, LoraActivity), reset and abandon. */
class LockSettingsTest : ServerTest() {

    /**
     * The simulated lock's address, passed as mac_id or mac in the intents and used to look the
     * lock up in LockSim.
     */
    private val mac = "C0:FF:EE:00:00:01"
    /**
     * A getter, so each use looks the lock up again and sees the fresh one LockSim.reset() leaves,
     * not one held from an earlier test.
     */
    private val lock get() = LockSim.lock(mac)
    /**
     * Read from the server on every use; the !! makes any use fail once lock 1 is deleted, which
     * is why the reset test calls server.lockById directly.
     */
    private val row: JsonObject get() = server.lockById(1)!!

    @Before
    fun devices() {
        // Settings, keys, clock and PINs go back to their first state, so what one test writes to
        // the lock is not seen by the next.
        LockSim.reset()
        // Drops the BLE state the BleManager singleton holds from an earlier test's screens.
        BleManager.getInstance().destroy()
    }

    /** The lock settings as BluetoothActivity.setClick opens them for the seed lock's admin. */
    private fun settings() = Screens.open(LockSettingActivity::class.java, Intent()
        .putExtra("mac_id", mac).putExtra("pwd", "").putExtra("is_admin", 1).putExtra("pass", 0)
        .putExtra("bluetooth", "XYYD-000001").putExtra("note", "101").putExtra("notice", "").putExtra("img", "")
        .putExtra("room_category_name", "").putExtra("mobile", "13800000000").putExtra("manage_id", 1)
        .putExtra("cover", "").putExtra("desc", "").putExtra("version", "1").putExtra("lock_id", 1)
        .putExtra("islora", "0").putExtra("lora", "0").putExtra("isAccessControl", 0).putExtra("isLadder", 0)
        .putExtra("model", "X1").putExtra("gate", 0))

    /** Opens the screen [from] started, keeping its controller so the user can leave it. */
    private fun <T : Activity> next(cls: Class<T>): ActivityController<T> {
        // nextStartedActivity takes the intent off the queue, so next() must follow the click that
        // started the screen and can read each started screen only once.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Fails here, with both class names, if the click opened a different screen.
        assertEquals(cls.name, intent.component!!.className)
        // setup() runs create, start and resume; the controller is returned so a test can later
        // pause or destroy the screen.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The system settings, opened from the settings, once they have read the lock. */
    private fun system(from: Activity = settings()): ActivityController<LockSetting2Activity> {
        from.findViewById<View>(R.id.fl_set).performClick()
        return next(LockSetting2Activity::class.java).also {
            // sync_data is filled when the screen has read the lock and reported it to the server;
            // waiting for that and for no dialog keeps the test from tapping while the first read
            // is still running.
            Screens.until { row["sync_data"].asString.isNotEmpty() && Screens.dialog() == null }
        }
    }

    @Test
    fun systemSettingsReachLockAndServer() {
        val screen = system().get()
        assertEquals(screen.getString(R.string.corotation), screen.findViewById<TextView>(R.id.tv_direct).text)

        // Emptying sync_data lets the wait below pass only once the screen has read the lock again
        // after the change, not on the value the first read left.
        row.addProperty("sync_data", "")
        screen.findViewById<View>(R.id.fl_direct).performClick()
        Screens.until { // the label follows the lock, which the screen then reads again
            screen.findViewById<TextView>(R.id.tv_direct).text == screen.getString(R.string.reverse) &&
                row["sync_data"].asString.isNotEmpty()
        }
        // Key "16" of the simulated lock and direction_opendoor on the server both change from the
        // corotation state to 1.
        assertEquals(1, lock.settings["16"])
        assertEquals(1, row["direction_opendoor"].asInt)

        val volume = screen.findViewById<SeekBar>(R.id.sb_volume)
        volume.progress = 80
        // Setting progress in code does not call onStopTrackingTouch, so the listener is called
        // directly, as the end of a drag would call it.
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        // setType 5 in the last callback marks the report of this volume change, which tells it
        // apart from the earlier direction report.
        Screens.until { row["last_callback"].asJsonObject["setType"].asInt == 5 && Screens.dialog() == null }
        assertEquals(80, lock.settings["15"])
        assertEquals(80, row["volume"].asInt)
    }

    @Test
    fun settingTheLockRefusesIsUndone() {
        val screen = system().get()
        // With no admin key the lock refuses the change, so the screen gets a failure back from
        // the lock.
        lock.adminKey = null // the lock no longer takes this admin's settings
        screen.findViewById<View>(R.id.tv_pass).performClick()
        // A first-opened row has no last_callback, so its presence means the screen has reported
        // the refused attempt.
        Screens.until { row.has("last_callback") && Screens.dialog() == null }
        // The refusal reaches the server as result 0, while passageway and key "11" stay at 0 and
        // the normal-mode label keeps its white text.
        assertEquals(0, row["last_callback"].asJsonObject["result"].asInt)
        assertEquals(0, row["passageway"].asInt)
        assertEquals(0, lock.settings["11"])
        val white = ContextCompat.getColor(screen, R.color.white)
        assertEquals(white, screen.findViewById<TextView>(R.id.tv_normal).currentTextColor)
    }

    @Test
    fun cardEncryptionReachesLockAndServer() {
        val screen = settings()
        val sw4 = screen.findViewById<CompoundButton>(R.id.sw4)
        sw4.performClick()
        // Also waits for the switch to read checked, since the server report alone does not prove
        // the screen's state.
        Screens.until { row.has("last_callback") && Screens.dialog() == null && sw4.isChecked }
        assertEquals(1, lock.settings["14"])
        assertEquals(1, row["card_encryption"].asInt)
    }

    @Test
    fun lockClockIsReadAndSet() {
        val screen = Screens.open(LockTimeActivity::class.java, Intent()
            .putExtra("mac", mac).putExtra("ladder", 0).putExtra("lora", "0").putExtra("gate", 0).putExtra("id", 1))
            
        val time = screen.findViewById<TextView>(R.id.tv_time)
        // The text must match the lock's clock, in Util.Integer2String(..., 8) form, within two
        // seconds either way, so a tick between the read and this check does not fail it.
        fun showsLockClock() = (-2L..2L).map { Util.Integer2String((lock.clock() + it).toInt(), 8) }.contains(time.text.toString())
        try {
            screen.findViewById<View>(R.id.tv_get).performClick()
            Screens.until { showsLockClock() }
            // A skew below -60 seconds shows the text came from the lock and not from the phone.
            assertTrue(lock.clockSkew < -60) // the lock's own clock, behind the phone's

            screen.findViewById<View>(R.id.tv_set).performClick()
            // After tv_set the skew is at most two seconds, so the phone's time was written to the
            // lock.
            Screens.until { abs(lock.clockSkew) <= 2 && showsLockClock() }
        } finally {
            // Set in finally so it runs even when an assertion above fails.
            screen.setCancelFlag(true)
        }
    }

    @Test
    fun lockClockIsReadOverAPause() {
        // Built here rather than through Screens.open, so the controller is at hand to pause and
        // resume the screen.
        val controller = Robolectric.buildActivity(LockTimeActivity::class.java, Intent().setClassName("com.rennovo.xyyd", LockTimeActivity::class.java.name)
            .putExtra("mac", mac).putExtra("ladder", 0).putExtra("lora", "0").putExtra("gate", 0).putExtra("id", 1)).setup()
        val screen = controller.get()
        val time = screen.findViewById<TextView>(R.id.tv_time)
        fun showsLockClock() = (-2L..2L).map { Util.Integer2String((lock.clock() + it).toInt(), 8) }.contains(time.text.toString())
        try {
            screen.findViewById<View>(R.id.tv_get).performClick()
            // The main looper a task at a time until the lock is sought, so the pause falls during the connect.
            val looper = shadowOf(Looper.getMainLooper())
            // Ten seconds of wall time; check throws "timed out" if the scan never starts.
            val end = System.currentTimeMillis() + 10000
            while (BleManager.getInstance().scanSate != BleScanState.STATE_SCANNING) {
                check(System.currentTimeMillis() < end) { "timed out" }
                // Runs queued tasks one at a time and sleeps 10 ms when the looper is empty,
                // giving background threads time to post; this stops the test as soon as the scan
                // starts, before the connect.
                if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            }
            controller.pause().resume() // a system dialog in front, then gone
            // The clock must still arrive and no dialog may be left after the pause and resume.
            Screens.until { showsLockClock() && Screens.dialog() == null }
        } finally {
            screen.setCancelFlag(true)
        }
    }

    @Test
    fun loraLockClockIsReadThroughTheServer() {
        // A LoRa number on the row, which the server needs in order to read this lock's time.
        row.addProperty("lora_id", "LR-7001")
        val screen = Screens.open(LockTimeActivity::class.java, Intent()
            .putExtra("mac", mac).putExtra("ladder", 0).putExtra("lora", "1").putExtra("gate", 0).putExtra("id", 1))
            
        val time = screen.findViewById<TextView>(R.id.tv_time)
        try {
            screen.findViewById<View>(R.id.tv_get).performClick()
            Screens.until {
                // The expected text is the phone's time, from three seconds before to one second
                // after now, since the server answers for the lock.
                val now = System.currentTimeMillis() / 1000
                (now - 3..now + 1).map { Util.Integer2String(it.toInt(), 8) }.contains(time.text.toString())
            }
            // The server's last gateway task must be a LoRa readTime.
            val task = server.table("gateway_tasks").last().asJsonObject
            assertEquals(listOf("lora", "readTime"), listOf(task["way"].asString, task["action"].asString))

            // Tapped twice more before an answer: one ticker keeps the time, not one per answer.
            fun tickers() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.startsWith("Timer-") }.map { it.name }
            val before = tickers()
            screen.findViewById<View>(R.id.tv_get).performClick()
            screen.findViewById<View>(R.id.tv_get).performClick()
            val end = System.currentTimeMillis() + 2000
            // Runs the main looper every 20 ms for two seconds so the answers to both taps get
            // handled.
            while (System.currentTimeMillis() < end) { Screens.idle(); Thread.sleep(20) }
            // Subtracting the names alive before the taps leaves only threads started since;
            // exactly one new one is expected.
            assertEquals(1, (tickers() - before).size)
        } finally {
            screen.setCancelFlag(true)
        }
    }

    @Test
    fun resetClearsLockAndServer() {
        val screen = settings()
        screen.findViewById<View>(R.id.fl_resetLock).performClick()
        // The confirm button is in the dialog the reset tap opens; the !! fails the test if no
        // dialog shows.
        Screens.dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        Screens.until { Screens.started() != null }
        assertEquals(MainActivity::class.java.name, Screens.started()!!.component!!.className)
        // Uses server.lockById, since row would throw once the row is deleted.
        assertNull(server.lockById(1))
        assertNull(lock.adminKey)
        // The lock is wiped as well as the server: no admin key, users, cards or log entries.
        assertTrue(lock.users.isEmpty() && lock.cards.isEmpty() && lock.log.isEmpty())
    }

    @Test
    fun resetForbiddenInSystemSettingsIsRefusedByLock() {
        val screen = settings()
        // The same settings screen is passed in, so fl_set is tapped on the screen the test
        // returns to later.
        val system = system(screen)
        system.get().findViewById<CompoundButton>(R.id.sw7).performClick() // reset allowed: off
        Screens.until { row.has("last_callback") && Screens.dialog() == null }
        // Key "17" and is_reset both become 1 once the switch is turned off.
        assertEquals(1, lock.settings["17"])
        assertEquals(1, row["is_reset"].asInt)
        // Takes the system screen through pause, stop and destroy, as leaving it would, before
        // tapping on the settings screen.
        system.pause().stop().destroy()
        screen.findViewById<View>(R.id.fl_resetLock).performClick()
        Screens.dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        // The lock refuses, so the failure toast shows, and the server row and the admin key both
        // remain.
        Screens.until { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.factory_reset_failed) }
        assertNotNull(server.lockById(1))
        assertNotNull(lock.adminKey)
    }

    @Test
    fun abandonDropsTheAdminRights() {
        val screen = settings()
        screen.findViewById<View>(R.id.fl_abandon_lock).performClick()
        Screens.dialog()!!.findViewById<View>(R.id.tv_confirm).performClick()
        Screens.until { Screens.started() != null }
        assertEquals(MainActivity::class.java.name, Screens.started()!!.component!!.className)
        // The lock's row still exists, so row does not throw, but manageOf gives null for user 1
        // on it.
        assertNull(server.manageOf(1, row))
    }

    @Test
    fun loraNumberIsSavedAndShown() {
        val screen = settings()
        screen.findViewById<View>(R.id.fl_lora).performClick()
        val lora = next(LoraActivity::class.java).get()
        val field = lora.findViewById<EditText>(R.id.et_lora)
        assertEquals("0", field.text.toString())
        // An empty number must give a toast and save nothing.
        field.setText("")
        lora.findViewById<View>(R.id.tv_save).performClick()
        Screens.until { ShadowToast.getTextOfLatestToast() == "LoRa编号不能为空" }

        field.setText("LR-7001")
        lora.findViewById<View>(R.id.tv_save).performClick()
        // A successful save finishes the LoRa screen, which has set its result.
        Screens.until { lora.isFinishing }
        assertEquals("LR-7001", row["lora_id"].asString)
        // Robolectric does not hand the result back by itself; receiveResult matches the request
        // by LoraActivity's component and passes on the result code and intent, after which the
        // settings screen shows the new number.
        shadowOf(screen).receiveResult(Intent(screen, LoraActivity::class.java), shadowOf(lora).resultCode, shadowOf(lora).resultIntent)
        assertEquals("LR-7001", screen.findViewById<TextView>(R.id.tv_lora).text.toString())
    }
}
