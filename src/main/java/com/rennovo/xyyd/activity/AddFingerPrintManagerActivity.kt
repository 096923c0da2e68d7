/*
 * Adds a fingerprint to a lock over BLE and reports each step to the server. An admin first picks
 * either no time limit or a from/to window and must enter a note. A non-admin skips that choice
 * and the request is sent at once. presenter.addFingerprint returns LockInfo records to
 * addFingerprint, which writes them to the lock. If no connection exists yet, acceptEvent first
 * drives scan and connect through EventBus events. Notify frames are joined in result and parsed,
 * and the key id is passed to presenter.getLockCallbackInfo. dealCallbackInfo turns status codes
 * into progress, success or failure, and failures delete the server record through presenter2.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.Toast

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddFingerprintPresenter
import com.rennovo.xyyd.mvp.presenter.ManagerFingerprintPresenter
import com.rennovo.xyyd.mvp.view.AddFingerprintView
import com.rennovo.xyyd.mvp.view.ManagerFingerprintView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util

import kotlinx.android.synthetic.main.activity_add_finger_print_manager.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Date

class AddFingerPrintManagerActivity: BaseActivity(), AddFingerprintView.View,
    ManagerFingerprintView.View {

    /**
     * presenter drives the add flow; presenter2 is used only by removeAddFailFinger to delete a
     * failed fingerprint's record.
     */
    val presenter by lazy{ AddFingerprintPresenter() }
    val presenter2 by lazy{ ManagerFingerprintPresenter() }

    /**
     * mac_id is the raw id sent to the server, while mac is the form derived from it in
     * initIntentData and used for every BLE call.
     */
    var mac_id: String? = "0"
    var uid: Int? = 0
    var manage_id: Int? = 0
    var bluetooth: String? = ""
    var infos: ArrayList<LockInfo>? = ArrayList<LockInfo>()

    /**
     * starTime and endTime stay 0 when no time limit is chosen, and tv_next sends them as they
     * are.
     */
    var starTime = 0
    var endTime = 0
    var start = ""
    var end = ""
    var isTime = false
    var isAdmin: Int? = 0
    /**
     * fingerAddStep counts the intermediate status replies of one attempt, and tv_next resets it.
     */
    var fingerAddStep = 0
    /**
     * A value of 0 means no server record is waiting to be removed on failure.
     */
    var fingerprint_id = 0
    var isNotify = false
    /**
     * result keeps the hex text of notify frames that arrive across several events until a
     * complete message parses.
     */
    var result = ""
    var dataLength = 0
    var mac = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_add_finger_print_manager
    }

    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")

        // Every "FALSE" in mac_id becomes "00". A missing mac_id extra throws here because of the
        // non-null assertion.
        mac = mac_id!!.replace("FALSE","00")

        bluetooth = intent.getStringExtra("bluetooth")

        Log.i("device", "mac = $mac")

        // COS locks expect the MAC address in reversed byte order
        if(bluetooth!!.contains("COS")){
            // The parts are reversed and joined with colons, and the trailing colon is cut off.
            // For example, "AA:BB:CC" becomes "CC:BB:AA", and a value with no colon stays
            // unchanged.
            val buffer = StringBuffer()
            for (part in mac.split(":").reversed()) {
                buffer.append(part)
                buffer.append(":")
            }
            val joined = buffer.toString()
            mac = joined.substring(0, joined.length - 1)
        }

        // Both extras default to 0 when absent, and isAdmin 0 selects the non-admin path in
        // initView.
        manage_id = intent.getIntExtra("manage_id", 0)
        isAdmin = intent.getIntExtra("isAdmin",0)
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        presenter2.attachView(this)


        tv_tittle.text = getString(R.string.add_finger_print)
        iv_back.setOnClickListener {
            finish()
        }
        iv_add.visibility = View.GONE

        uid = UserPreference.getInt(UserPreference.USERID,0)

        // Non-admin users skip the choice screen and go straight to the fingerprint view. The
        // request is sent at once with no time limit and an empty note, once the screen is
        // registered for the BLE events that the request leads to.
        if(isAdmin == 0){
            setNormalView()
            EventBus.getDefault().register(this)
            presenter.addFingerprint(uid!!, mac_id!!,0,0,manage_id!!, "")
        }

        tv_normal.setOnClickListener {
            showNormal()
        }

        tv_admin.setOnClickListener {
            showAdmin()
        }

        tv_normal.text = getString(R.string.time_limit_forever)
        tv_admin.text = getString(R.string.time_limit_tl)

        // With a time limit, the times shown in tv_from and tv_to are read back and converted.
        // With no limit, both stay 0.
        tv_next.setOnClickListener {

            if(isTime){
                start = tv_from.text.toString()
                end = tv_to.text.toString()
                starTime = Util.String2Integer(start, 8)
                endTime = Util.String2Integer(end, 8)
            }else{
                starTime = 0
                endTime = 0
            }

            // Resetting the step makes the first intermediate reply of the new attempt show step
            // 1.
            fingerAddStep = 0

            val  pwd = et_pwd.text.toString()

            // An empty note stops here with a toast, so no request is sent and no progress dialog
            // is shown.
            if(Util.isEmpty(pwd)) {
                Toast.makeText(this, getString(R.string.note_set), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            LogUtil.i("api","s=="+starTime +"  e == " + endTime)

            showProgressMessage("")

            // The non-admin path has already registered in initView, and EventBus rejects a second
            // registration of the same subscriber.
            if(!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)

            presenter.addFingerprint(uid!!, mac_id!!,starTime,endTime,manage_id!!, pwd)
        }

        // Every screen starts in no-limit mode, so isTime is false until the admin tab is tapped.
        showNormal()
    }

    fun setNormalView() {
        ll_first.visibility = View.GONE
        rl_second.visibility = View.VISIBLE
    }

    fun showNormal() {
        v_line.visibility = View.GONE
        v_line2.visibility = View.GONE
        tv_normal.textSize = 16.0f
        tv_admin.textSize = 14.0f
        tv_normal.typeface = Typeface.DEFAULT_BOLD
        tv_admin.typeface = Typeface.DEFAULT
        v_normal.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        isTime = false

        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
    }

    /**
     * Each call sets the window to now through now plus 24 hours (86400 × 1000 ms) and attaches
     * the picker listeners again. tv_next later recomputes both times from the displayed text.
     */
    fun showAdmin() {
        v_line.visibility = View.VISIBLE
        v_line2.visibility = View.VISIBLE
        tv_normal.textSize = 14.0f
        tv_admin.textSize = 16.0f
        tv_normal.typeface = Typeface.DEFAULT
        tv_admin.typeface = Typeface.DEFAULT_BOLD
        v_normal.visibility = View.INVISIBLE
        v_admin.visibility = View.VISIBLE
        isTime = true

        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE

        start = Util.getFormatDate(Date(), 8);
        end = Util.getFormatDate(System.currentTimeMillis() + 86400*1000, 8);
        tv_from.text = start
        tv_to.text = end

        fl_from.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_from, start, object : Util.CallbackListener{
                override fun onPick(time: Int) {
                    starTime = time
                    start = tv_from.text.toString()
                }
            })
        }

        fl_to.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_to, end, object : Util.CallbackListener{
                override fun onPick(time: Int) {
                    endTime = time
                    end = tv_to.text.toString()
                }
            })
        }
    }

    /**
     * infos holds the records of the latest request only. When globalConnect returns false,
     * nothing is written here; the write happens later in the BLE_CONNECT_SUC event instead.
     */
    override fun addFingerprint(list: MutableList<LockInfo>, fingerprint_id: Int) {
        infos!!.clear()
        infos!!.addAll(list)
        this.fingerprint_id = fingerprint_id

        // When globalConnect returns true, the device is already usable and the records are
        // written now.
        if(MyApp.instance!!.globalConnect(mac, localClassName)) {
            if (infos!!.isNotEmpty()) {
                // This blocks the calling thread for 200 ms, the same as the BLE_CONNECT_SUC
                // branch. The write reports back through BLE_ADD_FIN_SUC or BLE_ADD_FIN_FAIL
                // events.
                Thread.sleep(200)

                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_ADD_FIN_SUC, Constants.BLE_ADD_FIN_FAIL)
            }
        }
    }

    override fun deleteFingerprint(list: List<LockInfo>, tag: Int) {
        TODO("Not yet implemented")
    }

    override fun dealCallbackInfo(info: String) {
        // The status code is characters 8 and 9, the fifth byte in hex. info must be at least 10
        // characters long, or substring throws.
        val code = info.substring(8, 10)

        LogUtil.i("finger", "code = $code")

        when(code){
            "00" -> {
                tv_status.text = getString(R.string.add_finger_success)
                iv_finger.setImageResource(R.drawable.right)

                // "00".toInt() gives 0, which is reported as the success code before the list is
                // flagged for refresh and the screen closes.
                presenter.addFingerCallBack(uid!!, fingerprint_id.toString(), "add", code.toInt())

                MyApp.isDataChangeNeedUpdateList = true
                finish()
            }
            "FE" -> {
                tv_status.text = getString(R.string.add_finger_fali)
                iv_finger.setImageResource(R.drawable.tab1_denied)
                removeAddFailFinger()
            }
            "FF" -> {
                // A timeout only updates the screen and keeps the server record.
                tv_status.text = getString(R.string.add_finger_over_time)
                iv_finger.setImageResource(R.drawable.tab1_denied)
                //超时不计入添加失败指纹列表

            }
            else -> {
                // The step shown is the count of intermediate replies, not the code value. A reply
                // "03" is reported as 3 through toInt(16), whatever step number is displayed.
                fingerAddStep+=1
                showFingerView(fingerAddStep)
                presenter.addFingerCallBack(uid!!, fingerprint_id.toString(), "add", code.toInt(16))
            }
        }
    }

    override fun remoteCheck() {

    }

    override fun showSuccess(msg: String) {

    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showFingerprintList(list: BaseList<FingerPrintInfo>) {
        TODO("Not yet implemented")
    }

    override fun deleteSuccess() {
        // Reached after removeAddFailFinger: the failed fingerprint's record is gone, and the
        // failure is already on screen.
    }

    /**
     * Steps 0 to 3 each have their own image. Step 4 and every step above it share finger4.
     */
    private fun showFingerView(step: Int) {
        tv_status.text = getString(R.string.please_swipe_your_fingers)+"("+step+")"

        when(step){
            0 -> iv_finger.setImageResource(R.mipmap.finger0)
            1 -> iv_finger.setImageResource(R.mipmap.finger1)
            2 -> iv_finger.setImageResource(R.mipmap.finger2)
            3 -> iv_finger.setImageResource(R.mipmap.finger3)
            else -> iv_finger.setImageResource(R.mipmap.finger4)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The BLE connection is closed whenever the screen ends, whether or not the add finished.
        MyApp.instance!!.disConnectBle()

        EventBus.getDefault().unregister(this)
    }

    fun removeAddFailFinger(){
        // The id is cleared after one removal, so later failure events for the same attempt, such
        // as BLE_ADD_FIN_FAIL and then FE, send no second removal.
        if(fingerprint_id!=0){
            presenter2.removeFingerCallBack(uid!!, fingerprint_id.toString(), "remove", 0)
            fingerprint_id = 0
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // An event naming another activity is ignored. An event with an empty className is handled
        // here.
        if (!Util.isEmpty(notify.className)) {
            if(notify.className != localClassName)
                return
        }

        val type = notify.type
        // The chain runs in this order: BLE supported leads to a scan for mac, a scan hit leads to
        // a connect, and a connect success leads to writing infos.
        if (type == Constants.BLE_SPPORT) {
            MyApp.instance!!.startScanBle(mac, localClassName)
        } else if (type == Constants.BLE_UNSPPORTS) {
            showBleWorngDialog2(false)
            removeAddFailFinger()
        } else if (type == Constants.BLE_SCAN_FAIL) {
            showBleWorngDialog2(false)
            removeAddFailFinger()
        } else if (type == Constants.BLE_SCAN_SUCCESS) {
            MyApp.instance!!.cancelScanBle()

            MyApp.instance!!.connectBle(notify.device!!, localClassName)
        } else if (type == Constants.BLE_CONNECT_SUC) {
            if (infos!!.isNotEmpty()) {
                Thread.sleep(200)

                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_ADD_FIN_SUC, Constants.BLE_ADD_FIN_FAIL)
            }
        } else if (type == Constants.BLE_CONNECT_FAIL) {
            showBleWorngDialog2(false)
            removeAddFailFinger()
        } else if (type == Constants.BLE_ADD_FIN_SUC) {
            // Only the last packet, where currentPro equals totalPro, turns on notifications and
            // switches to the fingerprint screen.
            if(notify.currentPro == notify.totalPro) {
                cancelProgressDialog()

                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                ll_first.visibility = View.GONE
                rl_second.visibility = View.VISIBLE

                Thread.sleep(200)
            }
        } else if (type == Constants.BLE_ADD_FIN_FAIL) {
            showBleWorngDialog2(false)
            removeAddFailFinger()
        }  else if (type == Constants.BLE_CONNECT_DISCON) {
            cancelProgressDialog()

        }  else if (type == Constants.BLE_NOTIFY_FAIL) {
            showBleWorngDialog2(false)
        }  else if (type == Constants.BLE_NOTIFY_SUC) {
            isNotify = true
        } else if (type == Constants.BLE_NOTIFY_DATA) {
            val byteData = notify.byteData
            // Each frame is appended as hex. The buffer is cleared whenever the joined text does
            // not start with the expected header, so a first frame without that header is dropped.
            this.result += ByteTool.bytesToHex(byteData!!)
            if (!result.startsWith("4c001a020a011217")){
                result = ""
                dataLength = 0
                return
            }

            LogUtil.i("finger","resut = $result")
            val data = ProtocalUtils.parse16ToObject(result)
            // Once the message is complete, the value under key "17" is sent as key_id, which
            // throws if that key is missing, and the buffer is cleared for the next message.
            if (data.isBleEnd) {
                val mapStr = data.mapStr
                val key_id = mapStr?.get("17")

                presenter.getLockCallbackInfo(uid!!,mac_id!!,key_id!!)

                result = ""
                dataLength = 0
            }
        }
    }
}
