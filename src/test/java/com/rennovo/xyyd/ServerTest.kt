package com.rennovo.xyyd

import android.os.Looper
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.UserPreference
import lockserver.LockServer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The server stand-in, started once in this process, back at its seed with the seed account signed in before each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {

    companion object {
        val server = LockServer(File("stubs/lockserver/seed.json"))
        val base: String by lazy { "http://127.0.0.1:${server.start(0)}/" }
    }

    val uid get() = UserPreference.getInt(UserPreference.USERID, 0)

    @Before
    fun signIn() {
        // Statics outlive a test: screens of earlier tests are still subscribed to the default bus, and
        // MyApp's flags keep their values. A new bus with this test's MyApp on it, and the flags as a
        // new process has them.
        val app = MyApp.instance!!.takeIf { EventBus.getDefault().isRegistered(it) }
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        app?.let { EventBus.getDefault().register(it) }
        MyApp.globalLock = null
        MyApp.isDeviceRemove = false
        MyApp.isDataChangeNeedUpdateList = false
        Config.BASE_URL = base
        server.reset()
        val http = URL(base + "login").openConnection() as HttpURLConnection
        http.doOutput = true
        http.outputStream.use { it.write("mobile=13800000000&password=123456".toByteArray()) }
        val user = JSONObject(http.inputStream.reader().readText()).getJSONObject("data")
        UserPreference.putInt(UserPreference.USERID, user.getString("uid").toInt())
        UserPreference.putString(UserPreference.TOKEN, user.getString("token"))
        UserPreference.putString(UserPreference.DES_KEY, user.getString("des_key"))
    }

    /** Runs the main looper until the view has had a call, as the app's main thread would. */
    fun <V : RecordingView> V.await(): V {
        val end = System.currentTimeMillis() + 10000
        while (calls.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return this
    }
}

/** A view that keeps each callback it gets, by name, with its arguments. */
open class RecordingView : IBaseView {
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    fun call(name: String, vararg args: Any?) {
        calls += name to args.toList()
    }

    fun only(name: String): List<Any?> = calls.single().also { check(it.first == name) { "$calls" } }.second

    override fun showError(msg: String) = call("showError", msg)

    override fun showSuccess(msg: String) = call("showSuccess", msg)

    override fun lastLogin() = call("lastLogin")
}
