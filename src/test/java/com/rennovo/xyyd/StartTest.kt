package com.rennovo.xyyd

import android.view.View
import com.rennovo.xyyd.activity.MainActivity
import com.rennovo.xyyd.activity.PswdLoginActivity
import com.rennovo.xyyd.activity.WelcomeActivity
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.UserPreference
import kotlinx.android.synthetic.main.activity_pswd_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: a new user from the launcher, through the privacy dialog. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun server() {
        Config.BASE_URL = ServerTest.base
        ServerTest.server.reset()
        Screens.open(WelcomeActivity::class.java)
        Screens.idle()
    }

    @Test
    fun acceptedThenSignedInShowsTheAccountsLocks() {
        Screens.dialog()!!.findViewById<View>(R.id.fl_sure).performClick()
        assertEquals(1, UserPreference.getInt(UserPreference.PRI, 0))
        val login = Screens.next() as PswdLoginActivity
        login.et_phone.setText("13800000000")
        login.et_pwd.setText("123456")
        login.tv_login.performClick()
        Screens.until { Screens.started() != null }
        assertEquals(1, UserPreference.getInt(UserPreference.USERID, 0))
        val main = Screens.next() as MainActivity
        Screens.until { "101" in Screens.texts(main.window.decorView) }
    }

    @Test
    fun refusedLeadsToTheLoginScreenWithTheFlagUnset() {
        Screens.dialog()!!.findViewById<View>(R.id.fl_refuse).performClick()
        assertTrue(Screens.next() is PswdLoginActivity)
        assertEquals(0, UserPreference.getInt(UserPreference.PRI, 0))
    }
}
