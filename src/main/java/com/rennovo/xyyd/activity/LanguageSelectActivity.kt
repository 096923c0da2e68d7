/*
 * Radio buttons are preselected from the current locale, and a tap on either one sets the locale
 * for the whole app through AppCompatDelegate.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_language_select.*

/** Chinese or English for the app; the rest of the app asks Util.isChinese. */
class LanguageSelectActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_language_select

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        if (Util.isChinese(this)) rb_chinese.isChecked = true else rb_english.isChecked = true
        rb_chinese.setOnClickListener { choose("zh") }
        rb_english.setOnClickListener { choose("en") }
    }

    private fun choose(language: String) {
        // The screen closes before the locale is applied, so AppCompat's recreation of open
        // activities for the new locale does not bring this screen back.
        finish()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language))
    }

    override fun showSuccess(msg: String) {}
}
