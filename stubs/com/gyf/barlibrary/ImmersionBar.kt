// Stand-in for the ImmersionBar library (com.gyf.barlibrary): collects status-bar settings and applies them to the activity's window on init().
package com.gyf.barlibrary

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

@Suppress("DEPRECATION")
class ImmersionBar private constructor(private val activity: Activity) {
    private var darkFont = false
    private var fits = false
    private var keyboard = false
    private var fullScreen = false

    // statusAlpha only tints the bar where a dark font is impossible (before API 23); it is not applied here.
    fun statusBarDarkFont(isDarkFont: Boolean, @Suppress("UNUSED_PARAMETER") statusAlpha: Float): ImmersionBar {
        darkFont = isDarkFont
        return this
    }

    fun fitsSystemWindows(fits: Boolean): ImmersionBar {
        this.fits = fits
        return this
    }

    fun keyboardEnable(enable: Boolean): ImmersionBar {
        keyboard = enable
        return this
    }

    fun fullScreen(isFullScreen: Boolean): ImmersionBar {
        fullScreen = isFullScreen
        return this
    }

    fun init() {
        val window = activity.window
        val decor = window.decorView
        var flags = decor.systemUiVisibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = if (darkFont) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        val under = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        if (fullScreen) {
            flags = flags or under
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            // Without fullScreen this stub keeps the content below the status bar and leaves the
            // bar's colour alone, unlike ImmersionBar, which by default makes the status bar
            // transparent and lays the content out under it.
            flags = flags and under.inv()
        }
        decor.systemUiVisibility = flags
        activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.fitsSystemWindows = fits
        if (keyboard) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = ImmersionBar(activity)
    }
}
