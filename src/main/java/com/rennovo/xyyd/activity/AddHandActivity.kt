/*
 * Screen for enrolling a hand (palm-vein) entry on a lock. The user picks a permanent or
 * time-limited validity window and a note, and the tv_next handler passes uid, MAC, manage id,
 * window and note to HandPresenter.addHand. The presenter answers through the addHand callback
 * with a LockInfo list and an addId, which the activity stores before connecting to the lock over
 * Bluetooth via MyApp. Bluetooth progress then arrives as Notify events on EventBus and is handled
 * in acceptEvent: scan, connect, enable notification, write infoList, and parse the lock's hex
 * reply. A success reply sets isAddSuccess and closes the screen, while scan, connect or reply
 * failures call deleteAddFailHand, which asks the presenter to remove the pending addId.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.FacePresenter
import com.rennovo.xyyd.mvp.presenter.HandPresenter
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.mvp.view.HandView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddHandActivity : BaseActivity() ,HandView.View , FaceView.View{

    /**
     * Id handed back by the presenter's addHand callback. A value of 0 means nothing is pending,
     * and deleteAddFailHand resets it to 0 after one delete request.
     */
    var addId = 0
    /**
     * Set only when the lock's reply carries the 1D00 code. While it is false, a disconnect
     * triggers the delete of addId.
     */
    var isAddSuccess = false
    private var manage_id = 0
    private var mac_id:String? = ""
    var isNotify = false
    private var uid = 0
    /**
     * Lock data waiting to be written once notification is enabled. It is cleared after the write
     * so a repeated BLE_NOTIFY_SUC does not write it twice.
     */
    private val infoList = ArrayList<LockInfo>()

    private val presenter by lazy {
        HandPresenter()
    }
    private val presenter2 by lazy {
        FacePresenter()
    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    override fun showBleInfoList(list: MutableList<FaceBleBean>) {
        TODO("Not yet implemented")
    }
    var start = ""
    var end = ""
    /**
     * True while the time-limited tab is shown. It decides whether tv_next sends the picked window
     * or 0 for both ends.
     */
    private var isTime = false
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac")
        // manage_id falls back to 0 when the "id" extra is missing.
        manage_id = intent.getIntExtra("id",0)
        LogUtil.i("api","mac == " + mac_id + ",id == " + manage_id)

    }
    override fun getLayoutId(): Int {
        return R.layout.activity_add_hand
    }

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        val root = findViewById<LinearLayout>(R.id.root)
        root.setBackgroundColor(Color.parseColor("#00000000"))
        findViewById<ImageView>(R.id.iv_add).visibility = View.GONE

        findViewById<TextView>(R.id.tv_tittle).text = if (Util.isChinese(this)){
            "添加掌静脉"
        }else{
            getString(R.string.add)
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        presenter2.attachView(this)
        findViewById<TextView>(R.id.tv_normal).setOnClickListener {
            showNormal()
        }
        findViewById<TextView>(R.id.tv_admin).setOnClickListener {
            showAdmin()
        }
        // Both tabs are relabelled from resources after their listeners are set. Neither tab is
        // selected here, so isTime stays false until showAdmin runs.
        findViewById<TextView>(R.id.tv_normal).text = getString(R.string.time_limit_forever)
        findViewById<TextView>(R.id.tv_admin).text = getString(R.string.time_limit_tl)
        findViewById<TextView>(R.id.tv_next).setOnClickListener {

            // The window is re-read from the displayed text on each tap, so the times shown are
            // what gets sent, replacing any values stored by onPick.
            if (isTime){
                start =  findViewById<TextView>(R.id.tv_from).text.toString()
                end = findViewById<TextView>(R.id.tv_to).text.toString()
                starTime= Util.String2Integer(start, 8)
                endTime = Util.String2Integer(end, 8)
            }else{
                starTime = 0
                endTime = 0
            }
            val pwd = findViewById<EditText>(R.id.et_pwd).text.toString()
            // An empty note stops the request before any progress dialog is shown.
            if (Util.isEmpty(pwd)){
                Toast.makeText(this,getString(R.string.note_set),Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            LogUtil.i("api","s==" + starTime + "  e == " + endTime)
            // The progress dialog stays up until showError, BLE_CONNECT_DISCON or the final
            // BLE_ADD_FIN_SUC step cancels it.
            showProgressMessage("")
            presenter.addHand(uid, mac_id!!, manage_id, starTime, endTime,pwd)
        }
    }
    /**
     * Validity window sent to addHand. Both values are 0 for a permanent entry.
     */
    var starTime =0
    var endTime = 0
    /**
     * Selects the permanent tab: highlights tv_normal, hides the divider lines and both time
     * pickers, and clears isTime.
     */
    fun showNormal(){
        findViewById<View>(R.id.v_line).visibility = View.GONE
        findViewById<View>(R.id.v_line2).visibility = View.GONE
        findViewById<TextView>(R.id.tv_normal).textSize = 16F
        findViewById<TextView>(R.id.tv_admin).textSize = 14F
        findViewById<TextView>(R.id.tv_normal).typeface = Typeface.DEFAULT_BOLD
        findViewById<TextView>(R.id.tv_admin).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_normal).visibility = View.VISIBLE
        findViewById<View>(R.id.v_admin).visibility = View.INVISIBLE
        isTime = false
        findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
    }

    /**
     * Selects the time-limited tab. Each time it is shown, it resets the window to run from now
     * until one day later, replacing any earlier picks.
     */
    fun showAdmin(){
        findViewById<View>(R.id.v_line).visibility = View.VISIBLE
        findViewById<View>(R.id.v_line2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_normal).textSize = 14F
        findViewById<TextView>(R.id.tv_admin).textSize = 16F
        findViewById<TextView>(R.id.tv_normal).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.tv_admin).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_normal).visibility = View.INVISIBLE
        findViewById<View>(R.id.v_admin).visibility = View.VISIBLE
        isTime = true
        findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
        start =  Util.getFormatDate(Date(),8)
        // 24 * 60 * 60000 ms is 86,400,000 ms, so the default end is exactly one day after the
        // start.
        end =Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60000,8)
        findViewById<TextView>(R.id.tv_from).text = start
        findViewById<TextView>(R.id.tv_to).text = end

        // Each picker writes into its own TextView. The callback copies that text back to start or
        // end, so reopening the picker starts from the last choice.
        findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(
                this,
                findViewById<TextView>(R.id.tv_from),
                start,

                object : Util.CallbackListener {
                    override fun onPick(time: Int) {
                        starTime = time
                        start =findViewById<TextView>(R.id.tv_from).text.toString()
                    }
                }
            )
        }
        findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(
                this,
                findViewById<TextView>(R.id.tv_to),
                end,

                object : Util.CallbackListener {
                    override fun onPick(time: Int) {
                        endTime = time
                        end =findViewById<TextView>(R.id.tv_to).text.toString()
                    }
                }
            )
        }
    }

    /**
     * Any presenter error is also shown as a toast, and the progress dialog started by tv_next is
     * closed.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }


    override fun showHandList(list: BaseList<FaceBean>) {
        TODO("Not yet implemented")
    }

    override fun showFaceList(list: BaseList<FaceBean>) {
        TODO("Not yet implemented")
    }


    override fun showAddFaceId(faceId: Int) {
        TODO("Not yet implemented")
    }

    override fun addFace(list: MutableList<LockInfo>, face_id: Int) {
        TODO("Not yet implemented")
    }

    override fun showSuccess(msg: String) {

    }

    /**
     * Once stopped, no BLE events are received until the screen restarts or addHand() registers
     * again.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Re-registers when the screen comes back after onStop, so an add that is still running keeps
     * receiving Bluetooth events.
     */
    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Issues at most one delete per addId. It does nothing once the add has succeeded or when no
     * id is pending, and it clears addId after requesting removal with the remove tag.
     */
    private fun deleteAddFailHand() {
        LogUtil.i("api","---$addId --- $isAddSuccess --- ${addId != 0 && !isAddSuccess}")
        if (addId != 0 && !isAddSuccess) {
            presenter.deleteHandByBlueNotify(uid, addId, remove)
            addId = 0
        }
    }

    /**
     * Presenter callback carrying the lock data and the id of the new entry. It starts the
     * Bluetooth side of the add.
     */
    override fun addHand(list: MutableList<LockInfo>, addId: Int) {
        infoList.clear()
        infoList.addAll(list)
        // Registration happens here, before any connection attempt, so no BLE event from this add
        // is missed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        this.addId = addId
        // When globalConnect returns true, notification is enabled at once. Otherwise the scan and
        // connect events in acceptEvent lead to BLE_CONNECT_SUC, which does the same.
        if (MyApp.instance!!.globalConnect(mac_id!!,localClassName)) {
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
        }
    }

    /**
     * Runs on the main thread for every Notify posted while registered. The expected order is
     * BLE_SPPORT, BLE_SCAN_SUCCESS, BLE_CONNECT_SUC, BLE_NOTIFY_SUC, then BLE_NOTIFY_DATA replies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        // Events with an empty className reach every subscriber, while events tagged with another
        // activity's name are dropped.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName)
            return
        when (notify.type) {
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac_id!!,localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog2(true)
                deleteAddFailHand()
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog2(true)
                //扫描失败
                deleteAddFailHand()
            }
            // Scanning is stopped before connecting to the found device.
            Constants.BLE_SCAN_SUCCESS -> {
                MyApp.instance!!.cancelScanBle()
                MyApp.instance!!.connectBle(notify.device!!,localClassName)
            }
            Constants.BLE_CONNECT_SUC -> {
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog2(true)
                deleteAddFailHand()
            }
            Constants.BLE_ADD_FIN_SUC -> {
                // Write progress arrives in steps. Only the step where currentPro equals totalPro,
                // for example 3 of 3, closes the dialog and swaps to the second layout.
                if (notify.currentPro == notify.totalPro) {
                    cancelProgressDialog()
                    setNormalView()
                }
            }
            Constants.BLE_ADD_FIN_FAIL -> {
                showBleWorngDialog2(true)
            }
            // A disconnect always ends the screen. The delete runs only if no success reply has
            // arrived.
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
                showBleWorngDialog2(true)
                if (!isAddSuccess) {
                    deleteAddFailHand()
                }
                finish()
            }
            Constants.BLE_NOTIFY_FAIL ->{

            }
            Constants.BLE_NOTIFY_SUC -> {
                isNotify = true
                // After a 200 ms pause the pending lock data is written, naming BLE_ADD_FIN_SUC
                // and BLE_ADD_FIN_FAIL as the events that report the outcome.
                if (infoList.isNotEmpty()) {
                    Thread.sleep(200);
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,infoList,Constants.BLE_ADD_FIN_SUC,Constants.BLE_ADD_FIN_FAIL)
                    infoList.clear()
                }
            }
            Constants.BLE_NOTIFY_DATA  -> {
                // Reply bytes are buffered as hex text in result across notifications.
                val data = notify.byteData
                val sample = ByteTool.bytesToHex(data!!)
                // Chunks of 40 or more hex characters (20 or more bytes) are only appended. A
                // shorter chunk is appended and then the buffer is checked.
                if (sample.length < dataLength){
                    result += ByteTool.bytesToHex(data)
                    LogUtil.i("api","resut = " + result)
                    // This exact reply is discarded and the buffer emptied without changing any
                    // state.
                    if (result == "4c000b020a0103020067a9"){
                        result = ""
                        return
                    }

                    // Only a 22-character buffer, which is 11 bytes, is parsed. For example, a
                    // single 11-byte notification arriving on an empty buffer lands here.
                    if (result.length == 22) {
                        LogUtil.i("api","result === " + result)
                        // Characters 10 to 13 are the fifth and sixth bytes, upper-cased so that a
                        // lower-case reply still matches.
                        val recevieType = result.substring(10, 14).uppercase(Locale.ROOT)
                        // 1D00 counts as success: the list screen is flagged for refresh and this
                        // screen closes.
                        if (recevieType == "1D00") {
                            isAddSuccess = true
                            MyApp.isDataChangeNeedUpdateList = true
                            finish()
                        } else {
                            // Any other code removes the server record once; addId is reset, so a
                            // later failure event does not issue the delete again.
                            deleteAddFailHand()
                            findViewById<ImageView>(R.id.iv_hand).setImageResource(R.drawable.tab1_denied)
                            findViewById<TextView>(R.id.tv_status).setText(getString(R.string.failed_to_add))
                        }

                    }else{
                        // Any other buffer length resets the buffer, dropping the partial data.
                        result = ""
                    }


                }else{
                    result += sample
                }
            }
        }
    }
    /**
     * Threshold measured in hex characters, so 40 equals 20 bytes per notification.
     */
    var dataLength = 40
    /**
     * Hex text accumulated from BLE_NOTIFY_DATA. It is emptied after the discard reply or after a
     * check finds a buffer that is not 22 characters long.
     */
    var result  = ""


    override fun notifySuccess() {
        // Flags the list for refresh without leaving this screen.
        MyApp.isDataChangeNeedUpdateList = true
    }


    override fun addOrDeletePwd(list: MutableList<LockInfo>) {
        TODO("Not yet implemented")
    }
    companion object {
        /**
         * Tag passed to deleteHandByBlueNotify when a failed add is removed.
         */
        private const val remove = "remove"
    }

    override fun showDecryptResult(result: String) {
    }


    /**
     * Hides the first step and shows the second once the last write progress step has succeeded.
     */
    fun setNormalView() {
        findViewById<LinearLayout>(R.id.ll_first).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_second).visibility = View.VISIBLE
    }
}
