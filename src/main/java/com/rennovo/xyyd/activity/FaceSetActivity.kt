/*
 * Collects a face entry (a note, a numeric face id, and either a permanent or a time-limited
 * window) and submits it through FacePresenter, then gets it to the lock by TCP confirmation,
 * Bluetooth writes or a plain server call. When lora_id is not "0" the entry goes straight to
 * emFace; otherwise a sync dialog picks the route and sets isBleWay or isGateWay. Presenter
 * callbacks such as showAddFaceId, showFaceBleBean, showBleInfoList and addOrDeletePwd start each
 * next step. Bluetooth progress returns as EventBus Notify events handled in acceptEvent, which
 * walks mList pair by pair using nowInfo and step. TCP replies arrive as Handler messages whose
 * what is 1001.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.exception.BleException
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.FacePresenter
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util

import java.util.Date

import kotlinx.android.synthetic.main.activity_face_set.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  人脸添加
 */
class FaceSetActivity:BaseActivity(),FaceView.View{

    /**
     * When this is 3, every emFace call passes 1 as its third argument; any other value passes 0.
     */
    var feature_version: Int=0
    val presenter by lazy { FacePresenter() }
    var uid: Int? = 0
    var lock_id: Int? = 0
    var lora_id: String? = ""
    var mac: String? = ""
    /**
     * True selects the permanent window, which sends s and e as 0; false reads them from the
     * tv_from and tv_to text.
     */
    var isForever = true
    var s = 0
    var e = 0
    /**
     * Index into mList of the entry currently being written over Bluetooth.
     */
    var nowInfo = 0
    /**
     * When this is 1, the final chunk of a BLE_SET_SUC write resets it to 0 and asks the presenter
     * for syncAllFace instead of advancing through mList.
     */
    var isFirst:Int = 0
    /**
     * Half of the current mList pair: 0 means part one was the last write, so the next finished
     * write sends part two; 1 means part two was sent, so the next one moves nowInfo on.
     */
    var step = 0
    /**
     * Set by showAddFaceId and later passed to addFacePwd once the lock's notify data starts with
     * the 9400 key.
     */
    var addFaceGenerateId = 0
    /**
     * Set only by the sync dialog's Bluetooth choice; showAddFaceId checks it before any other
     * route.
     */
    var isBleWay = false
    var isGate = 0
    /**
     * Set only by the sync dialog's gateway choice; it also picks the "3_" TCP prefix in
     * remoteConnect.
     */
    var isGateWay = false
    var mTcpClient2: TcpClient2? = null
    /**
     * Cleared at the start of each TCP check and set by any reply with what 1001, so the timeout
     * stays quiet once the server has answered, even with a failure code.
     */
    var isRemoteSuccess = false
    /**
     * Kept in a field so the MTU callback can write the string after the asynchronous MTU change.
     */
    var mBleStr: String = ""
    var count = 0
    var mList: MutableList<FaceBleBean>? = arrayListOf()
    /**
     * Cleared in onDestroy so a timeout that fires after the screen is gone shows nothing.
     */
    var isAlive = true
    var dataLength = 0
    var overLengthList: ArrayList<LockInfo>? = arrayListOf()
    var order = 0
    var is_show = 0


    /**
     * Missing int extras become 0. Missing lora or mac extras stay null; a null lora_id is not
     * equal to "0", so that entry takes the TCP route.
     */
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id", 0)
        feature_version = intent.getIntExtra("version", 0)
        lora_id = intent.getStringExtra("lora")
        isGate = intent.getIntExtra("isGate", 0)
        mac = intent.getStringExtra("mac")
        is_show=intent.getIntExtra("show",0)
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_face_set
    }




    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        iv_add.visibility = View.GONE
        iv_back.setOnClickListener { finish() }
        tv_history.setOnClickListener {
            // The chosen history entry comes back through onActivityResult, which fills ed_id.
            startActivityForResult(Intent(this, FaceHistoryActivity::class.java), Constants.REQUEST_STRING)
        }
        tv_tittle.text = getString(R.string.face_remote)
        //添加点击事件
        tv_normal.setOnClickListener {
            isForever = true
            showNormal()
        }
        tv_admin.setOnClickListener {
            isForever = false
            showAdmin()
        }
        tv_normal.text = getString(R.string.time_limit_forever)
        tv_admin.text = getString(R.string.time_limit_tl)
        // Validation runs in order, note first and then id, and stops at the first failure with a
        // toast.
        tv_sure.setOnClickListener {
            if (isForever) {
                s = 0
                e = 0
            } else {
                s = Util.String2Integer(tv_from.text.toString(), 1)
                e = Util.String2Integer(tv_to.text.toString(), 1)
            }
            val note = ed_note.text.toString()
            if (Util.isEmpty(note)) {
                Toast.makeText(this, getString(R.string.set_note_name), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val faceId = ed_id.text.toString()
            LogUtil.i("api", "i == $faceId is ==${Util.isEmpty(faceId)}  is === ${Util.isOnNum(faceId)} ")
            // The id must be non-empty and pass Util.isOnNum before faceId.toInt() is called
            // further down.
            if (Util.isEmpty(faceId) || !Util.isOnNum(faceId)) {
                Toast.makeText(this, getString(R.string.face_id_hint), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }


                closeKeyBord(ed_note, this)
                // On this route, the presenter's showAddFaceId callback finds isBleWay and
                // isGateWay false and lora_id not "0", so it goes on to remoteCheckByTcp.
                if (lora_id != "0") {
                    if (feature_version == 3)
                        presenter.emFace(uid!!, lock_id!!, 1, faceId.toInt(), note, s.toString(), e.toString(), 1)
                    else
                        presenter.emFace(uid!!, lock_id!!, 0, faceId.toInt(), note, s.toString(), e.toString(), 1)
                    showProgressDialog("")
                } else {
                    showSyncDialog(faceId.toInt(), note)
                }


        }
        //初始化为永久期限
        showNormal()
    }

    /**
     * Releases the TCP client and clears isAlive, so a pending timeout does nothing visible.
     */
    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        mTcpClient2?.release()
    }

    /**
     * While paused no Notify events arrive. Registration happens again only through the sync
     * dialog's Bluetooth choice or addOrDeletePwd.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * 展示是否同步弹窗
     */
    fun showSyncDialog(id: Int, note: String) {
        // The dialog sets syncWay, and onChoose then picks a route from it.
        showFaceSyncDialog(isGate,false,is_show)
        syncListener = object : SyncListener {
            override fun onChoose() {
                LogUtil.i("api", "suc ==== ${syncWay}")
                // Registers with EventBus before calling emFace, so the Bluetooth Notify events
                // that follow reach acceptEvent.
                if (syncWay == SYNC_BY_BLE) {
                    if (!EventBus.getDefault().isRegistered(this@FaceSetActivity))
                        EventBus.getDefault().register(this@FaceSetActivity)
                    isBleWay = true
                    if (feature_version == 3) {
                        presenter.emFace(uid!!, lock_id!!, 1, id, note, s.toString(), e.toString())
                    } else {
                        presenter.emFace(uid!!, lock_id!!, 0, id, note, s.toString(), e.toString())
                    }
                    showProgressDialog("")
                } else if (syncWay == SYNC_BY_GATEWAY) {
                    // The gateway route passes 0 and 1 as extra emFace arguments and confirms the
                    // result over TCP with the "3_" prefix.
                    isGateWay = true
                    val isLocal = if (feature_version == 3) 1 else 0
                    presenter.emFace(uid!!, lock_id!!, isLocal, id, note, s.toString(), e.toString(), 0, 1)
                    showProgressDialog("")
                } else {
                    if (feature_version == 3) {
                        presenter.emFace(uid!!, lock_id!!, 1, id, note, s.toString(), e.toString())
                    } else {
                        presenter.emFace(uid!!, lock_id!!, 0, id, note, s.toString(), e.toString())
                    }
                    showProgressDialog("")
                }
            }
        }
    }

    override fun showFaceList(list: BaseList<FaceBean>) {


    }


    /**
     * Works only when globalConnect returns true. It raises the MTU to 250 and splits writes at
     * 247 bytes, then writes mBleStr, and BLE_SET_SUC or BLE_SET_FAIL comes back to acceptEvent.
     */
    override fun showFaceBleBean(bleStr: String) {
        mBleStr = bleStr
        if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
            LogUtil.i("api", "connnect suc11")
            BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice, 250, object : BleMtuChangedCallback() {
                override fun onSetMTUFailure(exception: BleException) {
                    LogUtil.i("api", "exc -- == --- $exception")
                }

                override fun onMtuChanged(mtu: Int) {
                    LogUtil.i("api", "SETmtu suc")
                    BleManager.getInstance().setSplitWriteNum(247)
                    MyApp.instance!!.writeReadyStringIntoDevice(MyApp.globalLock!!.bledevice!!, mBleStr,
                            Constants.BLE_SET_SUC, Constants.BLE_SET_FAIL)
                }
            })
        }
    }




    /**
     * Routes are checked in order: Bluetooth sync, then a non-"0" lora_id, then gateway, and
     * otherwise the screen finishes at once with result 1001.
     */
    override fun showAddFaceId(addFaceGenerateId: Int) {
        this.addFaceGenerateId = addFaceGenerateId
        LogUtil.i("api", "is === $isBleWay  IS === $isFirst")
        if (isBleWay) {
            presenter.syncAllFace(uid!!, lock_id!!, isFirst)
        } else if (lora_id != "0") {
            remoteCheckByTcp()
        } else if (isGateWay) {
            remoteCheckByTcp()
        } else {
            cancelProgressDialog()
            setResult(1001)
            MyApp.isDataChangeNeedUpdateList = true
            finish()
        }
    }

    /**
     * Sends the prefix followed by the lock id, for example "3_12" for lock 12 through the gateway
     * or "5_12" otherwise. It connects first if the client reports no connection.
     */
    fun remoteConnect() {
        val prefix = if (isGateWay) "3_" else "5_"
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData("$prefix$lock_id")
        } else {
            mTcpClient2!!.sendData("$prefix$lock_id")
        }
        // Timeout: after 31 s, remoteFail reports failure unless a reply has set isRemoteSuccess
        // or isAlive is false. It replaces an earlier attempt's timeout.
        tv_sure.removeCallbacks(timeout)
        tv_sure.postDelayed(timeout, 31000L)
    }

    /**
     * Kept as one field so removeCallbacks can cancel the same Runnable that postDelayed
     * scheduled.
     */
    val timeout = Runnable { remoteFail() }

    /**
     * Does nothing if a reply already arrived or the activity was destroyed; otherwise it
     * dismisses progress, releases the client and shows a failure toast.
     */
    fun remoteFail() {
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The TCP client and its Handler are created only once per activity, and later checks reuse
     * them. A Handler built with no arguments uses the looper of the thread that creates it.
     */
    fun remoteCheckByTcp() {
        isRemoteSuccess = false
        if (mTcpClient2 == null) {
            mTcpClient2 = TcpClient2(Config.TCP_HOST,
                    Config.TCP_PORT, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Messages with any other what are ignored and leave the timeout running.
                    if (msg.what == 1001) {
                        isRemoteSuccess = true
                        LogUtil.i("api", "data ==== ${msg.obj}")
                        // "1" closes the screen with result 1001 and flags the list for refresh.
                        // "3", "4" and "5" map to the gateway-disconnected, lock-disconnected and
                        // channel-busy messages, and anything else shows the generic failure.
                        when (msg.obj) {
                            "1" -> {
                                cancelProgressDialog()
                                setResult(1001)
                                MyApp.isDataChangeNeedUpdateList = true
                                finish()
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

    /**
     * Shared failure exit for TCP replies: it dismisses progress, drops the connection and shows
     * msg.
     */
    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Ends the same way as a TCP "1" reply: result 1001 and a flag asking the list to reload.
     */
    override fun notifySuccess() {
        cancelProgressDialog()
        setResult(1001)
        MyApp.isDataChangeNeedUpdateList = true
        finish()
    }

    override fun showSuccess(msg: String) {
    }

    /**
     * Dismisses progress after the base handling, so a failed request does not leave the spinner
     * showing.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }



    /**
     * 显示永久期限
     */
    fun showNormal() {
        // Bold, larger text and a visible underline mark the active tab, and the time rows are
        // hidden because a permanent entry sends s and e as 0.
        tv_normal.textSize = 16f
        tv_admin.textSize = 14f
        tv_normal.setTypeface(Typeface.DEFAULT_BOLD) //设置字体（正常/加粗）
        tv_admin.setTypeface(Typeface.DEFAULT) //设置字体（正常/加粗）
        v_normal.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        //隐藏时间
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
    }

    /**
     * 显示限时期限
     */
    fun showAdmin() {
        // Mirrors showNormal for the time-limited tab and fills in default times each time it is
        // selected.
        tv_normal.textSize = 14f
        tv_admin.textSize = 16f
        tv_normal.setTypeface(Typeface.DEFAULT) //设置字体（正常/加粗）
        tv_admin.setTypeface(Typeface.DEFAULT_BOLD) //设置字体（正常/加粗）
        v_normal.visibility = View.INVISIBLE
        v_admin.visibility = View.VISIBLE
        //显示时间
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        showTime()
    }


    var startTime: String = "0"
    var endTime: String = "0"
    /**
     * 展示时间
     */
    fun showTime() {
        // Start is now and end is now plus 86,400,000 ms, which is 24 hours. Each label keeps the
        // first 14 characters of the formatted date and appends "00:00", while the pickers open
        // from the full values.
        startTime = Util.getFormatDate(Date(), 1)
        endTime = Util.getFormatDate(System.currentTimeMillis() + 86400000, 1)
        tv_from.text = startTime.substring(0, 14) + "00:00"
        tv_to.text = endTime.substring(0, 14) + "00:00"
        fl_from.setOnClickListener {
            Util.onHourMimuteTimePickerAndSubMinute(this, tv_from, startTime)
        }
        fl_to.setOnClickListener {
            Util.onHourMimuteTimePickerAndSubMinute(this, tv_to, endTime)
        }
    }
    /**
     * Only result 1001 from the history screen is used here, and its data is expected to carry an
     * "id" extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_STRING && resultCode == 1001) {
            val id = data!!.getIntExtra("id", 0)
            ed_id.setText(id.toString(), TextView.BufferType.EDITABLE)
        }
    }

    override fun showDecryptResult(result: String) {
        TODO("Not yet implemented")
    }


    /**
     * Replaces info with the new list and, if the lock connects, blocks the calling thread for 300
     * ms before writing it. BLE_ADD_PSWD_SUC or BLE_ADD_PSWD_FAIL then comes back to acceptEvent.
     */
    override fun addOrDeletePwd(list: MutableList<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        info!!.clear()
        info!!.addAll(list)
        if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
            if (info!!.isNotEmpty()) {
                Thread.sleep(300)
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!,
                        Constants.BLE_ADD_PSWD_SUC, Constants.BLE_ADD_PSWD_FAIL)
            }


        }
    }

    var info: ArrayList<LockInfo>? = arrayListOf()

    override fun addFace(list: MutableList<LockInfo>, face_id: Int) {
        TODO("Not yet implemented")
    }


    /**
     * Delivered on the main thread, so the UI calls in every branch can run directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        val type=notify.type
        //蓝牙相关
        when (type) {
            // Starts a scan for this screen's mac; the results come back as further Notify types.
            Constants.BLE_SPPORT -> {
                //开启扫描
                MyApp.instance!!.startScanBle(mac!!, localClassName)

            }
            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog(true)
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(true)
            }
            Constants.BLE_SCAN_SUCCESS -> {

            }
            // After a connect it sets the MTU and enables notifications, and BLE_NOTIFY_SUC then
            // starts the mList writes.
            Constants.BLE_CONNECT_SUC -> {
                BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice, 250, object : BleMtuChangedCallback() {
                    override fun onSetMTUFailure(exception: BleException) {
                        LogUtil.i("api", "exc -- == --- $exception")
                    }

                    override fun onMtuChanged(mtu: Int) {
                        BleManager.getInstance().setSplitWriteNum(247)
                        MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                        LogUtil.i("api", "SETmtu suc")
                    }
                })
            }
            Constants.BLE_CONNECT_FAIL -> {
                //蓝牙连接失败
                showBleWorngDialog(true)
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            // Acts only on the last chunk of a split write. Example with two entries: [0].one,
            // then [0].two (step 1), then nowInfo 1 and [1].one, then [1].two; after that nowInfo
            // reaches 2, equal to size, and writing stops.
            Constants.BLE_SET_SUC -> {
                if (notify.currentPro == notify.totalPro) {
                    if (isFirst==1) {
                        isFirst=0
                        presenter.syncAllFace(uid!!, lock_id!!, isFirst)
                    } else {
                        if (step == 0) {
                            step = 1
                            MyApp.instance!!.writeReadyStringIntoDevice(MyApp.globalLock!!.bledevice!!,
                                    mList!![nowInfo].two, Constants.BLE_SET_SUC, Constants.BLE_SET_FAIL)
                        } else {
                            step = 0
                            nowInfo++
                            if (nowInfo != mList!!.size) {
                                MyApp.instance!!.writeReadyStringIntoDevice(MyApp.globalLock!!.bledevice!!,
                                        mList!![nowInfo].one, Constants.BLE_SET_SUC, Constants.BLE_SET_FAIL)
                            }
                        }
                    }
                }
            }
            Constants.BLE_ADD_CARD_TWO_FAIL -> {
                cancelProgressDialog()
            }
            // The second write stage succeeded, so the presenter is told through
            // emFaceByBleNotify.
            Constants.BLE_ADD_CARD_TWO_SUC -> {
                presenter.emFaceByBleNotify(uid!!, lock_id!!)
            }
            Constants.BLE_SET_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_ADD_PSWD_SUC -> {
                showProgressDialog("添加中")
            }
            Constants.BLE_ADD_PSWD_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
            // Writes part one of the entry at nowInfo, which is 0 after showBleInfoList, and
            // begins the walk that BLE_SET_SUC continues.
            Constants.BLE_NOTIFY_SUC -> {
                MyApp.instance!!.writeReadyStringIntoDevice(MyApp.globalLock!!.bledevice!!,
                        mList!![nowInfo].one, Constants.BLE_SET_SUC, Constants.BLE_SET_FAIL)
            }
            // The bytes are hex-encoded, so substring(10, 14) covers bytes 5 and 6 (0-based). A
            // match lowers the MTU to 23 with 20-byte writes before addFacePwd, whose list then
            // reaches addOrDeletePwd.
            Constants.BLE_NOTIFY_DATA -> {
                val data = notify.byteData
                val revData = ByteTool.bytesToHex(data!!)
                LogUtil.i("api", "data == $revData")
                val starKey = revData.substring(10, 14)
                if (starKey == "9400") {
                    BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice, 23, object : BleMtuChangedCallback() {
                        override fun onSetMTUFailure(exception: BleException) {
                            LogUtil.i("api", "exc -- == --- $exception")
                        }

                        override fun onMtuChanged(mtu: Int) {
                            BleManager.getInstance().setSplitWriteNum(20)
                            presenter.addFacePwd(uid!!,addFaceGenerateId)
                        }
                    })
                } else if (revData == "4c000b020a0103020067a9") {
                    setResult(1001)
                    MyApp.isDataChangeNeedUpdateList = true
                    finish()

                }
            }
            else -> {
            }
        }

    }

    /**
     * 蓝牙同步数据
     */
    override fun showBleInfoList(list: MutableList<FaceBleBean>) {
        // Resets the walk state so the writes start at entry 0, part one. The MTU change and
        // notifyData that follow lead to BLE_NOTIFY_SUC, which makes the first write.
        mList!!.clear()
        mList!!.addAll(list)
        count = 0
        step = 0
        nowInfo = 0
        if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
            BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice, 250, object : BleMtuChangedCallback() {
                override fun onSetMTUFailure(exception: BleException) {
                    LogUtil.i("api", "exc -- == --- $exception")
                }

                override fun onMtuChanged(mtu: Int) {
                    BleManager.getInstance().setSplitWriteNum(247)
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                    LogUtil.i("api", "SETmtu suc")
                }
            })
        }
    }

    var result: String = ""


}
