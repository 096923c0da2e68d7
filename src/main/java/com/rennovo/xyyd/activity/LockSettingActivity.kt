/*
 * Shows lock setting entries according to the user's admin level and runs Bluetooth operations on
 * a lock: factory reset, time sync, and writing setting commands. The presenters fetch command
 * data from the server and call back into the view methods. Those methods record a connectType,
 * copy the returned LockInfo list into infos, and write at once if the global connection is
 * already up; otherwise they wait for EventBus Notify events that go through scan, connect and
 * notify. acceptEvent then picks the write by connectType and reports the lock's notify reply to
 * the server. The activity registers on EventBus only when an operation starts and unregisters in
 * onPause.
 */
package com.rennovo.xyyd.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.clj.fastble.BleManager
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.RoomImageListAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AbandonLockPresenter
import com.rennovo.xyyd.mvp.presenter.LockSettingPresenter
import com.rennovo.xyyd.mvp.presenter.SetPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateDeviceInfoPresenter
import com.rennovo.xyyd.mvp.presenter.UploadFilePresenter
import com.rennovo.xyyd.mvp.view.AbandonLockView
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.mvp.view.SetView
import com.rennovo.xyyd.mvp.view.UpdateDeviceInfoView
import com.rennovo.xyyd.mvp.view.UploadFileView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import kotlinx.android.synthetic.main.activity_lock_setting.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements five presenter view interfaces; each presenter is created lazily and attached in
 * initView, so its callbacks reach this activity only after initView has run.
 */
class LockSettingActivity : BaseActivity(), LockSettingView.View, UpdateDeviceInfoView.View,
    UploadFileView.View, AbandonLockView.View, SetView.View {

    val presenter: LockSettingPresenter by lazy { LockSettingPresenter() }
    val presenter1: UpdateDeviceInfoPresenter by lazy { UpdateDeviceInfoPresenter() }
    val presenter2: AbandonLockPresenter by lazy { AbandonLockPresenter() }
    val presenter4: SetPresenter by lazy { SetPresenter() }
    var version: String? = ""
    var pwd: String? = ""
    var model: String? = ""
    /**
     * Raw MAC text from the intent, sent to the server and to other screens; the form used for the
     * Bluetooth connection is kept separately in mac.
     */
    private var mac_id: String? = null
    private var mobile: String? = null //电话号码
    private var note: String? = null //备注
    private var notice: String? = null //公告消息
    private var room_category_name: String? = null //房间类型
    private var img: String? = null //房间头像
    var gate = 0
    var isLadder = 0 //是否梯控功能
    var isAccessControl = 0 //是否门禁功能
    var paramater: String? = null
    var mac: String = ""
    var isCoonect = false
    var coonecting = false
    /**
     * Pending command list for the next Bluetooth write, filled by resetLock(list) and showDta. It
     * is cleared after a write on connect and in onPause, so a connect event after a pause finds
     * it empty and writes nothing.
     */
    private val infos: ArrayList<LockInfo> = ArrayList()
    /**
     * Replaced from the intent with default 0. Zero hides every management row; 1 shows the
     * admin-only rows as well; any other nonzero value shows only the shared rows.
     */
    private var is_admin = -1
    private var uid: Int? = 0
    private var manage_id: Int? = -1
    private var lock_id: Int? = -1
    var lora_id: String? = ""
    var isLora: String? = ""
    var connectType = 0 //0 重置锁 1 设置管理员密码 2 setTime 3 设置
    private var bluetooth: String? = null
    var noPassword = 0
    val presenter3: UploadFilePresenter by lazy { UploadFilePresenter() }
    var paths = ArrayList<String>()
    var imgCount = 0
    private var cover: String? = ""
    private var desc: String? = ""
    private var adapter: RoomImageListAdapter? = null
    var images: List<String> = ArrayList()
    /**
     * Latch for the time sync: syncTime clears it and returns early while it is false. BLE outcome
     * events set it back to true, and resetLock(list) also returns while it is false.
     */
    var clickAble = true
    var isSet = false

    override fun getLayoutId(): Int {
        return R.layout.activity_lock_setting
    }

    /**
     * True when showDta received a type other than 6; only then are notify replies reported
     * through setCallBack.
     */
    var isSetNotGet = false

    /**
     * Reads the screen's inputs from the intent extras. It also touches views (fl_ladder,
     * tv_lora), which works only once the layout from getLayoutId has been set.
     */
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
        model = intent.getStringExtra("model")
        pwd = intent.getStringExtra("pwd")
        is_admin = intent.getIntExtra("is_admin", 0)
        noPassword = intent.getIntExtra("pass", 0)
        version = intent.getStringExtra("version")
        note = intent.getStringExtra("note")
        notice = intent.getStringExtra("notice")
        img = intent.getStringExtra("img")
        room_category_name = intent.getStringExtra("room_category_name")
        mobile = intent.getStringExtra("mobile")
        cover = intent.getStringExtra("cover")
        desc = intent.getStringExtra("desc")
        isAccessControl = intent.getIntExtra("isAccessControl", 0) //是否门禁功能
        isLadder = intent.getIntExtra("isLadder", 0) //是否梯控功能
        lock_id = intent.getIntExtra("lock_id", -1) //门锁的id
        isLora = intent.getStringExtra("islora")
        // Passing the field itself as the default keeps its initial 0 when the extra is absent.
        gate = intent.getIntExtra("gate", gate)
        // The ladder row needs both a nonzero ladder flag and any nonzero admin level.
        if (isLadder != 0 && is_admin != 0) {//梯控功能
            fl_ladder.visibility = View.VISIBLE //梯控设置
            fl_ladder.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("id", lock_id!!)
                bundle.putString("mac_id", mac_id)
                goPage(LadderSetActivity::class.java, bundle)
            }
        }
        bluetooth = intent.getStringExtra("bluetooth")
        manage_id = intent.getIntExtra("manage_id", -1)
        lora_id = intent.getStringExtra("lora")
        if (!Util.isEmpty(lora_id)) {
            tv_lora.text = lora_id
        }
        // Builds the connection MAC: every "FALSE" becomes "00", and for a "COS" bluetooth type
        // the colon-separated parts are reversed. For example "11:22:33:44:55:66" becomes
        // "66:55:44:33:22:11"; substring drops the trailing colon the loop appends. A missing
        // mac_id or bluetooth extra throws here.
        mac = mac_id!!.replace("FALSE", "00")
        if (bluetooth!!.contains("COS")) {
            val adds = mac.split(":")
            val mac_temp = StringBuffer()
            for (mac_data in adds.reversed()) {
                mac_temp.append(mac_data).append(":")
            }
            val add = mac_temp.toString()
            mac = add.substring(0, add.length - 1)
        }
    }

    /**
     * Attaches all presenters, shows rows by admin level, wires their clicks, and requests the
     * lock info whose reply sets the card-encryption switch through showSet.
     */
    override fun initView() {
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        extendView(naviView) //延伸状态栏
        // Stops any scan still running when the screen opens.
        MyApp.instance!!.cancelScanBle()
        LogUtil.i("api", "$is_admin ---- $lora_id   $isAccessControl")
        if (is_admin != 0) {
            // WiFi and remote-unlock rows appear only for non-LoRa locks, and remote unlock only
            // when the lock has neither access control nor ladder control.
            if (Util.isEmpty(lora_id)) {                  // lora_id 为  空  显示ＷIFI和远程开锁
                fl_wifi.visibility = View.VISIBLE
                fl_wifi.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("mac", mac_id)
                    bundle.putInt("lock", lock_id!!)
                    bundle.putString("bluetooth", bluetooth)
                    // Access control gives "2", ladder "5", otherwise "0"; when both flags are 1,
                    // access control wins.
                    bundle.putString("type", if (isAccessControl == 1) "2" else if (isLadder == 1) "5" else "0")
                    goPage(WifiActivity::class.java, bundle)
                }
                if (isAccessControl == 0 && isLadder == 0) {//是否门禁和梯控功能
                    fl_remote.visibility = View.VISIBLE
                    fl_remote.setOnClickListener {
                        val bundle = Bundle()
                        bundle.putInt("lock", lock_id!!)
                        bundle.putString("mac", mac_id)
                        goPage(RemoteActivity::class.java, bundle)
                    }
                }
            }
        }
        if (is_admin == 1) {              //是否是管理员
            fl_move_admin.visibility = View.VISIBLE          // 显示  转让管理员功能
            fl_update_version.visibility = View.VISIBLE //更新版本
            fl_resetLock.visibility = View.VISIBLE          // 显示  重置锁功能
            fl_abandon_lock.visibility = View.VISIBLE //放弃管理权
            fl_copy.visibility = View.VISIBLE//复制门锁功能
            fl_copy.setOnClickListener {
                MyApp.instance!!.cancelScanBle()
                val bundle = Bundle()
                bundle.putInt("id", lock_id!!)
                goPage(CopyLockActivity::class.java, bundle)
            }
        }
        if (is_admin != 0) {
            fl_set.visibility = View.VISIBLE
            fl_set.setOnClickListener {
                val map = Bundle()
                map.putString("mac_id", mac_id!!)
                map.putInt("is_admin", is_admin)
                map.putString("bluetooth", bluetooth!!)
                map.putInt("manage_id", manage_id!!)
                map.putInt("lock_id", lock_id!!)
                map.putString("islora", isLora)
                map.putInt("isAccessControl", isAccessControl)
                map.putInt("isLadder", isLadder)
                map.putInt("gate", gate)
                goPage(LockSetting2Activity::class.java, map)
            }
            // The LoRa row opens with request code 111, which onActivityResult handles by writing
            // the returned ID into tv_lora.
            fl_lora.visibility = View.VISIBLE
            fl_lora.setOnClickListener {
                val intent = Intent(this, LoraActivity::class.java)
                intent.putExtra("id", lock_id!!)
                // Sends the label text rather than lora_id, so after an edit the next launch
                // carries the updated value.
                intent.putExtra("lora", tv_lora.text.toString())
                startActivityForResult(intent, 111)
            }
        }
        tv_title.text = getString(R.string.door_lock_set)//标题
        iv_back.setOnClickListener { finish() } //返回
        fl_about.setOnClickListener {
            val intent = Intent(this, DeviceInfoActivity::class.java)
            val bundle = Bundle()
            if (!Util.isEmpty(note)) bundle.putString("note", note)
            bundle.putInt("is_admin", is_admin)
            bundle.putString("notice", notice)
            bundle.putString("bluetooth", bluetooth)
            bundle.putString("img", img)
            bundle.putString("room_category_name", room_category_name)
            bundle.putString("mac_id", mac_id)
            bundle.putString("mobile", mobile) //电话号
            bundle.putInt("manage_id", manage_id!!)
            bundle.putString("cover", cover)
            bundle.putString("desc", desc)
            bundle.putInt("ladder", isLadder) //梯控
            LogUtil.i("api", "isLadder == $isLadder")
            intent.putExtras(bundle)
            startActivityForResult(intent, Constants.REQUEST_STRING) //设备信息
        }
        fl_move_admin.setOnClickListener {
            val mapData = Bundle()
            mapData.putString("mac_id", mac_id)
            goPage(MoveLockAdminActivity::class.java, mapData) //转让管理员
        }
        fl_abandon_lock.setOnClickListener {
            showAbandonDialog() // 提示放弃管理权框
        }
        fl_update_version.setOnClickListener {
            val data = Bundle()
            data.putString("version", version!!)
            data.putString("mac", mac_id)
            data.putString("bluetooth", bluetooth)
            data.putString("model", model)
            goPage(UpdateLockVersionActivity::class.java, data) //固件升级
        }
        fl_resetLock.setOnClickListener {
            showEditDialog() //重置锁确认对话框
        }
        // The reply arrives in showSet, which sets sw4 from the server state.
        presenter4.lockInfo(uid!!, manage_id!!)
        sw4.setOnCheckedChangeListener { buttonView, isChecked ->
            if (s4 == isChecked)
                return@setOnCheckedChangeListener
            s4 = isChecked
            showProgressDialog("")//请等待
            // Sends 1 for checked and 0 for unchecked; the result comes back through callback or
            // showError.
            presenter4.cardEncryption(uid!!, mac_id!!, if (isChecked) 1 else 0)
        }
    }

    /**
     * Confirmation dialog for giving up management; confirm calls abandonLock2, answered by
     * abandonSuccess or showError.
     */
    fun showAbandonDialog() {
        val dialog = Dialog(this, R.style.TransparentDialog)
        val viewShow = LayoutInflater.from(this).inflate(R.layout.layout_dialog_aban, null);
        val tv_confirm = viewShow.findViewById<TextView>(R.id.tv_confirm)
        val tv_cancel = viewShow.findViewById<TextView>(R.id.tv_cancel)
        tv_cancel.setOnClickListener {
            dialog.dismiss()
        }
        tv_confirm.setOnClickListener {
            dialog.dismiss()
            showProgressDialog("")
            presenter2.abandonLock2(uid!!, lock_id!!)
        }
        dialog.setContentView(viewShow)
        dialog.show()
    }


    /**
     * Asks the server for the time data, which is answered by syncTime, and registers on EventBus
     * so the Bluetooth events from that sync reach acceptEvent.
     */
    fun updateLockTime() {
        if ((uid == null || uid != 0) && !Util.isEmpty(mac_id)) {
            presenter.syncTime(uid!!, mac_id!!)
            showProgressDialog("getString(R.string.sync_time)")
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)
        }
    }

    //重置锁
    fun resetLock() {
        // Returns without action when there is no stored user ID (0 is the preference default) or
        // no MAC.
        if (uid == 0 || Util.isEmpty(mac_id)) return
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        // The server's reset commands arrive in resetLock(list).
        presenter.resetLock(uid!!, mac_id!!) //重置门锁
        showProgressDialog(getString(R.string.reset_lock))
    }

    var resetTime: String? = null

    override fun getTime(info: LockInfo) {}
    /**
     * Only the first call after clickAble was reset proceeds. It stores the server time value in
     * resetTime, so a later BLE_CONNECT_SUC with connectType 2 can still send it if no connection
     * is up yet.
     */
    override fun syncTime(info: LockInfo) {
        if (clickAble)
            clickAble = false
        else
            return
        connectType = 2
        resetTime = info.v
        // Sends now only when the global connection is already established and there is a time
        // value.
        if (MyApp.instance!!.globalConnect(mac, localClassName) && !Util.isEmpty(resetTime)) {
            LogUtil.i("api", "11111")
            MyApp.instance!!.resetTime(MyApp.globalLock!!.bledevice, resetTime!!)
        }
    }

    /**
     * Copies the reset commands into infos. If connected, it writes them with the reset success
     * and fail event codes, then drops the global lock reference; otherwise branch 0 of
     * BLE_CONNECT_SUC writes them after connecting.
     */
    override fun resetLock(list: List<LockInfo>) {
        if (!clickAble)
            return
        connectType = 0
        infos.clear()
        infos.addAll(list)
        if (MyApp.instance!!.globalConnect(mac, localClassName)) {
            if (infos.isEmpty()) return
            MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infos,
                    Constants.BLE_RESET_SUC,
                    Constants.BLE_RESET_FAIL
            )
            MyApp.globalLock = null
        }
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    override fun resetSucceed() {
        cancelProgressDialog()
        Thread.sleep(300)
        goPage(MainActivity::class.java) //首页
    }

    override fun setSuccess() {

    }


    override fun setUpdateSuccess() {
        TODO("Not yet implemented")
    }

    var setType = -1
    var openValue = -1
    //放弃管理权限
    override fun abandonSuccess() {
        cancelProgressDialog()
        MyApp.instance!!.disConnectBle()
        goPage(MainActivity::class.java)

    }

    var s1 = 0
    var oldS1 = 0
    var s2 = false
    var s3 = false  //双重验证是否开启
    var s4 = false //卡片是否加密
    var s5 = 0
    var s6 = 0
    var s7 = true
    var s8 = 0

    /**
     * A result of 0 reloads the lock info, so the switch returns to the server's state through
     * showSet.
     */
    override fun callback(setType: Int, result: Int, value: Int) {
        cancelProgressDialog()
        if (result == 0) presenter4.lockInfo(uid!!, manage_id!!)
    }

    /**
     * s4 is set before the switch so the change listener sees no difference and sends nothing.
     */
    override fun showSet(device: Device) {
        s3 = device.double_auth == 1
        s4 = device.card_encryption == 1
        sw4.isChecked = s4
    }

    /**
     * Receives setting commands from the server; type 6 turns off reporting of notify replies
     * through setCallBack. If connected, it enables notifications and waits 300 ms before writing;
     * otherwise branch 3 of BLE_CONNECT_SUC writes after connecting.
     */
    override fun showDta(data: List<LockInfo>, type: Int, opentype: Int) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        isSetNotGet = type != 6
        setType = type
        openValue = opentype
        connectType = 3
        infos.clear()
        infos.addAll(data)
        // Clears any previous reply before new data arrives.
        result = "" //蓝牙返回值
        if (MyApp.instance!!.globalConnect(mac, localClassName)) {
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            Thread.sleep(300)
            if (infos.isEmpty()) return
            MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infos,
                    Constants.BLE_SET_SUC,
                    Constants.BLE_SET_FAIL
            )
        }
    }

    /**
     * Besides the base handling, closes any progress dialog so a failed request does not leave it
     * open.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Resets the reply counters. For type 6 it closes the dialog and reloads lock info; for other
     * types it shows the message first.
     */
    override fun showSuccess(msg: String) {
        result = ""
        dataCount = 0
        if (setType == 6) {
            cancelProgressDialog()
            presenter4.lockInfo(uid!!, manage_id!!)
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            // The dialog closes two seconds later without holding the main thread.
            window.decorView.postDelayed({ cancelProgressDialog() }, 2000)
        }
    }

    var retryCount = 0
    /**
     * Counts notify packets since the last BLE_NOTIFY_SUC or showSuccess; it is only logged.
     */
    var dataCount = 0
    var isDataShow = false
    /**
     * Set by BLE_RESET_SUC; while true, notify packets are checked as a factory-reset reply
     * instead of being reported as a setting result.
     */
    var isResetSuccess = false
    var result = ""

    /**
     * Delivered on the main thread, so UI calls are allowed. The Bluetooth flow is: BLE_SPPORT
     * starts a scan for mac, BLE_SCAN_SUCCESS connects, BLE_CONNECT_SUC enables notify and writes
     * by connectType, and the lock's reply arrives as BLE_NOTIFY_DATA.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac, localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
                clickAble = true
                presenter4.lockInfo(uid!!, manage_id!!)//锁详细信息
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_FAIL -> {
                if (!isSet) isSet = true
                clickAble = true
                showFailAndRetry(false)//显示蓝牙扫描失败
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_SUCCESS -> {
                MyApp.instance!!.cancelScanBle()
                coonecting = true
                MyApp.instance!!.connectBle(notify.device!!, localClassName)
            }
            Constants.BLE_CONNECT_SUC -> {
                coonecting = false
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                Thread.sleep(300)
                // Branches 0, 1 and 3 return early on an empty list, which also skips the clearing
                // of infos below.
                when (connectType) {
                    0 -> {
                        if (infos.isEmpty()) return
                        MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice,
                                infos,
                                Constants.BLE_RESET_SUC,
                                Constants.BLE_RESET_FAIL
                        )
                        // As in resetLock(list), the global lock reference is dropped after the
                        // reset write.
                        MyApp.globalLock = null
                    }
                    1 -> {
                        if (infos.isEmpty()) return
                        MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice,
                                infos,
                                Constants.BLE_ADD_PSWD_SUC,
                                Constants.BLE_ADD_PSWD_FAIL
                        )
                        showProgressDialog("连接成功，开始设置管理员密码,请不要离开当前页面")

                    }
                    2 -> {
                        if (!Util.isEmpty(resetTime)) {
                            MyApp.instance!!.resetTime(
                                    MyApp.globalLock!!.bledevice,
                                    resetTime!!
                            )
                        }
                    }
                    3 -> {
                        if (infos.isEmpty()) return
                        MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice,
                                infos,
                                Constants.BLE_SET_SUC,
                                Constants.BLE_SET_FAIL
                        )

                    }
                }
                // Clears the sent commands so a later reconnect does not send them again.
                infos.clear()
            }
            Constants.BLE_CONNECT_FAIL -> {
                coonecting = false
                clickAble = true
                cancelProgressDialog()
                presenter4.lockInfo(uid!!, manage_id!!)
            }
            Constants.BLE_CONNECT_DISCON -> {
                coonecting = false
                clickAble = true
                presenter4.lockInfo(uid!!, manage_id!!)
                cancelProgressDialog()
            }
            // Does not close the dialog; the outcome is decided when the lock's reply arrives in
            // BLE_NOTIFY_DATA.
            Constants.BLE_RESET_SUC -> {
                coonecting = false
                clickAble = true
                isResetSuccess = true
                paramater = null
            }
            Constants.BLE_RESET_FAIL -> {
                coonecting = false
                clickAble = true
                cancelProgressDialog()
            }
            Constants.BLE_SET_SUC -> {

            }
            // For type 6 the dialog just closes; for other types the failure is reported to the
            // server with result 0.
            Constants.BLE_SET_FAIL -> {
                coonecting = false
                clickAble = true
                if (setType == 6)
                    cancelProgressDialog()
                else
                    presenter4.setCallBack(uid!!, mac_id!!, setType, 0, openValue)
            }
            Constants.BLE_RESETTIME_SUC -> {
                coonecting = false
                clickAble = true
                resetTime = null
                cancelProgressDialog()
            }
            Constants.BLE_RESETTIME_FAIL -> {
                coonecting = false
                clickAble = true
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_DATA -> {
                // Converts the reply bytes to a hex string so it can be compared with the expected
                // reply text.
                val hexData = ByteTool.bytesToHex(notify.byteData!!)
                isDataShow = true
                dataCount++
                LogUtil.i("api", "ble = $hexData ${hexData.length} --$isResetSuccess --$dataCount")
                if (isResetSuccess) {
                    // 锁返回的恢复出厂设置成功数据
                    if (hexData == "4c000b020a0103020067a9") {
                        // Reports the reset to the server, then disconnects every device.
                        presenter.resetCallback(uid!!, mac_id!!)
                        BleManager.getInstance().disconnectAllDevice()
                    } else {
                        Toast.makeText(this, getString(R.string.factory_reset_failed), Toast.LENGTH_SHORT).show()
                        cancelProgressDialog()
                    }
                } else if (isSetNotGet) {
                    // Reports 1 when the packet equals the same reply text and 0 for any other
                    // packet.
                    presenter4.setCallBack(uid!!, mac_id!!, setType, if (hexData == "4c000b020a0103020067a9") 1 else 0, openValue)
                }
            }
            // Notifications are on, so the reply state starts fresh.
            Constants.BLE_NOTIFY_SUC -> {
                result = ""
                dataCount = 0
            }
        }
    }

    /**
     * Clears pending commands and unregisters, so Bluetooth events arriving while paused are not
     * delivered here.
     */
    override fun onPause() {
        super.onPause()
        infos.clear()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }


    /**
     * Confirmation dialog before a factory reset; confirm runs resetLock, which shows its own
     * progress dialog, and then dismisses this dialog.
     */
    fun showEditDialog() {
        val alertDialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val viewShow = LayoutInflater.from(this).inflate(R.layout.layout_dialog_notice, null);
        val tv_confirm = viewShow.findViewById<TextView>(R.id.tv_confirm)
        val tv_cancel = viewShow.findViewById<TextView>(R.id.tv_cancel)
        tv_cancel.setOnClickListener {
            alertDialog.dismiss()
        }
        tv_confirm.setOnClickListener {
            resetLock()
            alertDialog.dismiss()
        }
        alertDialog.setView(viewShow)

        alertDialog.show()
    }

    /**
     * Handles only an OK result for request 111 and writes the returned LoRa ID into the label;
     * result data that is null with OK throws here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 111) {
            val data1 = data!!.getStringExtra("lora")
            tv_lora.text = data1
        }
    }

    override fun doWhitImageUrl(path: String, order: Int) {

    }

    override fun setPassword(list: List<LockInfo>) {
    }

}
