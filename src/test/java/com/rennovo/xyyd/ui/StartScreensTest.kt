/*
 * Runs the start screens under Robolectric against the test server: WelcomeActivity's privacy
 * dialog, the version check with its APK download, the timed splash and password sign-in.
 * release() adds a row to the server's versions table. When bytes are given, it also adds a files
 * row at the same URL for the download to fetch. Tests that must get past the privacy dialog first
 * store PRI as 1, and the sign-in test clears USERID so that the login screen has to write it.
 * opened() takes the next started intent and ends the test with an error when none was started.
 */
package com.rennovo.xyyd.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.google.gson.JsonParser
import com.rennovo.xyyd.R
import com.rennovo.xyyd.Screens
import com.rennovo.xyyd.ServerTest
import com.rennovo.xyyd.activity.MainActivity
import com.rennovo.xyyd.activity.PswdLoginActivity
import com.rennovo.xyyd.activity.WebActivity
import com.rennovo.xyyd.activity.WelcomeActivity
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import kotlinx.android.synthetic.main.activity_pswd_login.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The start screens: the privacy dialog's links, the update check, the no-ad splash, and signing in. */
class StartScreensTest : ServerTest() {

    /**
     * Each call takes the next intent off the queue, so two calls in one test read two screens in
     * the order they were started.
     */
    private fun opened(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no screen was started")

    /** A release of the app on the stand-in: its row in the versions table and, when given, its file. */
    private fun release(version: Int, apk: ByteArray? = null): String {
        // The file name carries the version, so each release gets its own URL under the server
        // base.
        val url = "${base}xyyd-$version.apk"
        server.table("versions").add(JsonParser.parseString("""{"version": $version, "down_url": "$url", "is_force": 0}"""))
        // The files row holds the bytes Base64-encoded, and its url equals the versions row's
        // down_url, which is how the download finds them.
        if (apk != null) server.table("files").add(JsonParser.parseString(
            """{"file_id": 90, "uid": 0, "type": "apk", "name": "xyyd-$version.apk", "url": "$url",
                "file": "${java.util.Base64.getEncoder().encodeToString(apk)}", "create_time": ""}"""))
        return url
    }

    @Test
    fun privacyLinksOpenTheirPages() {
        Screens.open(WelcomeActivity::class.java)
        Screens.idle()
        // Each link must start WebActivity with its page's address as the url extra, and the
        // started WebView must load that same address.
        for ((link, page) in listOf(R.id.tv_pp to Constants.PRIVACY_ADDRESS_EN, R.id.tv_ua to Constants.USER_AGREEMENT_EN)) {
            Screens.dialog()!!.findViewById<View>(link).performClick()
            assertEquals(page, Screens.started()!!.getStringExtra("url"))
            val web = Screens.next() as WebActivity
            assertEquals(page, shadowOf(web.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        }
        // Opening the links does not accept the dialog, so PRI stays 0.
        assertEquals(0, UserPreference.getInt(UserPreference.PRI, 0))
    }

    @Test
    fun privacyDialogIsShownOnceThoughTheSplashResumesAfterItsPage() {
        // The activity is built by hand rather than through Screens.open, so the test can drive
        // its lifecycle.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        Screens.idle()
        Screens.dialog()!!.findViewById<View>(R.id.tv_pp).performClick()
        welcome.pause().stop().restart().resume() // back from the privacy page
        Screens.idle()
        // A resume could show the dialog a second time; exactly one showing dialog proves that it
        // was not stacked.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun newerVersionShowsTheNoticeAndDownloadsTheRelease() {
        // 5000 bytes in a repeating pattern, compared byte for byte with the saved file.
        val apk = ByteArray(5000) { (it * 7).toByte() }
        release(102, apk)
        // PRI at 1 skips the privacy dialog, so the update notice is the first dialog.
        UserPreference.putInt(UserPreference.PRI, 1)
        Screens.open(WelcomeActivity::class.java)
        Screens.until { Screens.dialog() is AlertDialog }
        val notice = Screens.dialog() as AlertDialog
        assertTrue(Screens.texts(notice.window!!.decorView).containsAll(listOf("发现新版本", "现在更新", "待会更新")))
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the positive button, the download ends in an ACTION_VIEW intent with the
        // package-archive type, which hands the APK to the installer.
        Screens.until { Screens.started()?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", Screens.started()!!.type)
        val saved = File(RuntimeEnvironment.getApplication().externalCacheDir, "coslock.apk")
        assertArrayEquals(apk, saved.readBytes())
    }

    @Test
    fun laterOrSameVersionGoesOnThroughTheSplashAfterItsMinimumTime() {
        // Version 101 brings no notice, so the test waits on upBean to know that the check has
        // finished.
        release(101)
        UserPreference.putInt(UserPreference.PRI, 1)
        val welcome = Screens.open(WelcomeActivity::class.java)
        Screens.until { welcome.upBean != null }
        // The ad stand-in fills none: the splash stays for its 2 s minimum, then the signed-in user goes on.
        Screens.idle(1500)
        // At 1.5 s nothing has started; another 0.6 s passes the 2 s minimum, and MainActivity
        // follows.
        assertNull(Screens.started())
        Screens.idle(600)
        assertEquals(MainActivity::class.java.name, opened().component!!.className)

        // A newer version whose notice is put off goes the same way.
        release(103)
        // A new WelcomeActivity now sees the 103 row and shows the notice.
        val again = Screens.open(WelcomeActivity::class.java)
        Screens.until { Screens.dialog() is AlertDialog }
        (Screens.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // 2.1 s covers the splash minimum after the notice is put off.
        Screens.idle(2100)
        // upBean still holds version 103 even though the update was declined.
        assertEquals(103, again.upBean!!.version)
        assertEquals(MainActivity::class.java.name, opened().component!!.className)
    }

    @Test
    fun signInRefusesAWrongPasswordThenTakesTheRightOne() {
        // USERID 0 means signed out, so a successful login must write a new one.
        UserPreference.putInt(UserPreference.USERID, 0)
        val login = Screens.open(PswdLoginActivity::class.java)
        login.et_phone.setText("13800000000")
        // With only the phone filled in, the screen refuses with a toast and starts nothing.
        login.tv_login.performClick()
        assertEquals(login.getString(R.string.pswd_login_empty), ShadowToast.getTextOfLatestToast())

        login.et_pwd.setText("654321")
        login.tv_login.performClick()
        // The server refuses 654321 with its error message; nothing starts and USERID stays 0.
        Screens.until { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertNull(Screens.started())
        assertEquals(0, UserPreference.getInt(UserPreference.USERID, 0))

        // The right password signs in user 1, stores the nickname, starts MainActivity and
        // finishes the login screen.
        login.et_pwd.setText("123456")
        login.tv_login.performClick()
        Screens.until { Screens.started() != null }
        assertEquals(MainActivity::class.java.name, opened().component!!.className)
        assertEquals(1, UserPreference.getInt(UserPreference.USERID, 0))
        assertEquals("测试用户", UserPreference.getString(UserPreference.NICKNAME, ""))
        assertTrue(login.isFinishing)
    }
}
