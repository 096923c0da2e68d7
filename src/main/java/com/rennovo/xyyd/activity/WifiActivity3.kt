/*
 * Sends a Wi-Fi name and password over BLE to the device whose address comes in the "mac" extra,
 * then registers that device with the server once it confirms. The start button checks the input
 * and asks MyApp.globalConnect for a link. On true it writes "WIFI=name,pwd" at once; otherwise a
 * later BLE_CONNECT_SUC event in acceptEvent does the write. acceptEvent turns the device's reply
 * bytes into ASCII text, and only the exact reply "WiFi Set OK!" leads to presenter.addCardSender,
 * whose showDeviceInfo or showError ends the flow. Events are handled only while registered:
 * onPause unregisters, and onRestart and onResume register again.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import kotlinx.android.synthetic.main.activity_wifi.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WifiActivity3 : BaseActivity(), AddLockView.View {

    val presenter by lazy { AddLockPresenter() }
    /**
     * mac stays as received; name and pwd are overwritten from the input fields on each start
     * click, so acceptEvent always sends and uploads the values from the last click.
     */
    var mac: String? = ""
    var name: String? = ""
    var pwd: String? = ""
    var uid = 0


    /**
     * getStringExtra gives null for a missing extra, so these fields are nullable; a missing "mac"
     * makes the later mac!! throw.
     */
    override fun initIntentData(intent: Intent) {
        mac = intent.getStringExtra("mac")
        name = intent.getStringExtra("n")
        pwd = intent.getStringExtra("pwd")
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        // Falls back to 0 when no user id is stored; this value is passed to addCardSender.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_title.text = this.getString(R.string.wifi)

        tv_hint1.text = ""
        tv_hint4.setVisibility(View.INVISIBLE)
        ed_name.setText(name, TextView.BufferType.EDITABLE)
        ed_pwd.setText(pwd, TextView.BufferType.EDITABLE)
        iv_back.setOnClickListener { finish() }
        iv_wifi2.setOnClickListener {
            val intent = Intent(this, WifiHistoryActivity::class.java)
            startActivityForResult(intent, Constants.REQUEST_STRING)
        }
        iv_wifi.setOnClickListener {
            val intent = Intent(this, SsidActivity::class.java)
            startActivityForResult(intent, Constants.REQUEST_STRING2)

        }
        // onResume and onRestart check isRegistered before registering, so this call is not
        // repeated there.
        EventBus.getDefault().register(this)
        tv_start.setOnClickListener {
            closeKeyBord(ed_name, this)
            closeKeyBord(ed_pwd, this)
            name = ed_name.text.toString()
            pwd = ed_pwd.text.toString()
            if (Util.isEmpty(name) || Util.isEmpty(pwd)) {
                Toast.makeText(this, "请输入WIFI账号和密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The comma check below runs even on names that pass this test, because the payload
            // uses a comma to separate the two values.
            if (!Util.isOnlyLetterNum(name!!) || !Util.isOnlyLetterNum(pwd!!)) {
                Toast.makeText(this, "WIFI账号密码仅支持数字字母以及少量特殊字符", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            // For example, name "home" with password "a,b" would give "WIFI=home,a,b", where the
            // boundary between name and password is ambiguous.
            if (name!!.contains(",") || pwd!!.contains(","))
            {
                Toast.makeText(this, "包含不支持的字符“,”", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Registration may have been dropped in onPause, so it is restored here before any
            // connection events can arrive.
            if (!EventBus.getDefault().isRegistered(this))
            {
                EventBus.getDefault().register(this)
            }
            val connect = MyApp.instance!!.globalConnect(mac!!, this.localClassName)
            if (connect) {
                writeCodeToCardSender("WIFI=$name,$pwd")
            }
        }
    }

    /**
     * Holds the hex of the latest notification only; it is cleared on BLE_NOTIFY_SUC and again at
     * each BLE_NOTIFY_DATA.
     */
    var result = ""
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.i("api", "re === $requestCode  re == $resultCode  data === ${data == null}")

        // A name picked from history clears the password first, so an old password is not kept
        // with a new name; a returned password is then filled in. The SSID picker
        // (REQUEST_STRING2) sets only the name and leaves the password as typed.
        if (requestCode == Constants.REQUEST_STRING) {
            if (data == null)
                return
            val n = data.getStringExtra("name")
            val p = data.getStringExtra("pwd")
            if (!Util.isEmpty(n)) {
                ed_name.setText(n, TextView.BufferType.EDITABLE)
                ed_pwd.setText("", TextView.BufferType.EDITABLE)
            }
            if (!Util.isEmpty(p))
                ed_pwd.setText(p, TextView.BufferType.EDITABLE)
        } else if (requestCode == Constants.REQUEST_STRING2) {
            if (data == null)
                return
            val n = data.getStringExtra("name")
            if (!Util.isEmpty(n))
                ed_name.setText(n, TextView.BufferType.EDITABLE)
        }
    }

    /**
     * While another screen is on top, such as the history or SSID picker, BLE events are not
     * delivered to this activity.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

    }


    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        LogUtil.i("api_device", "notify ==== ${GsonUtils.toJson(notify)}")
        when (notify.type) {

            // Support is confirmed, so a scan starts for the same mac and is tagged with this
            // class name, as in globalConnect.
            Constants.BLE_SPPORT -> MyApp.instance!!.startScanCardSender(
                mac!!,
                this.localClassName
            )
            Constants.BLE_UNSPPORTS -> {//不支持
                showWifiFail()
            }
            Constants.BLE_SCAN_FAIL -> {
                showFailAndRetry(false)
            }
            Constants.BLE_CONNECT_FAIL -> showWifiFail()
            Constants.BLE_CONNECT_DISCON -> cancelProgressDialog()
            Constants.BLE_NOTIFY_FAIL -> showWifiFail()
            Constants.BLE_SCAN_SUCCESS -> {

            }
            Constants.BLE_CONNECT_SUC -> {//连接成功
                // This is the delayed write for clicks where globalConnect returned false, and it
                // uses the name and pwd from that click.
                writeCodeToCardSender("WIFI=$name,$pwd")
            }
            Constants.BLE_REQUEST_DATA_SUC -> {
                // Notifications are enabled only once the last chunk has gone out; for example,
                // with currentPro 3 of totalPro 3 it runs, and with 2 of 3 it does not.
                if (notify.currentPro == notify.totalPro) {
                    MyApp.instance!!.notifyCardSenderData(MyApp.globalLock!!.bledevice!!)
                }
            }

            Constants.BLE_REQUEST_DATA_FAIL -> {
                cancelProgressDialog()
            }

            Constants.BLE_NOTIFY_DATA -> {//收到回调数据
                // Each packet is judged on its own: the bytes become a hex string, and that string
                // is read back as ASCII text.
                result = ""
                result += ByteTool.bytesToHex(notify.byteData!!)
                LogUtil.i("device", "result === $result---")
                LogUtil.i("api_device_cardsender", "接收到数据为：$result")

                val text = ByteTool.hexStringToAsciiString(result)
                LogUtil.i("api_device_cardsender", "转化后为：$text")
                // Needs an exact match; any other text, including a partial reply, goes to
                // showWifiFail.
                if (text == "WiFi Set OK!") {
                    // The two empty strings are passed unchanged; name!! and pwd!! hold the values
                    // from the last start click.
                    presenter.addCardSender(
                        uid,
                        mac!!,
                        "",
                        "",
                        name!!,
                        pwd!!
                    );
                } else {
                    showWifiFail()
                }
            }
            Constants.BLE_NOTIFY_SUC -> {
                result = ""
            }
        }
    }

    fun showWifiFail() {
        cancelProgressDialog()
        Toast.makeText(this, this.getString(R.string.wifi_hint4), Toast.LENGTH_SHORT)
            .show()
    }

    override fun showAdmin(phone: String, manager_id: Int) {
        TODO("Not yet implemented")
    }

    override fun showId(lock_id: Int, manager_id: Int) {
        TODO("Not yet implemented")
    }

    override fun dealInfo(info: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * Success ends the flow: the progress dialog is closed and every activity is finished in
     * favour of MainActivity.
     */
    override fun showDeviceInfo(info: DeviceInfo) {

        Toast.makeText(
            this,
            this.getString(R.string.add_success),
            Toast.LENGTH_SHORT
        ).show()
        cancelProgressDialog()
        finishAllActivityAndGo(MainActivity::class.java)

    }

    override fun setSuccess() {
        TODO("Not yet implemented")
    }

    override fun showSuccess(msg: String) {

    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        // The server message is added after the current hint text, so repeated failures build up
        // in tv_hint1.
        tv_hint1.text = "${tv_hint1.text}..上传服务器失败，服务器返回结果$msg"
        Toast.makeText(this@WifiActivity3, msg, Toast.LENGTH_SHORT)
            .show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi

    }
}
