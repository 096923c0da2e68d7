/*
 * Shows and edits one lock's settings and relays each change to the lock over Bluetooth.
 * initIntentData reads the extras and builds a normalized MAC, and initView wires the buttons,
 * switches and volume bar to SetPresenter requests. The presenter answers through the SetView.View
 * callbacks: showSet fills the controls, showDta hands over LockInfo records to write to the lock,
 * and callback and showSuccess report results. acceptEvent handles the Bluetooth events that MyApp
 * posts on EventBus, and each device reply is reported back through setCallBack or uploaded.
 * setType, openValue, infos, result and oldS1 carry state from showDta through to those events;
 * onPause unregisters from EventBus and showDta registers again.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.Toast

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.SetPresenter
import com.rennovo.xyyd.mvp.view.SetView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util

import kotlinx.android.synthetic.main.activity_lock_setting2.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.setTextColorResource

/**
 * Implements SetView.View so that SetPresenter can push device settings, write payloads and
 * results back into this screen.
 */
class LockSetting2Activity : BaseActivity(), SetView.View {
    var isCoonect = false
    /**
     * Chooses which success and failure event pair writeIntoDevice is given after BLE_CONNECT_SUC;
     * showDta sets it to 3, the set pair.
     */
    var connectType = 0
    var isDataShow = false
    var dataCount = 0
    /**
     * True from BLE_SCAN_SUCCESS until a connect, disconnect, reset, set or reply event clears it.
     */
    var coonecting = false
    var s2 = false
    var s3 = false
    var s4 = false
    /**
     * True for any showDta type other than 6; it decides whether notify data is checked as a
     * single reply or joined as frames to upload.
     */
    var isSetNotGet = false
    var isSet = false
    var retryCount = 0
    /**
     * Created lazily and attached to this view in initView before its first request.
     */
    val presenter4 by lazy { SetPresenter() }
    override fun getLayoutId(): Int {
        return R.layout.activity_lock_setting2
    }
    private var mac_id : String? = null
    /**
     * mac_id and bluetooth are dereferenced with !!, so both extras must be present or this
     * throws; lock_id and manage_id default to -1 and gate to 0.
     */
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
        is_admin = intent.getIntExtra("is_admin",0)
        isAccessControl = intent.getIntExtra("isAccessControl",0)
        isLadder = intent.getIntExtra("isLadder",0)
        lock_id = intent.getIntExtra("lock_id",-1)
        isLora = intent.getStringExtra("islora")
        gate = intent.getIntExtra("gate",0)
        // The public passage option is hidden for ladder devices, so only normal and pass can be
        // picked there.
        if(isLadder != 0){
            tv_public.visibility=View.GONE
        }
        bluetooth = intent.getStringExtra("bluetooth")
        manage_id = intent.getIntExtra("manage_id",-1)
        lora_id = intent.getStringExtra("lora")
        if(!Util.isEmpty(lora_id)){
            tv_lora.text=lora_id
        }

        //设备卡，蓝牙MAC与普通设备不一样的地方
        mac = mac_id!!.replace("FALSE","00")
        // For a bluetooth value containing "COS" the colon-separated parts are reversed;
        // "11:22:33" gives the buffer "33:22:11:".
        if(bluetooth!!.contains("COS")){
            val list = mac.split(":")
            val buffer = StringBuffer()
            list.reversed().forEach {
                it->
                buffer.append(it)
                buffer.append(":")
            }
            var s = buffer.toString()
            // Drops the colon appended after the last part, so "33:22:11:" becomes "33:22:11".
            mac=s.substring(0,s.length-1)
        }
    }

    var version: String? = ""
    var pwd: String? = ""
    var model: String? = ""
    /**
     * Normalized address used for scanning and connecting, while the raw mac_id is what the server
     * requests receive.
     */
    var mac = ""
    private val infos = ArrayList<LockInfo>()

    private var is_admin = -1
    var isAccessControl = 0
    var isLadder = 0
    private var uid: Int = 0
    private var manage_id: Int = -1
    private var lock_id: Int = -1
    var isLora: String? = ""
    var bluetooth: String? = ""
    /**
     * Shown in tv_lora only when the extra is non-empty; otherwise the layout text stays.
     */
    var lora_id: String? = "0"
    var images: List<String> = ArrayList<String>()
    var gate = 0
    override fun initView() {
        extendView(naviView)
        tv_title.setText(getString(R.string.system_configuration))
        iv_back.setOnClickListener {
            finish()
        }
        presenter4.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // Only is_admin 1 shows the forbid and language rows; any non-zero value shows the time,
        // fl1 and fl3 rows below.
        if (is_admin == 1) {
            //设置
            fl_forbid.visibility = View.VISIBLE
            fl_language.visibility = View.VISIBLE
        }
        if (is_admin != 0){
            fl_update_lock_time.visibility = View.VISIBLE
            fl1.visibility = View.VISIBLE
            fl3.visibility = View.VISIBLE
            // Direction and fl2 rows appear only for non-ladder devices.
            if (isLadder == 0){
                fl2.visibility = View.VISIBLE
                fl_direct.visibility = View.VISIBLE
            }
            showProgressDialog("")
            // Current settings are requested only for admins; the reply arrives in showSet.
            presenter4.lockSet(uid, mac_id!!)
        }
        // Requested for every user, with manage_id rather than the MAC.
        presenter4.lockInfo(uid,manage_id)

        //点击更新时间
        fl_update_lock_time.setOnClickListener {
          val bundle = Bundle()
            // The time page receives the raw mac_id, not the normalized mac.
            bundle.putString("mac",mac_id)
            bundle.putInt("ladder",isLadder)
            bundle.putString("lora",isLora)
            bundle.putInt("gate",gate)
            bundle.putInt("id",lock_id)
            goPage(LockTimeActivity::class.java,bundle)
        }

        fl_direct.setOnClickListener {
            var direct = 1
            // Toggles the stored direction: s6 0 sends 1 and any other value sends 0; the label
            // changes only when callback confirms.
            if(s6 == 0)direct = 1 else direct = 0
            showProgressDialog("")
            presenter4.setDirection(uid,mac_id!!,direct)
        }

        // Each mode button updates s1 and the highlight before the lock confirms; a failure later
        // restores the highlight from oldS1.
        tv_normal.setOnClickListener {
            s1 = 0
            showProgressMessage("")
            setNormalView()
            presenter4.passageway(uid, mac_id!!,s1)
        }

        tv_pass.setOnClickListener {
            s1 = 1
            showProgressMessage("")
            setPassView()
            presenter4.passageway(uid, mac_id!!,s1)
        }

        tv_public.setOnClickListener {
            s1 = 2
            showProgressMessage("")
            setPublicView()
            presenter4.passageway(uid, mac_id!!,s1)
        }

        tv_c.setOnClickListener {
            s8 = 0
            showProgressMessage("")
            setChinese()
            presenter4.setLanguage(uid, mac_id!!,s8)
        }

        tv_e.setOnClickListener {
            s8 = 1
            showProgressMessage("")
            setEnglish()
            presenter4.setLanguage(uid, mac_id!!,s8)
        }

        sw2.setOnCheckedChangeListener { buttonView, isChecked ->
            if (s2 == isChecked) return@setOnCheckedChangeListener
            s2 = isChecked
            showProgressDialog("")
            presenter4.preventOpen(uid, mac_id!!,if (isChecked) 1 else 0)
        }
        sw7.setOnCheckedChangeListener { buttonView, isChecked ->
            if(s7 == isChecked) return@setOnCheckedChangeListener
            s7 = isChecked
            showProgressDialog("")
            // Inverted: a checked switch, meaning reset is allowed, sends 0 and unchecked sends 1,
            // matching s7 = is_reset == 0 in showSet.
            presenter4.setAllowReset(uid,mac_id!!,if (!isChecked) 1 else 0)
        }

       sb_volume.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
           override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

           }

           override fun onStartTrackingTouch(seekBar: SeekBar?) {

           }

           // Volume is sent once when the drag ends, not on every progress step.
           override fun onStopTrackingTouch(seekBar: SeekBar?) {
               LogUtil.i("api","progress === ${seekBar!!.progress}")
               useSetVolumeApi(seekBar.progress)
           }
       })
    }

    private fun useSetVolumeApi(progress: Int) {
        showProgressDialog("")
        presenter4.setVolume(uid,mac_id!!,progress)
    }

    var s1 = 0 //0:normal 1:pass 2:public
    /**
     * Each of the three mode views highlights one option in white on line_color_bb and greys the
     * other two.
     */
    private fun setNormalView(){
        tv_public.setTextColorResource(R.color.line_color_bb)
        tv_public.setBackgroundResource(R.color.text_color5_f2)
        tv_pass.setTextColorResource(R.color.line_color_bb)
        tv_pass.setBackgroundResource(R.color.text_color5_f2)
        tv_normal.setTextColorResource(R.color.white)
        tv_normal.setBackgroundResource(R.color.line_color_bb)
    }
    private fun setPassView(){
        tv_normal.setTextColorResource(R.color.line_color_bb)
        tv_normal.setBackgroundResource(R.color.text_color5_f2)
        tv_public.setTextColorResource(R.color.line_color_bb)
        tv_public.setBackgroundResource(R.color.text_color5_f2)
        tv_pass.setTextColorResource(R.color.white)
        tv_pass.setBackgroundResource(R.color.line_color_bb)
    }
    private fun setPublicView(){
        tv_normal.setTextColorResource(R.color.line_color_bb)
        tv_normal.setBackgroundResource(R.color.text_color5_f2)
        tv_pass.setTextColorResource(R.color.line_color_bb)
        tv_pass.setBackgroundResource(R.color.text_color5_f2)
        tv_public.setTextColorResource(R.color.white)
        tv_public.setBackgroundResource(R.color.line_color_bb)
    }

    var s8 = 0 //0中文1英文
    /**
     * Language highlights work like the mode views with two options.
     */
    private fun setChinese(){
        tv_e.setTextColorResource(R.color.line_color_bb)
        tv_e.setBackgroundResource(R.color.text_color5_f2)
        tv_c.setTextColorResource(R.color.white)
        tv_c.setBackgroundResource(R.color.line_color_bb)
    }
    private fun setEnglish(){
        tv_c.setTextColorResource(R.color.line_color_bb)
        tv_c.setBackgroundResource(R.color.text_color5_f2)
        tv_e.setTextColorResource(R.color.white)
        tv_e.setBackgroundResource(R.color.line_color_bb)
    }

    var s5 = 0 //音量
    var s6 = 0 //通道方向
    var s7 = true
    /**
     * Mirrors the device record into the fields first and then into the controls, so the switch
     * listeners see equal values and send nothing.
     */
    override fun showSet(device: Device) {
        s1 = device.passageway
        // Records the confirmed mode so a failed set can restore the highlight.
        oldS1 = device.passageway
        when(device.passageway){
            0 -> setNormalView()
            1 -> setPassView()
            2 -> setPublicView()
            else -> setPublicView()
        }
        s2 = device.prevent_open == 1
        sw2.isChecked = s2
        s5 = device.volume
        // Setting progress in code fires no request because the listener only sends from
        // onStopTrackingTouch.
        sb_volume.progress=device.volume
        s7 = device.is_reset == 0 //是否允许复位
        sw7.isChecked = s7
        s8 = device.language
        if(s8 == 0){
            setChinese()
        }else{
            setEnglish()
        }
        s6 = device.direction_opendoor
        if(s6 == 0){
            //正转
            tv_direct.text = getString(R.string.corotation)
        }else{
            //反转
            tv_direct.text = getString(R.string.reverse)
        }
    }

    /**
     * setType 7 is the direction change: on result 1 the new value updates s6 and its label; any
     * result 0 reloads lockInfo; the dialog closes in every case.
     */
    override fun callback(setType: Int, result: Int, value: Int) {
        if(setType == 7){
            if(result == 1){
                s6 = value
                if(s6 == 0){
                    //正转
                    tv_direct.text = getString(R.string.corotation)
                }else{
                    //反转
                    tv_direct.text = getString(R.string.reverse)
                }
            }
        }

        if (result == 0) {
            presenter4.lockInfo(uid,manage_id)
        }
        cancelProgressDialog()
    }

    var setType = -1
    var openValue = -1
    var result: String = ""
    /**
     * Entry point for Bluetooth work: subscribes to events on first use, records what is being
     * done and tries to write to the lock at once.
     */
    override fun showDta(data: List<LockInfo>, type: Int, opentype: Int) {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Type 6 is a read whose reply is uploaded; any other type is a set whose reply is
        // checked.
        isSetNotGet = type != 6
        setType = type
        openValue = opentype
        // If the connection completes later through BLE_CONNECT_SUC, type 3 makes that write use
        // the set success and failure pair.
        connectType = 3
        infos.clear()
        infos.addAll(data)
        // Clears frames left from an earlier read so they are not joined with new data.
        result = ""
        // When globalConnect returns true, notifications are enabled and, after a 300 ms pause,
        // the records are written right away; otherwise the scan and connect events lead to the
        // write.
        if (MyApp.instance!!.globalConnect(mac,localClassName)){
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            Thread.sleep(300)
            if (!infos.isEmpty()) {
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infos,
                    Constants.BLE_SET_SUC,
                    Constants.BLE_SET_FAIL
                )
            }
        }
    }

    override fun showSuccess(msg: String) {
        result = ""
        dataCount = 0
        // Type 6 reloads lockInfo after the result is accepted; other types show the message for
        // two seconds before the dialog closes.
        if(setType == 6){
            //设置
            cancelProgressDialog()
            presenter4.lockInfo(uid,manage_id)
        }else{
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            Thread.sleep(2000)
            cancelProgressDialog()
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }

    /**
     * Runs on the main thread for each Notify that MyApp posts while this screen is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            //支持蓝牙
            Constants.BLE_SPPORT -> {
                // Bluetooth is available, so a scan for the normalized mac starts; its outcome
                // arrives as BLE_SCAN_SUCCESS or BLE_SCAN_FAIL.
                MyApp.instance!!.startScanBle(mac, localClassName)
            }
            //不支持蓝牙
            Constants.BLE_UNSPPORTS -> {
                Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
                presenter4.lockInfo(uid,manage_id)
                cancelProgressDialog()
            }
            //扫描失败
            Constants.BLE_SCAN_FAIL -> {
                if(!isSet){
                    isSet = true
                }
                presenter4.lockInfo(uid,manage_id)
                showFailAndRetry(false)
                cancelProgressDialog()
            }
            //扫描到结果
            Constants.BLE_SCAN_SUCCESS -> {
                MyApp.instance!!.cancelScanBle()
                coonecting = true
                // notify.device must be set on scan success events or this throws.
                MyApp.instance!!.connectBle(notify.device!!, localClassName)
            }
            //连接成功
            Constants.BLE_CONNECT_SUC -> {
                coonecting = false
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                Thread.sleep(300)
                // Only type 3 is set in this class; type 0 also clears MyApp.globalLock after
                // writing.
                when (connectType) {
                    0 -> {
                        if (!infos.isEmpty()) {
                            MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice,
                                infos,
                                Constants.BLE_RESET_SUC,
                                Constants.BLE_RESET_FAIL
                            )
                            MyApp.globalLock = null
                        }
                    }
                    1 -> {
                        if (!infos.isEmpty()) {
                            MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice,
                                infos,
                                Constants.BLE_ADD_PSWD_SUC,
                                Constants.BLE_ADD_PSWD_FAIL
                            )
                            showProgressDialog("连接成功，开始设置管理员密码,请不要离开当前页面")
                        }
                    }
                    3 -> {
                        if (!infos.isEmpty()) {
                            MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice,
                                infos,
                                Constants.BLE_SET_SUC,
                                Constants.BLE_SET_FAIL
                            )
                        }
                    }
                }
                // Clears the written records so a later connect does not send them again.
                infos.clear()
            }
            //连接失败
            Constants.BLE_CONNECT_FAIL -> {
                coonecting = false
                cancelProgressDialog()
                presenter4.lockInfo(uid,manage_id)
            }
            //连接断开
            Constants.BLE_CONNECT_DISCON -> {
                coonecting = false
                presenter4.lockInfo(uid,manage_id)
                cancelProgressDialog()
            }
            //重置成功
            Constants.BLE_RESET_SUC -> {
                coonecting = false

            }
            //重置失败
            Constants.BLE_RESET_FAIL -> {
                coonecting = false
                cancelProgressDialog()
            }
            //设置成功
            Constants.BLE_SET_SUC -> {

            }
            //设置失败
            Constants.BLE_SET_FAIL -> {
                coonecting = false
                // Type 6 only closes the dialog; for a mode change (setType 1) the highlight
                // returns to oldS1, and the failure is reported with result 0.
                if (setType == 6) {
                    cancelProgressDialog()
                } else {
                    if (setType == 1) {
                        when(oldS1){
                            0->{setNormalView()}
                            1->{setPassView()}
                            else->{setPublicView()}
                        }
                    }
                    presenter4.setCallBack(uid,mac_id!!,setType,0,openValue)
                }
            }
            //重置时间成功
            Constants.BLE_RESETTIME_SUC -> {
                coonecting = false
                cancelProgressDialog()
            }
            //重置时间失败
            Constants.BLE_RESETTIME_FAIL -> {
                coonecting = false
                cancelProgressDialog()
            }
            //读取数据
            Constants.BLE_NOTIFY_DATA -> {
                // Each notification packet, turned into a hex string, is handled according to
                // isSetNotGet.
                val byteData = notify.byteData
                val data = ByteTool.bytesToHex(byteData!!)
                isDataShow = true
                dataCount++
                LogUtil.i("api","data == $data")
                if (isSetNotGet) {
                    // An exact match with this fixed reply counts as success; any other reply
                    // takes the same failure path as BLE_SET_FAIL.
                    if(data == "4c000b020a0103020067a9"){
                        result = ""
                        dataCount = 0
                        coonecting = false
                        LogUtil.i("api","st === $setType v === $openValue")
                        // The new value becomes the confirmed mode, and lockSet reloads the
                        // controls through showSet.
                        oldS1 = openValue
                        presenter4.setCallBack(uid,mac_id!!,setType,1,openValue)
                        presenter4.lockSet(uid,mac_id!!)
                    }else{
                        coonecting = false
                        if (setType == 6) {
                            cancelProgressDialog()
                        } else {
                            if (setType == 1) {
                                when(oldS1){
                                    0->{setNormalView()}
                                    1->{setPassView()}
                                    else->{setPublicView()}
                                }
                            }
                            presenter4.setCallBack(uid,mac_id!!,setType,0,openValue)
                        }
                    }
                }else{
                    // Read mode joins hex frames until the parser marks the end, then uploads the
                    // value under key "20" if there is one and resets the buffer.
                    result += ByteTool.bytesToHex(byteData)
                    var ble = ProtocalUtils.parse16ToObject(result)
                    if(ble.isBleEnd){
                        result = ""
                        LogUtil.i("api","ble = $ble")
                        if(ble.mapStr!!.get("20") != null){
                            presenter4.uploadLockData(uid, mac_id!!,lock_id, ble.mapStr!!.get("20")!!)
                        }
                    }

                }
            }
            //收到数据变现通知成功
            Constants.BLE_NOTIFY_SUC -> {

                // Resets the frame buffer and packet count once notifications are active.
                result = ""
                dataCount = 0
            }
        }
    }
    /**
     * Last passage mode confirmed by the server or the lock; used to undo the highlight when a set
     * fails.
     */
    var oldS1 = 0
    override fun onPause() {
        super.onPause()
        // Stops events while paused; the next showDta registers again.
        if (EventBus.getDefault()
                .isRegistered(this)
        ) EventBus.getDefault().unregister(this)
    }
}
