/*
 * Checks a typed network name and password, then runs a BLE exchange with the lock whose MAC came
 * in the intent and reads the lock's reply. The send tap registers the screen on EventBus and
 * writes at once when globalConnect reports a live link. Otherwise acceptEvent carries the flow:
 * BLE_SPPORT starts a scan, BLE_CONNECT_SUC writes, the last BLE_REQUEST_DATA_SUC turns
 * notifications on, and BLE_NOTIFY_DATA brings the answer. The name and pwd fields are shared
 * state, filled on the tap and read again by the deferred write. Two picker screens fill the
 * inputs through onActivityResult.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_wifi.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Wi-Fi set-up of a lock (extras "mac", "bluetooth"): the network name and password go to the lock
 * over BLE as the text "WIFI=name,pwd" (as WifiActivity3 does for a card sender); the lock answers
 * "WiFi Set OK!" when it took them.
 */
class WifiActivity : BaseActivity() {

    /**
     * The intent's MAC with every "FALSE" replaced by "00"; globalConnect and the scan both use
     * this value.
     */
    var mac = ""
    var bluetooth = ""
    /**
     * Set on each valid send tap; the BLE_CONNECT_SUC branch rebuilds the command from this field
     * and pwd, so they must hold the tapped values before any connect event arrives.
     */
    var name = ""
    var pwd = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi
    }

    override fun initIntentData(intent: Intent) {
        // A missing extra becomes "" before the replace, so mac is never null.
        mac = (intent.getStringExtra("mac") ?: "").replace("FALSE", "00")
        bluetooth = intent.getStringExtra("bluetooth") ?: ""
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.wifi)
        tv_hint4.visibility = View.VISIBLE
        tv_hint1.text = bluetooth
        iv_back.setOnClickListener { finish() }
        iv_wifi.setOnClickListener {
            // SsidActivity answers under REQUEST_STRING2 with a name only; WifiHistoryActivity
            // answers under REQUEST_STRING with a name and a password, and onActivityResult tells
            // them apart by request code.
            startActivityForResult(Intent(this, SsidActivity::class.java), Constants.REQUEST_STRING2)
        }
        iv_wifi2.setOnClickListener {
            startActivityForResult(Intent(this, WifiHistoryActivity::class.java), Constants.REQUEST_STRING)
        }
        tv_start.setOnClickListener {
            closeKeyBord(ed_name, this)
            name = ed_name.text.toString()
            pwd = ed_pwd.text.toString()
            if (Util.isEmpty(name) || Util.isEmpty(pwd)) {
                Toast.makeText(this, getString(R.string.wifi_hint4), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The text is "WIFI=name,pwd", so a comma in either field would split it wrongly.
            if (!Util.isOnlyLetterNum(name) || !Util.isOnlyLetterNum(pwd) || name.contains(",") || pwd.contains(",")) {
                Toast.makeText(this, getString(R.string.wifi_lock_chars), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Registration happens only on a tap that passes the checks, so no events are received
            // before the first send. The check stops repeated taps from registering twice, which
            // EventBus rejects with an exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            showProgressDialog("")
            // Already connected: write now; otherwise the write waits for BLE_CONNECT_SUC.
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                writeCodeToCardSender("WIFI=$name,$pwd")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns no data, and both inputs keep what they held.
        if (data == null) return
        val n = data.getStringExtra("name")
        // An empty or missing name leaves the typed name untouched.
        if (!Util.isEmpty(n)) {
            ed_name.setText(n, TextView.BufferType.EDITABLE)
        }
        // A saved network brings its password; the SSID list brings only a name.
        if (requestCode == Constants.REQUEST_STRING) {
            ed_pwd.setText(data.getStringExtra("pwd") ?: "", TextView.BufferType.EDITABLE)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            // Bluetooth is available, so the scan looks for the lock by MAC; the outcome comes
            // back as BLE_CONNECT_SUC or one of the fail events.
            Constants.BLE_SPPORT -> MyApp.instance!!.startScanCardSender(mac, localClassName)
            Constants.BLE_UNSPPORTS -> {
                cancelProgressDialog()
                Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
            }
            Constants.BLE_SCAN_FAIL -> showFailAndRetry(false)
            Constants.BLE_CONNECT_SUC -> writeCodeToCardSender("WIFI=$name,$pwd")
            Constants.BLE_CONNECT_FAIL, Constants.BLE_NOTIFY_FAIL, Constants.BLE_REQUEST_DATA_FAIL -> showWifiFail()
            // A disconnect only closes the dialog and shows no message.
            Constants.BLE_CONNECT_DISCON -> cancelProgressDialog()
            Constants.BLE_REQUEST_DATA_SUC -> {
                // Notifications go on once the last packet is written.
                if (notify.currentPro == notify.totalPro) {
                    // With totalPro 3, the events carrying currentPro 1 and 2 are ignored, and
                    // only 3 of 3 enables notifications. The device used is MyApp.globalLock's,
                    // not one looked up by mac.
                    MyApp.instance!!.notifyCardSenderData(MyApp.globalLock!!.bledevice!!)
                }
            }
            Constants.BLE_NOTIFY_DATA -> {
                // The notified bytes are turned into hex and then into ASCII text. Only that exact
                // reply succeeds; any other text, including a partial one, is treated as a
                // failure.
                val text = ByteTool.hexStringToAsciiString(ByteTool.bytesToHex(notify.byteData!!))
                LogUtil.i("api_device", "wifi reply: $text")
                if (text == "WiFi Set OK!") {
                    cancelProgressDialog()
                    Toast.makeText(this, getString(R.string.wifi_lock_ok), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    showWifiFail()
                }
            }
        }
    }

    /**
     * Shared by the connect, notify and request failures and by an unexpected reply; it closes the
     * dialog but keeps the screen open, so the user can send again.
     */
    fun showWifiFail() {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.wifi_lock_fail), Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the conditional registration made on the send tap.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
