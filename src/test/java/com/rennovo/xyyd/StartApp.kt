package com.rennovo.xyyd

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.rennovo.xyyd.activity.WelcomeActivity
import com.rennovo.xyyd.constants.Config
import lockserver.LockServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (not a test; surefire runs it only when named, see the README):
 * `mvn -B test -Dtest=StartApp` runs the launcher under Robolectric, with MyApp as the application,
 * as a new user would: the privacy dialog (accepted), the login screen (signed in with the server
 * stand-in's seed account, or -Dxyyd.mobile and -Dxyyd.password), then the main screen. The server
 * stand-in starts here from stubs/lockserver/seed.json unless -Dxyyd.server names a running one.
 * Each screen's visible texts go to target/start/<n>-<screen>.txt, and a drawing of it to .png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private val out = File("target/start").apply { mkdirs() }
    private var count = 0

    private fun write(activity: Activity) {
        val name = "${++count}-${activity.javaClass.simpleName}"
        val shown = Screens.shown(activity)
        File(out, "$name.txt").writeText(shown)
        Screens.png(activity.window.decorView, File(out, "$name.png"))
        Screens.dialog()?.let { Screens.png(it.window!!.decorView, File(out, "$name-dialog.png")) }
        println(shown)
    }

    @Test
    fun start() {
        if (System.getProperty("xyyd.server") == null) {
            Config.BASE_URL = "http://127.0.0.1:${LockServer(File("stubs/lockserver/seed.json")).start(0)}/"
        }
        val welcome = Screens.open(WelcomeActivity::class.java)
        Screens.idle()
        write(welcome)
        Screens.dialog()!!.findViewById<View>(R.id.fl_sure).performClick()
        val login = Screens.next()
        write(login)
        login.findViewById<EditText>(R.id.et_phone).setText(System.getProperty("xyyd.mobile", "13800000000"))
        login.findViewById<EditText>(R.id.et_pwd).setText(System.getProperty("xyyd.password", "123456"))
        login.findViewById<View>(R.id.tv_login).performClick()
        Screens.until { Screens.started() != null }
        val main = Screens.next()
        // the device tab has shown the server's answer: its rows, or its empty view for an account with none
        Screens.until {
            Screens.dialog() == null && ((main.findViewById<RecyclerView>(R.id.deviceRecyclerView)?.childCount ?: 0) > 0 ||
                main.findViewById<View>(R.id.iv_list_empty)?.visibility == View.VISIBLE)
        }
        Screens.idle(1000)
        write(main)
    }
}
