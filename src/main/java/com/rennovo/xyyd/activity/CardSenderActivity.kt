/*
 * Shows one card sender's name, MAC address and on/off state from the launching intent, and lets
 * the user open Wi-Fi setup, rename the device or start a firmware upgrade over Bluetooth.
 * Bluetooth progress reaches the activity as Notify events on the EventBus. The activity
 * subscribes in onResume and unsubscribes in onPause or when it opens the Wi-Fi page. Those events
 * switch the Bluetooth icon, send a pending upgrade command and close the progress dialog. A
 * rename comes back as a result with request code 123 and goes to the presenter, whose callbacks
 * refresh the name label.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleScanState
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CardSenderActivity : BaseActivity(), AddLockView.View{

    /**
     * Created on first access; initView attaches this activity as its view, so presenter callbacks
     * rely on initView having run.
     */
    val presenter by lazy { AddLockPresenter() }

    /**
     * The string fields start as empty strings but become null when the intent lacks that extra;
     * onResume and the click handlers dereference mac with !!, so the mac extra is required.
     */
    var mac: String? = ""
    var name: String? = ""
    var note: String? = ""
    var n: String? = ""
    var pwd: String? = ""
    /**
     * Zero, also the default when the extra is missing, shows the off icon; any other value shows
     * the on icon.
     */
    var on:Int = 0
    /**
     * Read from preferences in initView with a default of 0 and sent with rename requests.
     */
    var uid: Int = 0

    /**
     * Shared between the upgrade click handler and acceptEvent, so the OTA command is sent once,
     * whichever of the two sees the connection first.
     */
    var isUpdateSet = false

    override fun initIntentData(intent: Intent) {
        mac = intent.getStringExtra("mac")
        name = intent.getStringExtra("name")
        note = intent.getStringExtra("note")
        n = intent.getStringExtra("n")
        pwd = intent.getStringExtra("pwd")
        on = intent.getIntExtra("on",0)
    }

    override fun initView() {
        val naviView: View = this.findViewById(R.id.naviView)
        this.extendView(naviView)

        presenter.attachView(this)

        val back: ImageView = this.findViewById(R.id.iv_back)
        back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID,0)

        val title: TextView = this.findViewById(R.id.tv_title)
        // Prefers the note over the name, so note "" with name "Door" shows "Door".
        title.text = if (Util.isEmpty(note)) name else note

        val nameTv: TextView = this.findViewById(R.id.tv_name)
        nameTv.text = if (Util.isEmpty(note)) name else note

        val macTv: TextView = this.findViewById(R.id.tv_mac)
        macTv.text = mac

        val onImg: ImageView = this.findViewById(R.id.iv_on)
        onImg.setImageResource(if (on==0) R.mipmap.device_off else R.mipmap.device_on)

        val wifi: FrameLayout = this.findViewById(R.id.fl_wifi)
        wifi.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("mac",mac)
            bundle.putString("n",n)
            bundle.putString("pwd",pwd)
            this.goPage(WifiActivity3::class.java,bundle)
            // Leaving the subscription in place would let this activity react to Bluetooth events
            // while the Wi-Fi page is in front; onResume subscribes again on return.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        }
        val update: FrameLayout = this.findViewById(R.id.fl_update)
        //升级
        update.setOnClickListener {
            // The flag records a pending upgrade. If globalConnect returns true, the OTA command
            // is sent at once and the flag is cleared. Otherwise it stays set so the
            // BLE_CONNECT_SUC event can send the command after the connection comes up; a failed
            // scan or connection clears it and closes the dialog.
            isUpdateSet = true
            this.showProgressDialog("")
            if (MyApp.instance!!.globalConnect(mac!!,this.localClassName)){
                isUpdateSet = false
                writeCodeToCardSender("OTA=!")
            }
        }

        val info: FrameLayout = this.findViewById(R.id.fl_info)
        info.setOnClickListener {
            val intent = Intent(this, UpdatePasswordNoteActivity::class.java)
            intent.putExtra("type","8")
            // Sends the label text as it stands now, which showDeviceInfo or showSuccess may have
            // changed since initView.
            val tv:TextView = this.findViewById(R.id.tv_name)
            intent.putExtra("data",tv.text.toString())
            startActivityForResult(intent, 123)
        }


    }

    override fun getLayoutId(): Int {
        return R.layout.activity_card_sender
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Each return to the screen tries to connect again; when globalConnect returns false, the
        // icon stays hidden until a BLE_CONNECT_SUC event shows it.
        if (MyApp.instance!!.globalConnect(mac!!,this.localClassName)){
            val ble: ImageView = this.findViewById(R.id.iv_ble)
            ble.visibility = View.VISIBLE
        } else{
            val ble: ImageView = this.findViewById(R.id.iv_ble)
            ble.visibility = View.INVISIBLE
        }
    }
    /**
     * Runs on the main thread because every branch touches views or the progress dialog; events
     * only arrive between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {

            Constants.BLE_SPPORT -> {
                // 符合的设备 进行连接
                if (BleManager.getInstance().scanSate !== BleScanState.STATE_SCANNING) {
                    MyApp.instance!!.startScanCardSender(mac!!,localClassName)
                }
            }
            Constants.BLE_UNSPPORTS -> {
                // 不符合就 不处理

            }
            Constants.BLE_SCAN_FAIL -> {
                isUpdateSet = false
                this.cancelProgressDialog()
            }
            Constants.BLE_SCAN_SUCCESS -> {
            }
            Constants.BLE_CONNECT_SUC -> {

                val ble: ImageView = this.findViewById(R.id.iv_ble)
                ble.visibility = View.VISIBLE
                LogUtil.i("api","isSet === $isUpdateSet")
                // Clearing the flag before the write means a later reconnect does not send the
                // upgrade command a second time.
                if (isUpdateSet){
                    isUpdateSet = false
                    writeCodeToCardSender("OTA=!")
                }


            }
            Constants.BLE_CONNECT_FAIL -> {
                isUpdateSet = false
                this.cancelProgressDialog()
                val ble: ImageView = this.findViewById(R.id.iv_ble)
                ble.visibility = View.INVISIBLE
            }
            Constants.BLE_CONNECT_DISCON -> {//断开连接
               val ble: ImageView = this.findViewById(R.id.iv_ble)
                ble.visibility = View.INVISIBLE
            }
            Constants.BLE_REQUEST_DATA_SUC -> {
                // The dialog stays open until the counts match, so currentPro 2 with totalPro 3
                // keeps it, while 3 with 3 closes it and shows the toast.
                if (notify.currentPro == notify.totalPro){
                    this.cancelProgressDialog()
                    Toast.makeText(this, getString(R.string.firmware_upgrade_started), Toast.LENGTH_SHORT).show()
                }


            }
            Constants.BLE_REQUEST_DATA_FAIL -> {//发送数据失败
                this.cancelProgressDialog()
            }

        }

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
     * Closing the dialog here keeps a failed request from leaving the progress indicator open.
     */
    override fun showError(msg: String) {
        super.showError(msg)

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        this.cancelProgressDialog()
    }

    override fun showDeviceInfo(info: DeviceInfo) {
        val nameTv: TextView = this.findViewById(R.id.tv_name)
        nameTv.text = if (Util.isEmpty(info.note)) info.name else info.note
    }

    override fun setSuccess() {
        TODO("Not yet implemented")
    }

    override fun showSuccess(msg: String) {
        // Sets the shared MyApp flag, then shows the returned text as the name, falling back to
        // the intent's name when that text is empty.
        MyApp.isDeviceRemove =true
        val nameTv: TextView = this.findViewById(R.id.tv_name)
        nameTv.text = if (Util.isEmpty(msg)) name else msg
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnecting only here keeps the Bluetooth link alive while the Wi-Fi or rename pages
        // are open on top.
        MyApp.instance!!.disConnectBle()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing data intent ends handling even when the result is RESULT_OK.
        if (data==null) {
            return
        }
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                123 -> {//名称修改
                    val note: String? = data.getStringExtra("notice")

                    // Only a non-empty note is sent; the other text arguments are passed as empty
                    // strings.
                    if (!Util.isEmpty(note)) presenter.updateCardSender(uid,mac!!,"",note!!,"","")

                }
            }
        }
    }

}
