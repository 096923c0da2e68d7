/*
 * Holds key names and typed get and put helpers over the application's "user" SharedPreferences
 * file. Writes use apply(), so they show in memory at once and reach disk later.
 * deleteSharePreferences clears every key in that file, not only the keys named here.
 */
package com.rennovo.xyyd.constants

import android.app.AppGlobals
import android.content.Context
import android.content.SharedPreferences

object UserPreference {
    const val USERID = "userid"
    const val TOKEN = "token"
    const val DES_KEY = "des_key"
    const val MOBILE = "mobile"
    const val NICKNAME = "nickname"
    const val AVATAR = "avatar"
    const val REALNAME = "realname"
    const val OPENID = "openid"
    const val KEY = "key"
    const val ISAUTH = "isauth"
    const val CASH = "cash"
    const val WX = "wx"
    const val BIND = "bind"
    const val MEMBER = "member"
    const val PRI = "pri"
    const val LOC = "loc"
    const val LOC2 = "loc2"
    const val SC = "sc"
    const val CAMERA = "camera"
    const val VT = "vt"
    const val SECTION = "section"
    const val file = "file"

    /**
     * This is a getter, so each use fetches the preferences again rather than keeping a reference.
     */
    private val sp: SharedPreferences
        get() = AppGlobals.getInitialApplication().getSharedPreferences("user", Context.MODE_PRIVATE)

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun getString(key: String, defValue: String): String? = sp.getString(key, defValue)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun deleteSharePreferences() = sp.edit().clear().apply()
}
