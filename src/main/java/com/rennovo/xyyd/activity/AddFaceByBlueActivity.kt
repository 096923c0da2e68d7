/*
 * Runs face enrollment on a lock over Bluetooth. The user enters a name and can pick a time
 * window; tv_next sends both to FacePresenter. addFace then receives the face id and the LockInfo
 * packets and starts the link through MyApp. From there, EventBus Notify events in acceptEvent
 * move the flow along: scan, connect, enable notifications, write the packets, switch to the
 * prompt panel. Notification fragments are buffered in result until field "25" can be parsed. That
 * field goes to presenter.decryptFaceStr, and showDecryptResult maps the returned status to a pose
 * prompt, success or failure. BLE or enrollment failures call deleteAddFailFace, which drops a
 * face id left half-created.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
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
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util

import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_face_by_blue.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddFaceByBlueActivity : BaseActivity(), FaceView.View {

    var tts: TextToSpeech? = null
    var uid: Int? = 0
    /**
     * Raw address from the intent, sent unchanged to the server calls; the converted form used for
     * Bluetooth is kept in mac.
     */
    var mac_id: String? = "0"
    var manage_id: Int? = 0
    var bluetooth: String? = ""
    val presenter by lazy { FacePresenter() }
    /**
     * Packets waiting to be written once notifications are on; they are cleared after writing, so
     * a repeated BLE_NOTIFY_SUC does not send them twice.
     */
    var infos: ArrayList<LockInfo>? = ArrayList<LockInfo>()
    var is_show: Int = 0

    /**
     * Zero means no pending face on the server; addFace sets it and deleteAddFailFace resets it to
     * zero after asking for removal.
     */
    var face_id = 0

    /**
     * Both stay zero when the time-limit tab is not chosen, and tv_next sends them as 0 and 0 in
     * that case.
     */
    var starTime = 0
    var endTime = 0
    var start = ""
    var end = ""
    var isTime = false
    var isAdmin: Int? = 0

    /**
     * Set only by status "00"; while true, deleteAddFailFace does nothing and a disconnect shows
     * no error dialog.
     */
    var isAddSuccess = false
    /**
     * A non-zero value from the intent makes iv_add visible and opens FaceSetActivity.
     */
    var feature_version = 0

    /**
     * 是否已经通告，接收数据
     */
    var isNotify = false
    /**
     * mac_id!! and bluetooth!! throw if the "mac" or "bluetooth" extras are missing.
     */
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac")
        // Every occurrence of the text FALSE in the address becomes 00 before any reordering.
        mac = mac_id!!.replace("FALSE", "00")
        bluetooth = intent.getStringExtra("bluetooth")
        is_show = intent.getIntExtra("show", 0)
        Log.i("device", "mac = ${mac}")
        // For names containing COS the address groups are reversed, e.g. "AA:BB:CC" becomes
        // "CC:BB:AA".
        if (bluetooth!!.contains("COS")) {
            // 转换mac地址
            val macs = mac.split(":")
            val builder = StringBuilder()
            macs.reversed().forEach {
                builder.append(it)
                builder.append(":")
            }
            // Drops the colon appended after the last group.
            mac = builder.toString().substring(0, builder.length - 1)
        }
        manage_id = intent.getIntExtra("manage_id", 0)
        feature_version = intent.getIntExtra("version", 0)
        lock_id = intent.getIntExtra("id", 0)
        lora_id = intent.getStringExtra("lora")
        isGatewayType = intent.getIntExtra("isGate", 0)
    }

    override fun getLayoutId(): Int =R.layout.activity_add_face_by_blue


    /**
     * Hides the name/time input panel and shows the face prompt panel; acceptEvent calls it once
     * the last packet has been written.
     */
    fun setNormalView() {
        tv_tittle.text = getString(R.string.register_face)
        iv_add.visibility = View.GONE
        ll_first.visibility = View.GONE
        rl_second.visibility = View.VISIBLE
    }


    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        root.setBackgroundColor(Color.parseColor("#00000000"))
        presenter.attachView(this)
        iv_add.setImageResource(R.mipmap.sent)
        if (Util.isChinese(this)) {
            tv_tittle.text = "添加人脸"
        } else {
            tv_tittle.text = getString(R.string.add)
        }
        iv_back.setOnClickListener {
            finish()
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The settings button is shown only when a feature version was passed in; it forwards the
        // lock's intent data to FaceSetActivity.
        if (feature_version != 0){
            iv_add.visibility=View.VISIBLE
            iv_add.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("id",lock_id!!)
                bundle.putInt("version", feature_version)
                bundle.putString("lora", lora_id)
                bundle.putInt("isGate",isGatewayType)
                bundle.putString("mac",mac)
                bundle.putInt("show",is_show)
                val intentToStart = Intent(this,FaceSetActivity::class.java)
                intentToStart.putExtras(bundle)
                startActivityForResult(intentToStart, Constants.REQUEST_STRING)
            }
        }else{
            iv_add.visibility=View.GONE
        }

        tv_normal.setOnClickListener {
            showNormal()
        }
        tv_admin.setOnClickListener {
            showAdmin()
        }
        tv_normal.text = getString(R.string.time_limit_forever)
        tv_admin.text = getString(R.string.time_limit_tl)
        tv_next.setOnClickListener {
            // The times are read back from the displayed text, not from the picker callbacks, so
            // any edited text in tv_from/tv_to wins.
            if (isTime) {
                //是选择限时
                start = tv_from.text.toString()
                end = tv_to.text.toString()
                // Uses format code 8, the same one showAdmin passes to getFormatDate when filling
                // these fields.
                starTime = Util.String2Integer(start, 8)
                endTime = Util.String2Integer(end, 8)
            } else {
                starTime = 0
                endTime = 0
            }
            fingerAddStep = 0
            val name = et_pwd.text.toString()
            // An empty name stops the request with a toast; the keyboard and progress dialog are
            // left untouched.
            if (Util.isEmpty(name)) {
                Toast.makeText(this, getString(R.string.note_set), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            LogUtil.i("api", "s==$starTime  e == $endTime")
            closeKeyBord(et_pwd, this)
            // TTS is created on the first submit only; its init runs asynchronously, so initFail
            // is still false until the callback fires.
            if(tts == null){
                initTTS()
            }
            showProgressMessage("")
            // Passes the raw mac_id, not the reordered mac used for the Bluetooth connection.
            presenter.addFaceByBlue(uid!!, mac_id!!, manage_id!!, starTime, endTime, name)

        }
    }

    /**
     * 获取添加面部返回数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1001 from FaceSetActivity closes this screen; other results leave it
        // open.
        if (resultCode == 1001 &&requestCode == Constants.REQUEST_STRING){
            finish()
        }
    }



    /**
     * Read by ttsSpeak; set only inside the TextToSpeech init callback.
     */
    var initFail = false
    /**
     * Android 自带TTS
     */
    private fun initTTS() {
        tts = TextToSpeech(this, TextToSpeech.OnInitListener { status ->
            LogUtil.i("api", "init_status--->$status")
            if (status == TextToSpeech.SUCCESS) {
                //设置朗读语速，设置为1.0f是正常语音，数值越小语速越慢，反之详见语音越快
                tts!!.setSpeechRate(1.5f)
                //朗读的语言 SIMPLIFIED_CHINESE
                val result =tts!!.setLanguage(Locale.SIMPLIFIED_CHINESE)
                //判断是否朗读成功
                if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    LogUtil.i("api", "setFail")
                } else {
                    LogUtil.i("api", "setSuccess")
                }
                initFail = false
            } else {
                // Any non-SUCCESS status silences every later ttsSpeak call.
                initFail = true
            }
        })

    }

    /**
     * 无限制
     */
    fun showNormal() {
        v_line.visibility = View.GONE
        v_line2.visibility = View.GONE
        tv_normal.textSize = 16f
        tv_admin.textSize = 14f
        tv_normal.typeface = Typeface.DEFAULT_BOLD
        tv_admin.typeface = Typeface.DEFAULT
        v_normal.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        isTime = false
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE

    }

    /**
     * 限制时间
     */
    fun showAdmin() {
        v_line.visibility = View.VISIBLE
        v_line2.visibility = View.VISIBLE
        tv_normal.textSize = 14f
        tv_admin.textSize = 16f
        tv_normal.typeface = Typeface.DEFAULT
        tv_admin.typeface = Typeface.DEFAULT_BOLD
        v_normal.visibility = View.INVISIBLE
        v_admin.visibility = View.VISIBLE
        isTime = true
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        start = Util.getFormatDate(Date(), 8)
        end = Util.getFormatDate(System.currentTimeMillis() + 86400000, 8)
        tv_from.text = start
        tv_to.text = end
        fl_from.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_from,start,object : Util.CallbackListener{
                override fun onPick(time: Int) {
                    // The picker value is kept here, but tv_next recomputes starTime from
                    // tv_from's text on submit.
                    starTime = time
                    start = tv_from.text.toString()

                }
            })
        }
        fl_to.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_to,end,object : Util.CallbackListener{
                override fun onPick(time: Int) {
                    // As with the start picker, tv_next replaces this with a value parsed from
                    // tv_to's text.
                    endTime = time
                    end = tv_to.text.toString()
                }
            })
        }
    }

    /**
     * QUEUE_ADD lets a new prompt wait behind one still playing; a null tts, before initTTS, makes
     * this a no-op.
     */
    private fun ttsSpeak(info: String) {
        if (!initFail){
            tts?.speak(info,TextToSpeech.QUEUE_ADD,null)
        }
    }

    override fun showFaceList(list: BaseList<FaceBean>) {
        TODO("Not yet implemented")
    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    override fun showBleInfoList(list: MutableList<FaceBleBean>) {
        TODO("Not yet implemented")
    }

    var isGatewayType = 0

    var lora_id: String? = ""
    var mac: String = ""


    var lock_id: Int? = 0
    /**
     * Runs at most once per face id because face_id is reset to zero; after a success it does
     * nothing.
     */
    fun deleteAddFailFace() {
        if (face_id != 0 && !isAddSuccess) {
            presenter.deleteFaceByBlueNotify(uid!!, face_id, "remove")
            face_id = 0
        }
    }

    /**
     * Called with the face id and the packets to write; the packets are copied into infos for
     * BLE_NOTIFY_SUC to send.
     */
    override fun addFace(list: MutableList<LockInfo>, face_id: Int) {
        this.face_id = face_id
        // The check is needed because onResume registers, and EventBus throws if a subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        infos!!.clear()
        infos!!.addAll(list)
        // If globalConnect returns true, notifications are enabled at once; otherwise the flow
        // waits for BLE events in acceptEvent.
        if (MyApp.instance!!.globalConnect(mac, this.localClassName)) {
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
        }

    }

    /**
     * Hex buffer that joins notification fragments until a parse yields field "25".
     */
    var result: String = ""
    /**
     * A fragment whose hex is at least 40 characters (20 bytes) is treated as unfinished and only
     * appended; a shorter one triggers a parse. E.g. 20 bytes, then 8 bytes: 40 chars are
     * buffered, then 56 chars are parsed.
     */
    var dataLength = 40

    /**
     * The status is hex characters 8 to 10, i.e. the fifth byte; for "AABBCCDD02..." it is "02",
     * the left-tilt prompt. A string shorter than 10 characters throws.
     */
    override fun showDecryptResult(result: String) {
        val status = result.substring(8, 10)
        when (status) {
            "00" -> {
                // Sets a global flag before finishing, so isAddSuccess is true when onDestroy
                // disconnects.
                MyApp.isDataChangeNeedUpdateList = true
                isAddSuccess = true
                finish()
            }
            "01" -> {
                iv_face.setImageResource(R.mipmap.face_front)
                tv_status.text = getString(R.string.please_face_the_camera_directly)
                ttsSpeak(getString(R.string.please_face_the_camera_directly))
            }
            "02" -> {
                iv_face.setImageResource(R.mipmap.face_left)
                tv_status.text = getString(R.string.left_skewed_head)
                ttsSpeak(getString(R.string.left_skewed_head))
            }
            "03" -> {

                iv_face.setImageResource(R.mipmap.face_right)
                tv_status.text = getString(R.string.right_skewed_head)
                ttsSpeak(getString(R.string.right_skewed_head))
            }
            "04" -> {

                iv_face.setImageResource(R.mipmap.face_up)
                tv_status.text = getString(R.string.lift_head)
                ttsSpeak(getString(R.string.lift_head))
            }
            "FF" -> {

                iv_face.setImageResource(R.drawable.tab1_denied)
                tv_status.text = getString(R.string.add_timeout)
                ttsSpeak(getString(R.string.add_timeout))
                // On timeout the image, text and speech switch to the failure state and the
                // server-side face is removed.
                deleteAddFailFace()
            }
            "FE" -> {
                iv_face.setImageResource(R.drawable.tab1_denied)
                tv_status.text = getString(R.string.failed_to_add)
                ttsSpeak(getString(R.string.failed_to_add))
                deleteAddFailFace()
            }
            else -> {
                iv_face.setImageResource(R.mipmap.face_down)
                tv_status.text = getString(R.string.lower_head)
                ttsSpeak(getString(R.string.lower_head))
            }
        }
    }

    override fun addOrDeletePwd(list: MutableList<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun showAddFaceId(id: Int) {
        TODO("Not yet implemented")
    }

    override fun onPause() {
        super.onPause()
        // While paused, BLE events are dropped. onResume and the next addFace register again.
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

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun notifySuccess() {
    }

    override fun showSuccess(msg: String) {
    }

    /**
     * Disconnects Bluetooth for every exit, success or not, and releases the TTS engine.
     */
    override fun onDestroy() {
        super.onDestroy()
        MyApp.instance!!.disConnectBle()
        EventBus.getDefault().unregister(this)
        tts?.shutdown()
    }

    var fingerAddStep = 0


    /**
     * 蓝牙事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        // Events with an empty className reach every subscriber; named ones are handled only by
        // the matching activity.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != this.localClassName) {
                return
            }
        }
        when (notify.type) {
            Constants.BLE_SPPORT -> {
                // Bluetooth is available, so scanning starts for the converted address.
                MyApp.instance!!.startScanBle(mac, this.localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog2(true)
                deleteAddFailFace()
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog2(true)
                deleteAddFailFace()
            }
            Constants.BLE_SCAN_SUCCESS -> {
                // Scanning stops before connecting to the found device.
                MyApp.instance!!.cancelScanBle()
                MyApp.instance!!.connectBle(notify.device!!, this.localClassName)
            }
            Constants.BLE_CONNECT_SUC -> {
                // After connecting, notifications are enabled; BLE_NOTIFY_SUC follows and triggers
                // the packet write.
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog2(true)
                deleteAddFailFace()
            }
            Constants.BLE_ADD_FIN_SUC -> {
                // Only the last packet (currentPro equal to totalPro) closes the progress dialog
                // and switches to the face prompt.
                if (notify.currentPro==notify.totalPro) {
                    cancelProgressDialog()
                    setNormalView()
                    ttsSpeak(getString(R.string.please_face_the_camera_directly))
                }
            }
            Constants.BLE_ADD_FIN_FAIL -> {
                showBleWorngDialog2(true)
                deleteAddFailFace()
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
                // A drop after success is expected, so only an unfinished enrollment shows the
                // error dialog; deleteAddFailFace is a no-op after success anyway.
                if (!isAddSuccess) {
                    showBleWorngDialog2(true)
                }
                deleteAddFailFace()
            }
            Constants.BLE_NOTIFY_FAIL -> {
            }
            Constants.BLE_NOTIFY_SUC -> {
                isNotify = true
                if (infos!!.isNotEmpty()) {
                    // Blocks the main thread for 200 ms before writing; write outcomes come back
                    // as BLE_ADD_FIN_SUC or BLE_ADD_FIN_FAIL events.
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_ADD_FIN_SUC, Constants.BLE_ADD_FIN_FAIL)
                    infos!!.clear()
                }
            }
            Constants.BLE_NOTIFY_DATA -> {
                val byteData: ByteArray = notify.byteData!!
                val s = ByteTool.bytesToHex(byteData)
                if (s.length < dataLength) {
                    result = result + ByteTool.bytesToHex(byteData)
                    LogUtil.i("api", "resut = $result")
                    //忽略此固定数据包
                    if (result == "4c000b020a0103020067a9"){
                        result = ""
                        return
                    }
                    val data = ProtocalUtils.parse16ToObject(result)
                    // Logs each parsed key and value; mapStr!! throws if the parser returns no
                    // map.
                    for ((key, value) in data.mapStr!!) {
                        LogUtil.i("api", "key == $key")
                        LogUtil.i("api", "key == $value")
                    }
                    val str = data.mapStr?.get("25")
                    LogUtil.i("api", "str == $str")
                    // When field "25" is missing, result is kept, so the next fragment is appended
                    // and the whole buffer is parsed again.
                    if (!Util.isEmpty(str)) {
                        result = ""
                        presenter.decryptFaceStr(uid!!, mac_id!!, str!!)
                    }
                } else {
                    // Long fragments are buffered without parsing, waiting for a shorter closing
                    // fragment.
                    result = result + s
                }
            }
        }
    }
}
