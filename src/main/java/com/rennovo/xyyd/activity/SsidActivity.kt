/*
 * Lists the Wi-Fi network names from the phone's latest scan and returns the tapped one to the
 * caller.
 */
package com.rennovo.xyyd.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ArrayAdapter
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import kotlinx.android.synthetic.main.activity_ssid.*

/**
 * The Wi-Fi networks the phone sees. Tapping one hands its name back under "name".
 */
class SsidActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_ssid

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.ssid_title)
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // scanResults returns the last scan without starting a new one. Hidden networks with empty
        // SSIDs are dropped, and a name seen from several access points appears once.
        val names = wifi.scanResults.map { it.SSID }.filter { it.isNotEmpty() }.distinct()
        iv_list_empty.visibility = if (names.isEmpty()) View.VISIBLE else View.GONE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("name", names[position]))
            finish()
        }
    }

    override fun showSuccess(msg: String) {
    }
}
