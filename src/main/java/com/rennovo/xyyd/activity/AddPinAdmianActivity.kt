/*
 * Collects a six-digit PIN, a note and an optional validity window, checks them, and sends the add
 * request through the presenter that matches the chosen sync route: access control, gateway,
 * server or direct Bluetooth. Results come back through the view callbacks. On the Bluetooth
 * route, addPwd and sync(updateData) fill info and start the lock connection, and acceptEvent then
 * follows the connect, notify and write events. On the remote routes, remoteCheckByTcp opens a
 * TcpClient2 and waits up to 31 s for a status reply. pwdId links the steps: when a later step
 * fails, deleteAddFailPwd removes the server record it names.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.PassWordBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddPinPresenter
import com.rennovo.xyyd.mvp.presenter.GetPwdListPresenter
import com.rennovo.xyyd.mvp.presenter.PasswordCallbackPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.AddPinView
import com.rennovo.xyyd.mvp.view.GetPwdListView
import com.rennovo.xyyd.mvp.view.PasswordCallView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util

import kotlinx.android.synthetic.main.activity_add_pin_admian.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Date

class AddPinAdmianActivity : BaseActivity(), AddPinView.View, PasswordCallView.View, SyncView.View, GetPwdListView.View {
    /**
     * Each presenter is attached in initView. presenter sends add requests, presenter1 reports the
     * outcome to the server with passwordCallback, presenter2 runs syncs and presenter4 deletes a
     * record after a failed add.
     */
    val presenter by lazy {
        AddPinPresenter()
    }
    val presenter1 by lazy {
        PasswordCallbackPresenter()
    }
    val presenter2 by lazy {
        SyncPresenter()
    }
    val presenter4 by lazy {
        GetPwdListPresenter()
    }
    var is_switch_on = false//锁住有效期开关状态
    var startTime = Util.getFormatDate(Date(), 8)//锁住有效期开始时间
    var endTime = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)//锁住有效期结束时间
    /**
     * These are the integer forms sent to the presenters. 0 stands for "no limit" and is used
     * whenever the switch is off.
     */
    var st_int = 0//锁住有效期开始时间
    var en_int = 0//锁住有效期结束时间
    /**
     * mac_id is sent to the server as given. mac is the Bluetooth address derived from it in
     * initIntentData.
     */
    var mac_id: String? = ""
    var uid: Int? = 0
    /**
     * When 0, fl_button is hidden and the window comes from the caller's s/e extras instead of the
     * pickers.
     */
    var isAdmin = 0
    var is_show: Int = 0
    var note = ""
    var pwd = ""
    var isGateway = 0
    var isAccessControl = 0
    var bluetooth: String? = ""
    var mac = ""
    var info: ArrayList<LockInfo>? = arrayListOf<LockInfo>()
    var lock_id = 0
    var isWifi = 0
    /**
     * Caller-supplied validity bounds. They are parsed with format 9 and used only for non-admins;
     * "" or "0" means no limit.
     */
    private var s: String? = ""
    private var e: String? = ""
    var dataLength = 0
    var lora_id: String? = ""
    var isRemote = false
    /**
     * Set by any reply on the TCP handler, success or error, so that remoteFail does nothing once
     * a reply has arrived.
     */
    var isRemoteSuccess = false
    var mTcpClient2: TcpClient2? = null
    /**
     * Cleared in onDestroy so that a timeout still pending after the screen closes shows no toast.
     */
    var isAlive = true
    /**
     * Stays 0 until addPwd stores the server id. deleteAddFailPwd skips the delete while it is 0.
     */
    var pwdId = 0
    /**
     * Holds every packet of a multi-packet manager sync. order counts the packets already sent,
     * starting at 1 for the first.
     */
    var overLengthList: ArrayList<LockInfo>? = arrayListOf<LockInfo>()
    var order = 0
    /**
     * Set by deleteAddFailPwd so that the Bluetooth branch of showSuccess finishes without a
     * success toast.
     */
    var isAddFail = false
    override fun getLayoutId(): Int {
        return R.layout.activity_add_pin_admian
    }

    override fun initIntentData(intent: Intent) {
        is_show = intent.getIntExtra("show", 0)
        mac_id = intent.getStringExtra("mac_id")
        isAdmin = intent.getIntExtra("isAdmin", 0)
        bluetooth = intent.getStringExtra("bluetooth")
        // Throws if the intent has no mac_id extra.
        mac = mac_id!!.replace("FALSE", "00")
        lora_id = intent.getStringExtra("lora")
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isGateway = intent.getIntExtra("gateway", 0)
        // A missing lora extra gives null, which is also not "0", so it too switches to the
        // gateway route.
        if (lora_id != "0") {
            isGateway = 1
        }
        LogUtil.i("api", "gggg3 ==== ${isGateway}")
        lock_id = intent.getIntExtra("lock_id", 0)
        isWifi = intent.getIntExtra("isWifi", 0)
        s = intent.getStringExtra("s")
        e = intent.getStringExtra("e")
        // For COS devices the byte order of the address is reversed. For example, "AA:BB:CC" is
        // joined as "CC:BB:AA:" and the substring drops the trailing colon.
        if (bluetooth!!.contains("COS")) {
            val list = mac.split(":")
            val buffer = StringBuffer()
            list.reversed().forEach {
                buffer.append(it)
                buffer.append(":")
            }
            val joined = buffer.toString()
            mac = joined.substring(0, joined.length - 1)

        }
    }

    override fun initView() {
        extendView(naviView)
        root.setBackgroundColor(Color.parseColor("#00000000"))
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter4.attachView(this)
        // 0 when no user id is stored.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_tittle.text = getString(R.string.add_pwd)
        rl_back.setOnClickListener { finish() }
        if (isAdmin == 0) {
            fl_button.visibility = View.GONE
        }
        // The sync dialog's choice leads here. addPin then picks its request from syncWay.
        syncListener = (object : SyncListener {
            override fun onChoose() {
                addPin()
            }

        })
        //开关选择是否锁住有效期
        switch_limit.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                setYes()
            } else {
                setNo()
            }
        }
        // Checks run in this order: note present, window taken from the pickers or set to "0", six
        // characters, no straight run, not all one digit, end not before start. For example,
        // 123456 and 987654 fail the run check, 444444 fails the repeat check and 135790 passes.
        tv_sure.setOnClickListener {
            closeKeyBord(et_pwd, this)
            closeKeyBord(et_note, this)
            note = et_note.text.toString()
            if (Util.isEmpty(note)) {
                Toast.makeText(this, getString(R.string.set_note_name), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startTime = tv_from.text.toString()
            endTime = tv_to.text.toString()
            if (!is_switch_on) {
                startTime = "0"
                endTime = "0"
            }
            pwd = et_pwd.text.toString()
            if (!Util.isEmpty(pwd) && pwd.length == 6) {
                // checkIsPwdNotDecreasing alone is false for both ascending and descending runs.
                // checkIsPwdNotIncreasing also rejects ascending runs.
                if (!(checkIsPwdNotDecreasing(pwd) && checkIsPwdNotIncreasing(pwd))) {
                    Toast.makeText(this, getString(R.string.pwd_increasing), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (checkIsPwdSameNum(pwd)) {
                    Toast.makeText(this, getString(R.string.pwd_same), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                st_int = if (startTime == "0") 0 else Util.String2Integer(startTime, 8)
                en_int = if (endTime == "0") 0 else Util.String2Integer(endTime, 8)
                // With the switch off, both values are 0, so this check always passes.
                if (en_int < st_int) {
                    Toast.makeText(this, getString(R.string.the_end_time_must_be_greater_than_the_start_time), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (isAdmin == 0) {
                    // Non-admins get the caller's window after the check above, so the picker
                    // values only pass validation and are not sent.
                    st_int = if (s == "" || s == "0") 0 else Util.String2Integer(s!!, 9)
                    en_int = if (e == "" || e == "0") 0 else Util.String2Integer(e!!, 9)
                }
                // A LoRa lock sends straight to the access-control request, with a trailing 1, and
                // skips the sync dialog.
                if (lora_id != "0") {
                    showProgressDialog("")
                    presenter.addPwdInAccessControl(uid!!, mac_id!!, st_int, en_int, pwd, note, 0, 1)
                } else {
                    showSyncDialog(SYNC_ADD, isGateway, isAccessControl, isWifi, is_show)
                }
            } else {
                Toast.makeText(this, getString(R.string.plz_input_pwd_6), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Re-reads the PIN and note but reuses st_int/en_int from the tv_sure handler. A "0" start or
     * end counts as non-empty, so the guard below passes when the switch is off.
     */
    private fun addPin() {
        pwd = et_pwd.text.toString()
        var note = et_note.text.toString()
        if (Util.isEmpty(note)) {
            note = ""
        }
        if (!Util.isEmpty(pwd) && pwd.length == 6) {
            closeKeyBord(et_pwd, this)
            closeKeyBord(et_note, this)
            if (!(Util.isEmpty(startTime) || Util.isEmpty(endTime))) {
                showProgressDialog("")
                // Wi-Fi with delayed sync goes to access control, the gateway route to
                // addPwdInGateway, and every other route, Bluetooth included, to addPwd.
                if (isWifi == 1 && syncWay == SYNC_DELAY) {
                    presenter.addPwdInAccessControl(uid!!, mac_id!!, st_int, en_int, pwd, note, 0)
                } else if (syncWay == BaseActivity.SYNC_BY_GATEWAY) {
                    presenter.addPwdInGateway(uid!!, mac_id!!, st_int, en_int, pwd, note)
                } else {
                    presenter.addPwd(uid!!, mac_id!!, st_int, en_int, pwd, note, 0)
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.plz_input_pwd_6), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each time the switch is turned on, the window resets to now through now plus 24 hours in
     * format 8. The pickers write into tv_from/tv_to, which the tv_sure handler reads back.
     */
    private fun setYes() {
        startTime = Util.getFormatDate(Date(), 8)
        endTime = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)
        tv_from.text = startTime
        tv_to.text = endTime
        fl_from.setOnClickListener {
            startTime = tv_from.text.toString()

            Util.onHourMimuteTimePicker(this, tv_from, startTime)
        }
        fl_to.setOnClickListener {
            endTime = tv_to.text.toString()
            Util.onHourMimuteTimePicker(this, tv_to, endTime)
        }
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        is_switch_on = true
    }

    /**
     * Only hides the pickers. The tv_sure handler sends "0" for both ends while is_switch_on is
     * false.
     */
    private fun setNo() {
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
        is_switch_on = false
    }

    /**
     * On the BLE path pwdId is kept so that a later BLE failure can delete the server record
     * through deleteAddFailPwd. info keeps its packets until BLE_NOTIFY_SUC writes them (after
     * BLE_CONNECT_SUC when the lock was not yet connected).
     */
    override fun addPwd(list: MutableList<LockInfo>, pwdId: Int, isGateWay: Int) {
        if (syncWay == BaseActivity.SYNC_BY_BLE) {
            this.pwdId = pwdId
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            this.info!!.clear()
            this.info!!.addAll(list)
            if (MyApp.instance?.globalConnect(mac, localClassName)!!) {
                if (this.info!!.isNotEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                }
            }
        } else {
            // Routes other than Bluetooth report the new password to the server with action "add"
            // right away.
            presenter1.passwordCallback(uid!!, mac_id!!, pwdId, "add")
        }
    }

    override fun showPwdList(list: BaseList<PassWordBean>) {
        TODO("Not yet implemented")
    }

    override fun deletePasswordFinish(list: MutableList<LockInfo>, pwdId: Int) {
        // Reports the removal of the failed password to the server with action "remove" and flag
        // 1.
        presenter1.passwordCallback(uid!!, mac_id!!, pwdId, "remove", 1)
    }

    override fun addPassword(value: String, pwdId: Int) {
        TODO("Not yet implemented")
    }

    override fun remoteCheck() {
        // The note is cleared before the TCP check starts.
        et_note.setText("", TextView.BufferType.EDITABLE)
        remoteCheckByTcp()
    }

    fun remoteConnect() {
        val isConnect = mTcpClient2!!.connectStatus
        LogUtil.i("TcpClient2", "isconnect == $isConnect")
        // The prefix picks the remote channel: "4_" for Wi-Fi with delayed sync, "5_" for any LoRa
        // lock, otherwise "3_". For example, lock 27 on LoRa sends "5_27".
        var type = if (isWifi == 1 && syncWay == SYNC_DELAY) "4_" else "3_"
        if (lora_id != "0") {
            type = "5_"
        }
        if (!isConnect) {
            // Connects first when the socket is down. Otherwise the same client sends on its open
            // connection.
            mTcpClient2!!.connectServerAndSendData(type + lock_id)
        } else {
            mTcpClient2!!.sendData(type + lock_id)
        }
        // If no reply has arrived within 31 s and the activity still exists, the attempt is
        // treated as failed. An earlier attempt's timeout is dropped first.
        tv_sure.removeCallbacks(remoteTimeout)
        tv_sure.postDelayed(remoteTimeout, 31000)
    }

    /**
     * Kept as one instance so that removeCallbacks in remoteConnect can match and cancel it.
     */
    private val remoteTimeout = Runnable {
        remoteFail()
    }

    /**
     * Releases the socket and reports failure only if no reply has arrived and the activity still
     * exists.
     */
    fun remoteFail() {
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
        }
    }

    override fun update(updateData: BaseData<LockInfo>) {
    }

    /**
     * Acts only when is_update is 1. All packets are kept, the first one is written with order set
     * to 1, and the BLE_SYNC_MANAGER_SUC events send the rest.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (updateData.is_update == 1) {
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)
            info!!.clear()
            info!!.add(updateData.sendLockData[0])
            if (MyApp.instance?.globalConnect(mac, localClassName)!!) {
                if (info!!.isNotEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }
    }

    override fun sync() {
        // The remote path shows progress and waits for the TCP reply.
        showProgressDialog("")
        remoteCheckByTcp()
    }

    /**
     * A new remote attempt starts by clearing isRemoteSuccess. The client is created once and
     * reused, so later attempts only reconnect or resend.
     */
    fun remoteCheckByTcp() {
        isRemoteSuccess = false
        if (mTcpClient2 == null) {
            mTcpClient2 = TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Only messages with what 1001 carry a reply. obj holds the status string.
                    if (msg.what == 1001) {
                        isRemoteSuccess = true
                        LogUtil.i("api", "data ==== ${msg.obj}")
                        when (msg.obj) {
                            "1" -> {
                                // On success the screen finishes after 2 s and flags the list for
                                // refresh.
                                et_note.postDelayed({
                                    Toast.makeText(this@AddPinAdmianActivity, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                                    MyApp.isDataChangeNeedUpdateList = true
                                    this@AddPinAdmianActivity.finish()
                                    cancelProgressDialog()
                                }, 2000)
                            }

                            "3" -> {
                                releaseAndToast(getString(R.string.gateway_disconnection))
                            }
                            "4" -> {
                                releaseAndToast(getString(R.string.the_door_lock_is_disconnected))

                            }
                            "5" -> {
                                releaseAndToast(getString(R.string.the_channel_is_occupied))
                            }
                            else -> {
                                releaseAndToast(getString(R.string.operation_failed))
                            }
                        }
                    }
                }

            })
            remoteConnect()
        } else {
            remoteConnect()
        }


    }

    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this@AddPinAdmianActivity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the success toast and closes the screen.
     */
    override fun notifySuccess() {
        Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Clears progress and toasts the message after the base handling.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Asks presenter2 for the manager sync of this lock behind a progress dialog.
     */
    fun syncByBle() {
        showProgressDialog("")
        presenter2.syncManager(uid!!, lock_id.toString())
    }

    override fun showSuccess(msg: String) {
        // The note field is cleared before acting on the route.
        et_note.setText("", TextView.BufferType.EDITABLE)
        when (syncWay) {
            // The gateway route needs a follow-up gatewaySync before finishing.
            BaseActivity.SYNC_BY_GATEWAY -> {
                gatewaySync()
            }
            BaseActivity.SYNC_BY_BLE -> {
                if (!isAddFail) {
                    Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                }
                MyApp.isDataChangeNeedUpdateList = true
                this@AddPinAdmianActivity.finish()
            }
            // With delayed sync, only locks without Wi-Fi finish here. On Wi-Fi locks this branch
            // does nothing.
            SYNC_DELAY -> {
                if (isWifi == 0) {
                    Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                    MyApp.isDataChangeNeedUpdateList = true
                    this@AddPinAdmianActivity.finish()
                }
            }
            else -> {
                Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                MyApp.isDataChangeNeedUpdateList = true
                this@AddPinAdmianActivity.finish()
            }
        }
    }

    fun gatewaySync() {
        showProgressDialog("")
        // The flag is 0 for Wi-Fi locks and 1 otherwise.
        val flag = if (isWifi == 1) 0 else 1
        presenter2.syncPwdAndCard(uid!!, lock_id, flag, 0, isWifi)
    }

    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        // The TCP client may never have been created, so the safe call skips release in that case.
        mTcpClient2?.release()
    }

    override fun onStop() {
        super.onStop()
        // Registration happens lazily in addPwd/sync. It is dropped on stop and restored in
        // onRestart so BLE events are only handled while visible.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Handles the Bluetooth events in order: support, scan, connect, notify, write, reply. Each
     * failure before the write shows the error dialog and deletes the server record through
     * deleteAddFailPwd.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        val type = notify.type
        if (type == Constants.BLE_SPPORT) {
            MyApp.instance!!.startScanBle(mac, localClassName)
        } else if (type == Constants.BLE_UNSPPORTS) {
            showBleWorngDialog(true)
            deleteAddFailPwd()
        } else if (type == Constants.BLE_SCAN_FAIL) {
            showBleWorngDialog(true)
            deleteAddFailPwd()
        } else if (type == Constants.BLE_SCAN_SUCCESS) {
        } else if (type == Constants.BLE_CONNECT_SUC) {
            if (info!!.isNotEmpty()) {
                Thread.sleep(200)
                // An add enables notifications and writes on BLE_NOTIFY_SUC; a sync (overLengthList
                // filled) writes its first packet as a manager sync, as sync() does when connected.
                if (overLengthList!!.isEmpty()) MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                else MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
            } else {
                showBleWorngDialog(true)
            }
        } else if (type == Constants.BLE_CONNECT_FAIL) {
            showBleWorngDialog(true)
            deleteAddFailPwd()
        } else if (type == Constants.BLE_CONNECT_DISCON) {
            cancelProgressDialog()
        } else if (type == Constants.BLE_SYNC_MANAGER_SUC) {
            showProgressDialog("添加中")
            // A packet counts as done only when its progress reaches its total. For example, with
            // three packets: after the first, order goes 1→2 and packet 2 is written; after the
            // second, 2→3 and packet 3 is written; after the third, order equals the size, so
            // syncNotify runs.
            if (notify.currentPro == notify.totalPro) {
                if (order == overLengthList!!.size) {
                    presenter2.syncNotify(uid!!, lock_id.toString())
                }
                if (overLengthList!!.size > 0 && order < overLengthList!!.size) {
                    order++
                    info!!.clear()
                    info!!.add(overLengthList!![order - 1])
                    Thread.sleep(1000)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                    return
                }
                // Moves order past the size, so a repeated completion event cannot call syncNotify
                // again.
                order++
            }

        } else if (type == Constants.BLE_SYNC_MANAGER_FAIL) {
            showBleWorngDialog(true)
            deleteAddFailPwd()
        } else if (type == Constants.BLE_NOTIFY_FAIL) {
            cancelProgressDialog()
        } else if (type == Constants.BLE_NOTIFY_SUC) {
            // Writes the add packets stored in info, with results reported as
            // BLE_ADD_PSWD_SUC/FAIL.
            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_ADD_PSWD_SUC, Constants.BLE_ADD_PSWD_FAIL)
        } else if (type == Constants.BLE_ADD_PSWD_SUC) {

        } else if (type == Constants.BLE_ADD_PSWD_FAIL) {
            showBleWorngDialog(false)
            cancelProgressDialog()
            deleteAddFailPwd()
        } else if (type == Constants.BLE_NOTIFY_DATA) {
            val bytes = notify.byteData
            val data = ByteTool.bytesToHex(bytes!!)
            LogUtil.i("api", "data == $data")
            // The lock's reply is compared as hex against one fixed value. Only an exact match
            // confirms the add to the server; any other notification deletes the record.
            if (data == "4c000b020a0103020067a9") {
                presenter1.passwordCallback(uid!!, mac_id!!, pwdId, "add", 1)
            } else {
                cancelProgressDialog()
                deleteAddFailPwd()
            }
        }
    }

    /**
     * Returns true as soon as any adjacent pair differs by something other than +1. For example,
     * "123456" gives false and "123457" gives true. Null or a length other than 6 gives false.
     */
    fun checkIsPwdNotIncreasing(pwd: String?): Boolean {
        var flag = false
        if (pwd != null && pwd.length == 6) {
            //增序
            for (i in 1..5) {
                if (pwd[i] - pwd[i - 1] != 1) {
                    flag = true
                    break
                }
            }
        } else {
            flag = false
        }
        return flag
    }

    /**
     * Returns false for a strict ascending run ("345678") or descending run ("654321"), otherwise
     * true. Each character is converted with toInt, and null or a wrong length gives false.
     */
    fun checkIsPwdNotDecreasing(pwd: String?): Boolean {
        if (pwd != null && pwd.length == 6) {
            val pwdList = pwd.map {
                it.toString().toInt()
            }
            return if ((pwdList.indices).all { pwdList[it] == pwdList[0] + it }) {
                //递增
                false
            } else !(pwdList.indices).all { pwdList[it] == pwdList[0] - it } //递减
        } else {
            return false
        }
    }

    /**
     * Returns true only when all six characters match the first. For example, "777777" gives true,
     * and "777778" breaks out of the loop with false.
     */
    fun checkIsPwdSameNum(pwd: String?): Boolean {
        var flag = false
        if (pwd != null && pwd.length == 6) {
            val firstNum = pwd[0]
            //检查是否全是重复数字
            for (i in 1..5) {
                if (pwd[i] != firstNum) {
                    flag = false
                    break
                } else {
                    flag = true
                }
            }
        } else {
            flag = false
        }
        return flag
    }

    fun deleteAddFailPwd() {
        // The flag is set even when there is no server record, so the success toast is still
        // suppressed.
        isAddFail = true
        if (pwdId != 0) {
            presenter4.deletePassword(uid!!, mac_id!!, pwdId)
        }
    }

}
