/*
 * Reads and sets a lock's clock, picking a LoRa, gateway or direct presenter path from the intent
 * extras and the user's dialog choice. Presenter callbacks getTime and syncTime store one LockInfo
 * in infos, record the step, register for EventBus and write it to the lock over BLE through
 * MyApp. If the lock is not yet connected, acceptEvent finishes the same write on BLE_CONNECT_SUC,
 * keyed on step. Time replies, from BLE notifications or showDataTime, are parsed for field "2a"
 * and shown with a once-per-second Timer. The Timer runs until cancelFlag, set by either button or
 * onStop, is seen.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.GatewaySyncPresenter
import com.rennovo.xyyd.mvp.presenter.LockSettingPresenter
import com.rennovo.xyyd.mvp.view.GatewaySyncView
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_lock_time.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.setTextColorResource

/**
 * Serves as the view for both LockSettingPresenter and GatewaySyncPresenter, so callbacks from
 * either one land here.
 */
class LockTimeActivity : BaseActivity(), LockSettingView.View,GatewaySyncView.View{
    override fun remoteCheck() {
        // A remote check only ends the progress dialog; nothing else changes.
        cancelProgressDialog()
    }


    //接收锁时间的时候
    private var STEP_GET = 0
    private var uid: Int = 0
    /**
     * Set true by both buttons and by onStop, which stops the running ticker on its next tick. Set
     * false again only when a new time is parsed and shown.
     */
    private var cancelFlag: Boolean = false
    var mac: String? = ""
    /**
     * Reset to 0 on BLE_NOTIFY_SUC; otherwise read and written only through its accessors.
     */
    private var datalength: Int = 0
    private var isLadder: Int = 0
    private var lock_id: Int = 0

    val presenter: LockSettingPresenter by lazy { LockSettingPresenter() }
    private var gate: Int = 0
    /**
     * Holds at most the one LockInfo handed over by the last getTime or syncTime, and is passed as
     * is to writeIntoDevice.
     */
    private var infos = ArrayList<LockInfo>()
    val presenter2: GatewaySyncPresenter by lazy { GatewaySyncPresenter() }   //网管同步的P
    /**
     * Chooses which write the BLE_CONNECT_SUC event performs: a data request for STEP_GET, a time
     * reset for STEP_SET.
     */
    private var step = STEP_GET
    private val STEP_SET = 1
    /**
     * "0" selects the non-LoRa paths. A missing "lora" extra gives null, which is not "0", so it
     * takes the LoRa path.
     */
    private var lora_id: String? = "0"

    /**
     * Cleared to an empty string on BLE_NOTIFY_SUC, alongside datalength.
     */
    private var result: String = ""

    // The ticker of the reading shown, cancelled when a new reading starts its own.
    private var ticker: Timer? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_lock_time
    }

    /**
     * Integer extras default to 0, so a missing "gate" means direct (non-gateway) access.
     */
    override fun initIntentData(intent: Intent) {
        mac = intent.getStringExtra("mac")
        isLadder = intent.getIntExtra("ladder", 0)
        lora_id = intent.getStringExtra("lora")
        gate = intent.getIntExtra("gate", 0)
        lock_id = intent.getIntExtra("id", 0)
    }

    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        tv_tittle.text = getString(R.string.lock_clock)
        extendView(naviView)
        rl_back.setOnClickListener { finish() }

        // Reads the time by LoRa if lora_id is set; otherwise directly when gate is 0, or else
        // through a dialog offering gateway or direct.
        tv_get.setOnClickListener {
            cancelFlag = true
            if (lora_id == "0") {
                if (gate == 0) {
                    showProgressDialog("")
                    presenter.getLockTime(uid)
                } else {
                    showSelectDialog(SELECT_TYPE_READ, SELECT_WAY_GATE)
                    // The listener is assigned after the dialog is shown; onChoose reads syncWay
                    // to choose the gateway presenter or the lock presenter.
                    syncListener = (object : SyncListener {
                        override fun onChoose() {
                            showProgressDialog("")

                            if(syncWay == SYNC_BY_GATEWAY){
                                presenter2.gatewayReadTime(uid, mac!!)
                            }else{
                                presenter.getLockTime(uid)
                            }
                        }
                    })
                }
            } else {
                showProgressDialog("")
                presenter.getTimeLora(uid, mac!!)
            }
        }

        // Follows the same three-way choice as tv_get, but sends the sync (write) requests.
        tv_set.setOnClickListener {
            cancelFlag = true
            if (lora_id == "0") {
                if (gate == 0) {
                    showProgressDialog("")
                    presenter.syncTime(uid, mac!!)
                } else {
                    showSelectDialog(SELECT_TYPE_WRITE, SELECT_WAY_GATE)

                    syncListener = (object : SyncListener {
                        override fun onChoose() {
                            showProgressDialog("")

                            if(syncWay == SYNC_BY_GATEWAY){
                                presenter2.gatewaySyncTime(uid, mac!!)
                            }else{
                                presenter.syncTime(uid, mac!!)
                            }
                        }
                    })
                }

            } else {
                showProgressDialog("")
                // read the lock time back 10 s after the LoRa sync request
                tv_set.postDelayed(Runnable { presenter.getTimeLora(uid, mac!!) }, 10000)
                // The sync request goes out right after the delayed read-back is queued, so the
                // read-back runs whatever the sync returns.
                presenter.syncTimeLora(uid, mac!!)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistered when paused, and registered again in onResume or by the next
        // getTime/syncTime.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // The ticker sees the flag on its next tick and cancels itself, so no updates run while
        // stopped.
        cancelFlag = true
    }

    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Once the ticker has stopped, the old time is stale, so the placeholder text and grey
        // colour are restored.
        tv_time.setText("----/--/-- --:--:--")
        tv_time.setTextColor(Color.parseColor("#BBBBBB"))
    }

    /**
     * Presenter callback carrying the set-time command. If globalConnect reports a connection, the
     * command is written here; otherwise the BLE_CONNECT_SUC event writes it.
     */
    override fun syncTime(info: LockInfo) {
        /**
         * 锁时间
         */
        infos.clear()
        infos.add(info)
        step = STEP_SET

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (MyApp.instance!!.globalConnect(mac!!,localClassName)) {
            // Blocks whichever thread delivers this callback for 300 ms before the write.
            Thread.sleep(300)
            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_RESETTIME_SUC, Constants.BLE_RESETTIME_FAIL)
        }
    }

    /**
     * Same flow as syncTime, but the lock's notifications are enabled before the request. The
     * reply then arrives as BLE_NOTIFY_DATA.
     */
    override fun getTime(info: LockInfo) {

        infos.clear()
        infos.add(info)
        step = STEP_GET

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
       if (MyApp.instance!!.globalConnect(mac!!,localClassName)) {
           MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            Thread.sleep(300)
            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_REQUEST_DATA_SUC, Constants.BLE_REQUEST_DATA_FAIL)
        }
    }

    override fun showDataTime(timeData: String) {
        // A time reply from a presenter is shown through the same parser as a BLE notification.
        dealDataAndShowTime(timeData)
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
    }

    override fun setUpdateSuccess() {
        TODO("Not yet implemented")
    }

    override fun resetLock(list: List<LockInfo>) {

    }

    override fun resetSucceed() {
    }

    fun getUid(): Int {
        return uid
    }

    fun setUid(uid: Int) {
        this.uid = uid
    }

    fun getGate(): Int {
        return gate
    }

    fun setGate(gate: Int) {
        this.gate = gate
    }

    fun getLock_id(): Int {
        return lock_id
    }

    fun setLock_id(lock_id: Int) {
        this.lock_id = lock_id
    }






    /**
     * Runs on the main thread, so the 300 ms sleeps in the connect branch block the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            Constants.BLE_SPPORT -> {
                // Bluetooth is available, so a scan for this lock's mac starts; BLE_SCAN_SUCCESS
                // then stops the scan.
                MyApp.instance!!.startScanBle(mac!!,localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_FAIL -> {
                showFailAndRetry(false)
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_SUCCESS -> {
                MyApp.instance!!.cancelScanBle()
            }
            Constants.BLE_CONNECT_SUC -> {
                // The pending command is written once connected, with the success and failure
                // codes that come back as later events.
                if (step == STEP_GET) {
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_REQUEST_DATA_SUC, Constants.BLE_REQUEST_DATA_FAIL)
                } else {
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_RESETTIME_SUC, Constants.BLE_RESETTIME_FAIL)
                }
            }
            Constants.BLE_REQUEST_DATA_SUC -> {
                cancelProgressDialog()
            }
            Constants.BLE_REQUEST_DATA_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_CONNECT_FAIL -> {
                cancelProgressDialog()
            }

            Constants.BLE_CONNECT_DISCON -> {
                // Notifications are removed on disconnect; getTime or BLE_CONNECT_SUC enables them
                // again.
                MyApp.instance!!.removeNotify(MyApp.globalLock!!.bledevice)
                cancelProgressDialog()
            }
            Constants.BLE_RESETTIME_SUC -> {
                infos.clear()
                cancelProgressDialog()
                // After a successful reset the time is read back. That leads to getTime, which
                // sets step back to STEP_GET.
                presenter.getLockTime(uid)
            }
            Constants.BLE_RESETTIME_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_DATA -> {
                val byteData = notify.byteData
                LogUtil.i("api", "data === " + ByteTool.bytesToHex(byteData!!))
                // The raw bytes are converted to hex because dealDataAndShowTime parses hex
                // strings.
                dealDataAndShowTime(ByteTool.bytesToHex(byteData))
            }
            Constants.BLE_NOTIFY_SUC -> {
                // Clears result and datalength when notifications are switched on, before any
                // reply arrives.
                result = ""
                datalength = 0
                LogUtil.i("api", "notify---success -----")
            }
        }
    }


    fun getResult(): String {
        return result
    }

    fun setResult(result: String) {
        this.result = result
    }

    fun getDatalength(): Int {
        return datalength
    }

    fun setDatalength(datalength: Int) {
        this.datalength = datalength
    }

    fun getCancelFlag(): Boolean {
        return cancelFlag
    }

    fun setCancelFlag(cancelFlag: Boolean) {
        this.cancelFlag = cancelFlag
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Any presenter error also closes the progress dialog.
        cancelProgressDialog()
    }

    // shows the lock time from field "2a" and keeps it ticking once per second until cancelFlag is set
    private fun dealDataAndShowTime(resul : String){
        cancelProgressDialog()
        // A null mapStr throws here; a missing or empty "2a" leaves the display and any running
        // ticker unchanged.
        val toObject = ProtocalUtils.parse16ToObject(resul)
        val mapStr = toObject.mapStr
        val s = mapStr!!["2a"]
        if (!Util.isEmpty(s)) {
            // Cleared before the new Timer starts, otherwise it would cancel itself on its first
            // tick.
            cancelFlag = false
            var str = reverseHighAndLow(s!!)
            // The field is little-endian, for example "78563412" becomes "12345678", which parses
            // as 305419896.
            var nowTimeStamp = Integer.parseInt(str, 16)
            tv_time.text =Util.Integer2String(nowTimeStamp,8)
            tv_time.setTextColorResource(R.color.main_color3)


            // TimerTask runs off the main thread, so the view update goes through runOnUiThread.
            // Each display starts its own Timer, which stops when cancelFlag is seen or when the
            // next display cancels it, so only one ticks at a time.
            ticker?.cancel()
            val timer = Timer()
            ticker = timer
            // Period 1000 ms with delay 0, so the first tick runs at once and the shown value
            // moves one ahead immediately.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (getCancelFlag()){
                        timer.cancel()
                    }
                    // Only the Timer thread changes this captured value; the UI thread only reads
                    // it for display.
                    nowTimeStamp ++
                    runOnUiThread { tv_time.text = Util.Integer2String(nowTimeStamp,8) }
                }
            },0,1000)



        }
    }

    // reverses the byte order of a hex string (little endian to big endian)
    private fun reverseHighAndLow(data: String): String {
        // Moves the last two characters to the front and recurses on the rest, so "A1B2C3" gives
        // "C3B2A1". It expects an even number of hex digits.
        return if (data.isEmpty()) {
            ""
        } else {
            val lastTwo = data.substring(data.length - 2, data.length)
            val front = data.substring(0, data.length - 2)
            lastTwo + reverseHighAndLow(front)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // The activity stays registered through getTime or syncTime, so it is unregistered here
        // too.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

}
