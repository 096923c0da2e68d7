/*
 * Screen for one Bluetooth lock: it takes a Device from the intent, checks permissions and fetches
 * DeviceInfo through a presenter, then builds the function item lists and hosts three tab
 * fragments. To unlock, openLock asks the server for parameters, lockOpen writes them over BLE
 * through the MyApp singleton, and Notify events arriving in acceptEvent report scan, connect and
 * data frames back. Results go to the server through openNotify, and showOpenResult then starts
 * manager sync, open-log sync or a ladder floor write. Shared flags such as historyId, isOpenEnd,
 * isOpenClicked, isFirstScanning and chooseLadder carry state between these asynchronous
 * callbacks, so their set and reset points must stay paired.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleScanState
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.ItemBean
import com.rennovo.xyyd.bean.LimitPswd
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.ParentStatus
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.fragment.BluetoothFragment
import com.rennovo.xyyd.fragment.FunctionFragment
import com.rennovo.xyyd.fragment.RecordFragment
import com.rennovo.xyyd.mvp.presenter.DeviceInfoPresenter
import com.rennovo.xyyd.mvp.presenter.GetOpenParamerPresenter
import com.rennovo.xyyd.mvp.presenter.LimitPswdPresenter
import com.rennovo.xyyd.mvp.presenter.MangerPresenter2
import com.rennovo.xyyd.mvp.presenter.OpenLockListPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.DeviceInfoView
import com.rennovo.xyyd.mvp.view.GetOpenParamerView
import com.rennovo.xyyd.mvp.view.LimitPswdView
import com.rennovo.xyyd.mvp.view.ManagerView2
import com.rennovo.xyyd.mvp.view.OpenLockListView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.AdvancedWatchDog
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.NfcUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener
import com.qq.e.comm.util.AdError
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_bluetooth2.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.textColor

/**
 * Each presenter below is attached to this activity in initView, so every view-interface callback
 * such as showDeviceInfo, lockOpen, sync, getInfo or showOpenResult runs on this instance.
 */
class BluetoothActivity : BaseActivity(), GetOpenParamerView.View,DeviceInfoView.View, OpenLockListView.View,
    SyncView.View,LimitPswdView.View,ManagerView2.View {

    override fun showManager(mobile: String) {

    }

    /**
     * Created on the first openLockFloorSuccess and reused afterwards; remoteSuccess and
     * remoteFail release it after each remote result.
     */
    var tcpClient:TcpClient2 ?= null
    /**
     * Read from the "type" extra. The value 1001 makes showDeviceInfo open the record page once
     * and then reset this to 0, so a later info refresh does not open it again.
     */
    var type = 0
    /**
     * All six presenters are lazy, but initView attaches each before any request is made; a call
     * made before initView would reach a presenter with no view.
     */
    private val presenter5 by lazy { MangerPresenter2() }
    private val presenter4 by lazy { LimitPswdPresenter() }
    /**
     * 0 is the open tab, 1 the function tab and 2 the record tab. Many event handlers touch
     * bFragment only when this is 0, because only then is that fragment in the container.
     */
    var selectTab = 0
    /**
     * Reassigned on every selectTab call, so these references always point at the instances last
     * handed out by getInstance.
     */
    var fFragment:FunctionFragment ?= null
    var bFragment: BluetoothFragment?= null
    var rFragment:RecordFragment ?= null

    /**
     * Set to 1 once the last manager sync item has been acknowledged in acceptEvent.
     */
    var isAdminSync = 0
    var device:Device ?= null

    var dataLength = 0

    var deviceInfo: DeviceInfo ?= null

    var uid = 0
    private val presenter by lazy { GetOpenParamerPresenter() }

    private val presenter1 by lazy { DeviceInfoPresenter() }

    private val presenter2 by lazy { OpenLockListPresenter() }

    private val presenter3 by lazy { SyncPresenter() }

    /**
     * p, c and f start at 0, and showDeviceInfo sets each to 1 when the lock type supports
     * password, card or fingerprint. They are forwarded to the authority, user-manage and record
     * pages.
     */
    var p: Int? = 0
    var c: Int? = 0

    /**
     * Copied from DeviceInfo.quantity; the value sent to the server is quantity below, not this.
     */
    var quan = 0f
    /**
     * Battery text sent with openNotify. It is byte 7 of the scan record divided by 100 and
     * formatted with df, so a byte of 87 gives "0.87". It stays "" until a connection reads it,
     * which is why the scan-failure report sends "".
     */
    var quantity: String? = ""
    /**
     * Counts BLE_OPEN_SUCCESS events that carry the final packet. Once it is above 1, getInfo only
     * refreshes the record fragment and stops pushing log requests to the lock.
     */
    var openCount = 0
    var f: Int? = 0
    /**
     * Stays 1 unless showDeviceInfo finds a lock type with no password support; it is passed to
     * LockSettingActivity as "pass".
     */
    var noPassword = 1
    var intentFilter: IntentFilter? = null
    var result = ""
    /**
     * itemList is shown to users with is_admin 0 and adminList to everyone else. Both are only
     * appended to in showDeviceInfo, so onRestart and getNewBat clear them before a new info
     * request to avoid duplicated entries.
     */
    var fullList: ArrayList<ItemBean>? = arrayListOf()
    var itemList: ArrayList<ItemBean>? = arrayListOf()
    var adminList: ArrayList<ItemBean>? = arrayListOf()

    /**
     * When true, onStop cancels scanning and drops the BLE link. Most page-opening helpers set it
     * to false so the link survives a visit to a child page, and onRestart sets it back to true.
     */
    var isNeed = true
    /**
     * Makes the first globalConnect call only run MyApp.checkBle; connecting starts from the
     * second call on.
     */
    var isQuantityGet =false

    /**
     * Both come from DeviceInfo and are only forwarded to child pages, the Lora flag as a string.
     */
    var isGatewayType = 0
    var isLoraType = 0

    var isPassAloowd = false

    var isFirst = true
    var isInfoReady = false
    /**
     * Formats with two decimals, e.g. 87 / 100f = 0.87 gives "0.87".
     */
    val df = DecimalFormat("0.00")

    /**
     * True when DeviceInfo.is_update is non-zero; it drives the refresh marker on the open tab.
     * sync and notifySuccess clear it.
     */
    var isRefresh = false
    /**
     * Set in onStop and cleared in onRestart. While it is true, sync, getInfo, remoteSuccess and
     * remoteFail return at once, so late server or TCP replies do not touch a hidden screen.
     */
    var outFlag = false

    /**
     * 1 when big_lock_type is "02" or "2". showOpenResult uses it together with
     * AccessControlOnline to choose between manager sync and log sync.
     */
    var isAccessControl = 0
    var isAccessControlOnline = 0
    /**
     * Set by showStatue when the parent status is not 1; it blocks the function tab and every
     * action in dealAct.
     */
    private var isFrozen = false
    var admin_mobile = ""

    /**
     * True while the first scan started through checkBle is pending. globalConnect returns early
     * during that time, and almost every BLE Notify type sets it back to false.
     */
    var isFirstScanning = true

    /**
     * Copied from DeviceInfo.is_admin. The value 0 selects itemList, any other value adminList,
     * and 1 alone adds the admin mobile to freeze messages.
     */
    var is_admin= 0
    var manage_id = -1
    var lock_id = -1

    var isLockRemote = false

    var img = ""
    var notice = ""
    /**
     * Marks an open request made before the lock's admin byte was known. The next successful
     * connect, either in globalConnect or on BLE_CONNECT_SUC, consumes it and sends the open
     * request. On scan or connect failure it decides whether failure UI is shown.
     */
    var isOpenClicked = false

    var isPriDialogShow = false
    /**
     * Set by getNewBat so that the next showDeviceInfo also pushes the new battery level to the
     * open-tab fragment.
     */
    var isBleFragNeedRefreshBat = false

    var model = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_bluetooth2
    }

    var isGoPageNotShowAd = true

    /**
     * -1 until byte 8 of the lock's scan record has been read on connect. openLock uses -1 to
     * decide it must connect first, and a success frame sets it to 1.
     */
    var isHasAdmi = -1

    /**
     * Set when the success frame arrives during an open. The delayed failure check in
     * BLE_NOTIFY_SUC reads it, and showOpenResult clears it.
     */
    var isOpenSuccess = false

    /**
     * The device extra must be present and a Device; a missing extra fails the cast here, before
     * initView runs.
     */
    override fun initIntentData(intent: Intent) {
        type = intent.getIntExtra("type", 0)
        device = intent.getSerializableExtra("device") as Device
        isAccessControlOnline = device!!.AccessControlOnline
        isAccessControl = if(device!!.big_lock_type == "02" || device!!.big_lock_type == "2"){
            1
        }else{
            0
        }

        // Ladder locks use big_lock_type "05" or "5". isLadder switches the open hint, the ladder
        // views and the floor write in showOpenResult.
        isLadder = if(device!!.big_lock_type == "05" || device!!.big_lock_type == "5"){
            1
        }else{
            0
        }

        // A mac_id of "12FALSE34" becomes "120034". An empty mac_id leaves mac as "", which is
        // then passed to every MyApp connect call.
        if (!Util.isEmpty(device!!.mac_id)) {
            mac = device!!.mac_id!!.replace("FALSE", "00")
            LogUtil.i("device","mac1 = " + mac)
        }
    }

    /**
     * Parameters returned for one open. They are written at once when lockOpen finds a connection,
     * or kept until BLE_CONNECT_SUC writes them. Either write clears them, and showError clears
     * them too, so stale parameters are never written on a later connect.
     */
    val paraList = arrayListOf<LockInfo>()

    /**
     * Presenters are attached and EventBus registered before the permission check, because the
     * check can reach globalConnect and its BLE results arrive as Notify events.
     */
    override fun initView() {
        extendView(findViewById(R.id.naviView))
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)

        EventBus.getDefault().register(this)
        // On Android 12 (API 31) and later, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
        // earlier versions need ACCESS_FINE_LOCATION instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            chekPermission2()
        } else {
            chekPermission()
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        // The title prefers the user's note over the Bluetooth name. The progress dialog stays up
        // until showDeviceInfo or showError cancels it.
        if (intent.getSerializableExtra("device") != null) {
            if(!Util.isEmpty(device!!.note)){
                tv_title.text = device!!.note
            }else{
                tv_title.text = device!!.bluetooth
            }
            showProgressDialog("")
            // Item code 0 is the identity entry handled by dealAct; it is only offered in a
            // Chinese locale, and onRestart adds it again after clearing the list.
            if(Util.isChinese(this)){
                itemList!!.add(ItemBean("身份登记", R.mipmap.fuction_id,0))
            }

            chooseOpen()
            selectTab(0)

            presenter1.getDeviceInfo(uid, device!!.manage_id)
        }

        // Leaving is refused while isLeaveAccess is false, which is during a log sync, so the sync
        // is not cut off by closing the screen.
        iv_back.setOnClickListener {
            if(!isLeaveAccess){
                Toast.makeText(this,getString(R.string.sync_hint),Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            finish()
        }

        fl_open.setOnClickListener {
            chooseOpen()
            selectTab(0)
        }

        // A frozen account cannot open the function tab. Only an is_admin value of 1 gets the
        // message with the admin's mobile number.
        fl_function.setOnClickListener {
            if(isFrozen){
                if(is_admin != 1){
                    Toast.makeText(this,getString(R.string.freeze1),Toast.LENGTH_SHORT).show()
                }else{
                    Toast.makeText(this,getString(R.string.freeze2) + " " + admin_mobile,Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }
            chooseFunction()
            selectTab(1)
        }


        fl_record.setOnClickListener {
            chooseRecord()
            selectTab(2)
        }
    }

    private fun getPosID() : String{
        return "YOUR_AD_POS_ID"
    }

    private var posId: String? = null
    private var iad:UnifiedInterstitialAD?= null

    /**
     * Loads an interstitial ad; it is shown later from onRenderSuccess through showAD, not here.
     */
    fun showAd(){
        iad = getIAD()
        setVideoOption()
        iad!!.loadAD()
    }

    private fun setVideoOption() {
        val builder: VideoOption.Builder = VideoOption.Builder()
        var option: VideoOption = builder.setAutoPlayMuted(true)
                .setAutoPlayPolicy(1)
                .build()
        iad!!.setVideoOption(option)
        iad!!.setMaxVideoDuration(30)
    }

    /**
     * The existing ad object is reused while the placement id is unchanged. Otherwise the old one
     * is closed and destroyed before a new one is built with its listeners, so only one ad object
     * is ever held in iad.
     */
    private fun getIAD(): UnifiedInterstitialAD? {
        val placementId = getPosID()
        if (iad != null && posId == placementId) {
            return iad
        }
        posId = placementId
        if (iad != null) {
            iad!!.close()
            iad!!.destroy()
            iad = null
        }
        if (iad == null) {
            iad = UnifiedInterstitialAD(
                this,
                placementId,
                object : UnifiedInterstitialADListener {
                    override fun onADReceive() {}

                    override fun onVideoCached() {}


                    override fun onNoAD(error: AdError?) {
                        LogUtil.i("api","onVideoError, code = " + error!!.errorCode + ", msg = " + error.errorMsg)
                    }

                    override fun onADOpened() {

                    }

                    override fun onADExposure() {}
                    override fun onADClicked() {}
                    override fun onADLeftApplication() {}
                    override fun onADClosed() {}
                    // Display waits until rendering succeeds, and showAD shows it only if the SDK
                    // still reports it valid.
                    override fun onRenderSuccess() {
                        showAD()
                    }

                    override fun onRenderFail() {
                    }
                })
            iad!!.setMediaListener(object : UnifiedInterstitialMediaListener {
                override fun onVideoInit() {}
                override fun onVideoLoading() {}
                override fun onVideoReady(videoDuration: Long) {}
                override fun onVideoStart() {}
                override fun onVideoPause() {}
                override fun onVideoComplete() {}
                override fun onVideoError(error: AdError?) {}
                override fun onVideoPageOpen() {}
                override fun onVideoPageClose() {}
            })
        }
        return iad
    }

    private fun showAD() {
        if (iad != null) {
            if (iad!!.isValid) {
                iad!!.show()
            }
        }
    }

    private fun close(){
        if (iad != null) {
            iad!!.close()
        }

    }

    /**
     * False while open logs are being synced. The back button and dealAct refuse to act until the
     * sync ends, the watchdog fires or the link drops.
     */
    var isLeaveAccess = true

    /**
     * Gives the function fragment its item list; fFragment must already be set by selectTab.
     */
    fun getItem(){
        if(is_admin == 0){
            fFragment!!.setItem(itemList!!)
        }else{
            fFragment!!.setItem(adminList!!)
        }
    }

    /**
     * Same choice of list for the open tab. Ladder locks then load floors for admins, or the
     * is_admin 0 user info otherwise.
     */
    fun getItem2(){
        if(is_admin == 0){
            bFragment!!.setItem(itemList!!)
        }else{
            bFragment!!.setItem(adminList!!)
        }

        if(isLadder == 1 && bFragment != null){
            if(is_admin != 0){
                bFragment!!.getLadder()
            }else{
                bFragment!!.getAdmin0UserInfo()
            }
        }
    }

    /**
     * Every call asks each fragment class for its instance and replaces the container with the one
     * for the tab. Any other tab value commits an empty transaction. commitAllowingStateLoss does
     * not throw when the activity state is already saved, but that change can be lost on restore.
     */
    private fun selectTab(tab: Int) {
        selectTab = tab
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        fFragment = FunctionFragment.getInstance()
        bFragment = BluetoothFragment.getInstance()
        rFragment = RecordFragment.getInstance()
        when (tab) {
            0 -> transaction.replace(R.id.frameLayout2, bFragment!!)
            1 -> transaction.replace(R.id.frameLayout2, fFragment!!)
            2 -> transaction.replace(R.id.frameLayout2, rFragment!!)
            else -> {}
        }
        transaction.commitAllowingStateLoss()
    }

    var mac = ""
    /**
     * Floor picked on the ladder view, or -1 when none is pending. Each failure path calls
     * updateLadder(floor, false) and each success path calls it with true, then sets this back to
     * -1 so a floor is reported once.
     */
    var chooseLadder = -1
    /**
     * Set after the floor command is written in showOpenResult. The next notify frame is then read
     * as the ladder result and not as log data.
     */
    var isSetLadder = false
    /**
     * LADDER_OPEN sends "01" after the floor byte in showOpenResult; anything else sends "00".
     */
    var ladderOptType = OptType.LADDER_OPEN
    var isLadder = 0

    enum class OptType{
        LADDER_OPEN,LADDER_CLOSE
    }

    fun chekPermission2() {
        if (!AndPermission.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT)) {
            if (UserPreference.getInt(UserPreference.LOC2, 0) == 1) {
                showPriDialog(0)
            } else {
                showLocDialog(object : PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@BluetoothActivity).requestCode(222).callback(this@BluetoothActivity).permission(Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT).start()
                    }

                })
            }
        } else{
            // The settings screen is opened with request code 1, and onActivityResult connects
            // when it returns RESULT_OK.
            if(!checkGPSIsOpen()){
                AlertDialog.Builder(this).setTitle(getString(R.string.hint)).setMessage(getString(R.string.need_bluetooth_and_address)).setNegativeButton(getString(R.string.cancel),DialogInterface.OnClickListener { d, which ->
                    d.dismiss()
                })
                    .setPositiveButton(getString(R.string.go_to_set),DialogInterface.OnClickListener { d, which ->
                        d.dismiss()
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(intent, 1)
                    })
                    .setCancelable(false)
                    .show()
            }else {
                globalConnect()
            }
        }
    }


    /**
     * Entry point of the open button. When the lock's admin byte is known, the server is asked for
     * open parameters, which come back through lockOpen. Otherwise isOpenClicked is set and a
     * connect is started, so the request follows the connection.
     */
    fun openLock(){
        if(selectTab == 0 && bFragment != null){
            bFragment!!.showOpen()
        }

        // onStop unregisters from EventBus, so this registers again before the BLE results of this
        // open start to arrive.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }

        // deviceInfo arrives asynchronously from showDeviceInfo. Tapping before it arrives only
        // ends the open animation and resets a pending floor.
        if (device != null && deviceInfo != null) {
            if(isHasAdmi != -1){
                presenter.openLock(uid,device!!.mac_id,device!!.manage_id,isHasAdmi,deviceInfo!!.version)
            }else{
                isOpenClicked = true
                globalConnect()
            }
        }else{
            if(selectTab == 0) {
                if (bFragment != null) {
                    bFragment!!.endOpen()
                }

                if(chooseLadder != -1){
                    if(bFragment != null){
                        bFragment!!.updateLadder(chooseLadder,false)
                    }

                    chooseLadder = -1
                }
            }
        }
    }

    /**
     * Sends the floor open request with 1 in place of the admin byte; deviceInfo must already be
     * loaded.
     */
    fun openLockFloor2(floor: String){
        presenter.openLockFloor(uid,device!!.mac_id,device!!.manage_id,1,deviceInfo!!.version,floor)
    }

    /**
     * Runs in stages. If there is no adapter it shows a toast. If Bluetooth is off it shows dialog
     * type 2. On the first call it runs checkBle and returns. While that first scan is pending it
     * returns. After that it connects. Example: the first call after permission only starts
     * checkBle, and the user's open tap after a scan event reaches the connect step.
     */
    fun globalConnect(){
        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if(mBluetoothAdapter == null){
            LogUtil.i("api","1111111111bbbbbb")
            Toast.makeText(this,getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
            return
        }

        if(mBluetoothAdapter.state == BluetoothAdapter.STATE_OFF){
            LogUtil.i("api","2222222222222222bbbbbb")
            showPriDialog(2)
            return
        }

        if(!isQuantityGet){
            isQuantityGet = true
            isFirstScanning = true
            MyApp.instance!!.checkBle(localClassName)
            return
        }

        if(isFirstScanning){
            return
        }

        if(MyApp.instance!!.globalConnect(mac,localClassName)){
            // Byte 8 of the advertised scan record is taken as a signed Int, and it becomes the
            // admin flag passed to presenter.openLock.
            isHasAdmi = MyApp.globalLock!!.bledevice.scanRecord[8].toInt()
            if(selectTab == 0){
                bFragment!!.showBluetooth(true)
            }
            if(isOpenClicked){
                isOpenClicked = false
                presenter.openLock(uid,device!!.mac_id,device!!.manage_id,isHasAdmi,deviceInfo!!.version)
            }
        }
    }





    /**
     * Server history record of the open in progress, or -1 when none. lockOpen sets it. Every
     * failure path reports 0 through openNotify only when it is set, and showOpenResult and
     * BLE_OPEN_FAIL reset it.
     */
    var historyId = -1

    /**
     * Milliseconds after BLE_NOTIFY_SUC to wait for the success frame before an open is reported
     * as failed.
     */
    var failDelayTime = 2000L



    private var isScaning = false


    /**
     * Denial stores both LOC and LOC2, so the next check on either Android path goes straight to
     * the settings dialog and does not ask again.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(
        deniedPermissions: MutableList<String>?
    ) {
        
        UserPreference.putInt(UserPreference.LOC, 1)
        UserPreference.putInt(UserPreference.LOC2, 1)
        LogUtil.i("api","11111111111111")
    }

    /**
     * Granting stores only LOC. Location must still be on before connecting, and
     * showAskLocationDialog handles the case where it is off.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(
        grantedPermissions: MutableList<String> ?
    ) {
        LogUtil.i("api","222222222222")
        UserPreference.putInt(UserPreference.LOC, 1)
        if(!checkGPSIsOpen()){
            showAskLocationDialog()
        }else {
            LogUtil.i("api","44444444444444444444")
            globalConnect()
        }
    }

    /**
     * Request code 1 is shared by the location-settings screen and the Bluetooth enable request.
     * Either result connects through MyApp directly and skips the stage checks in globalConnect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                MyApp.instance!!.globalConnect(mac,localClassName)
            }
        }
    }

    /**
     * Same flow as chekPermission2 for Android versions before 12, but with fine location and the
     * LOC preference.
     */
    fun chekPermission() {
        if (!AndPermission.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (UserPreference.getInt(UserPreference.LOC, 0) == 1) {
                showPriDialog(0)
            } else {
                showLocDialog(object : PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@BluetoothActivity).requestCode(222).callback(this@BluetoothActivity).permission(Manifest.permission.ACCESS_FINE_LOCATION).start()
                    }

                })
            }
        } else{
            if(!checkGPSIsOpen()){
                AlertDialog.Builder(this).setTitle(getString(R.string.hint)).setMessage(getString(R.string.need_bluetooth_and_address)).setNegativeButton(getString(R.string.cancel),DialogInterface.OnClickListener { d, which ->
                    d.dismiss()
                })
                    .setPositiveButton(getString(R.string.go_to_set),DialogInterface.OnClickListener { d, which ->
                        d.dismiss()
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(intent, 1)
                    })
                    .setCancelable(false)
                    .show()
            }else {
                globalConnect()
            }
        }
    }

    /**
     * Guards showPriDialog so only one such dialog is shown at a time.
     */
    var isRetryDialogShow = false

    /**
     * Type 0 sends the user to app settings, 1 reports a failed open and opens Bluetooth settings,
     * 2 reports Bluetooth off, and 4 reports a remote unlock failure and only closes. Type 2 and
     * any other value share the disable texts and ask to enable Bluetooth only when the scan
     * permissions for this Android version are held.
     */
    fun showPriDialog(type:Int) {
        // Only one retry or permission dialog is shown at a time. The flag is cleared when the
        // dialog is dismissed, by either button, the back key or a tap outside.
        if(isRetryDialogShow){
            return
        }
        val dialog = AlertDialog.Builder(this,R.style.TransparentDialog).create()
        val inflate = LayoutInflater.from(this)
        val view = inflate.inflate(R.layout.dialog_layout_retry,null)
        val fl_sure = view.findViewById<TextView>(R.id.fl_sure)
        val ll_cancel = view.findViewById<TextView>(R.id.ll_cancel)
        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        val tv_content = view.findViewById<TextView>(R.id.tv_content)

        // Only type 1 gets the retry label; every other type uses the confirm label.
        fl_sure.text = when(type){
            0 -> getText(R.string.sure)
            1 -> getText(R.string.retry)
            else -> getText(R.string.sure)
        }


        tv_title.text = when(type){
            0 -> {
                getText(R.string.pri_title)
            }
            1 -> {
                getString(R.string.open_fail_title)
            }

            4 ->{
                getString(R.string.remote_unlocking_failed)
            }

            else -> {
                getString(R.string.disable_title)
            }
        }

        tv_content.text = when(type){
            0 -> {
                getText(R.string.pri_hint)
            }
            1 -> {
                getString(R.string.open_fail_hint)
            }

            4 ->{
                getString(R.string.unlock_failed_please_try_again_later)
            }

            else -> {
                getString(R.string.disable_hint)
            }
        }

        ll_cancel.setOnClickListener(View.OnClickListener {
            isRetryDialogShow = false
            dialog.dismiss()
        })

        fl_sure.setOnClickListener (View.OnClickListener{
            isRetryDialogShow = false
            when(type){
                0 -> {
                    val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.setData(Uri.fromParts("package", packageName, null))
                    startActivity(intent)
                }

                1 ->{
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }

                2 -> {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if (AndPermission.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            setBleOn()
                        }
                    }else{
                        if (AndPermission.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT)) {
                            setBleOn()
                        }
                    }
                }

                4 -> {
                    dialog.dismiss()
                }


                else -> {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if (AndPermission.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            setBleOn()
                        }
                    }else{
                        if (AndPermission.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT)) {
                            setBleOn()
                        }
                    }
                }
            }
            dialog.dismiss()
        })
        // Resets the guard on every kind of dismissal, so the buttons do not each need to clear it
        // for a later dialog to appear.
        dialog.setOnDismissListener { isRetryDialogShow = false }
        dialog.setView(view)
        // The dialog is skipped on a finishing or destroyed activity, and isShowing then leaves
        // the guard false.
        if(!isFinishing && !isDestroyed) {
            dialog.show()
        }

        isRetryDialogShow = dialog.isShowing
    }



    /**
     * Asks the system to turn Bluetooth on with request code 1, whose result onActivityResult
     * handles. Any exception is only printed, so no result comes back.
     */
    fun setBleOn(){
        try{
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intent,1)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Receives every BLE Notify from MyApp on the main thread. event.type selects the branch;
     * currentPro and totalPro mark the final packet of a multi-packet write, and byteData holds
     * raw notify bytes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(event: Notify) {
        val type = event.type
        // Starts a scan for this mac unless the BLE library already reports one running, so
        // repeated support events do not restart it.
        if(type == Constants.BLE_SPPORT){
            LogUtil.i("api","mac2 = " + mac)
            if( BleManager.getInstance().scanSate != BleScanState.STATE_SCANNING) {
                MyApp.instance!!.startScanBle(mac, localClassName)
            }
        }else if(type == Constants.BLE_UNSPPORTS){
            if(selectTab == 0){
                bFragment!!.endOpen()
                if(chooseLadder != -1){
                    if(bFragment != null) {
                        bFragment!!.updateLadder(chooseLadder, false)
                    }
                    chooseLadder = -1
                }

                showSingle()

                bFragment!!.refresh(R.drawable.tab1_denied,false)
                bFragment!!.setHint(getString(R.string.bluetooth_not_support))

                if(chooseLadder != -1){
                    bFragment!!.updateLadder(chooseLadder,false)
                    chooseLadder = -1
                }
            }
            cancelProgressDialog()
            Toast.makeText(this,getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
        }else if(type == Constants.BLE_SCAN_FAIL){
            isScaning = false

            cancelProgressDialog()
            BleManager.getInstance().disconnectAllDevice()

            LogUtil.i("api","scan_fail-----" + historyId)

            isFirstScanning = false
            if(selectTab == 0 && isOpenClicked) {
                bFragment!!.setHint(getString(R.string.davice_not_find))
                bFragment!!.refresh(R.drawable.tab1_denied,false)
                bFragment!!.endOpen()
                if(chooseLadder != -1){
                    if(bFragment != null) {
                        bFragment!!.updateLadder(chooseLadder, false)
                    }
                    chooseLadder = -1
                }

                showPriDialog(1)
                showSingle()
                if(chooseLadder != -1){
                    bFragment!!.updateLadder(chooseLadder,false)
                    chooseLadder = -1
                }
            }

            if(historyId != -1) {
                presenter.openNotify(uid,device!!.mac_id,historyId,0,"")
            }
        } else if(type == Constants.BLE_SCAN_SUCCESS){
            isScaning = false
            isFirstScanning = false
            LogUtil.i("api","is === " + isHasAdmi + "  is === " + isOpenClicked)
        } else if(type == Constants.BLE_CONNECT_SUC){
            isFirstScanning = false
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            isHasAdmi = MyApp.globalLock!!.bledevice.scanRecord[8].toInt()
            if(isOpenClicked){
                isOpenClicked = false
                presenter.openLock(uid,device!!.mac_id,device!!.manage_id,isHasAdmi,deviceInfo!!.version)
            }
            if(selectTab == 0){
                bFragment!!.showBluetooth(true)
            }
            if(paraList.isNotEmpty()){
                Thread.sleep(300)
                val quan = MyApp.globalLock!!.bledevice.scanRecord[7]
                quantity = df.format(quan/100f)
                LogUtil.i("api","qued = " + quan + " quantity = " + quantity)
                MyApp.instance!!.dealInfo(MyApp.globalLock!!.bledevice,paraList)
                paraList.clear()
            }

        }else if(type == Constants.BLE_CONNECT_FAIL){
            isFirstScanning = false
            LogUtil.i("api_device","is == " + isOpenClicked + "  id === " + historyId + "  s == " + selectTab)
            if(!isOpenClicked && paraList.isEmpty()){
                return
            }

            if(selectTab == 0){
                bFragment!!.showBluetooth(false)
            }

            if(selectTab == 0) {
                bFragment!!.endOpen()
                if(chooseLadder != -1){
                    if(bFragment != null) {
                        bFragment!!.updateLadder(chooseLadder, false)
                    }
                    chooseLadder = -1
                }

                bFragment!!.refresh(R.drawable.tab1_denied,true)
                showPriDialog(1)
                showSingle()
            }

            if(historyId != -1) {
                if(selectTab == 0) {
                    bFragment!!.setHint(getString(R.string.coonect_fail_retry))
                }
                presenter.openNotify(uid, device!!.mac_id, historyId, 0,quantity!!)
            }else{
                if(chooseLadder != -1){
                    bFragment!!.updateLadder(chooseLadder,false)
                    chooseLadder = -1
                }
            }
        }else if(type == Constants.BLE_CONNECT_DISCON){
            isFirstScanning = false
            LogUtil.i("api_device","dis-----" + selectTab)
            if(selectTab == 0){
                bFragment!!.showBluetooth(false)
            }
            isLeaveAccess = true
            if(bFragment != null){
                bFragment!!.setHint(getString(R.string.touch_to_open))
            }
        }else if(type == Constants.BLE_OPEN_SUCCESS){
            isFirstScanning = false
            if(event.currentPro == event.totalPro){
                openCount++
            }
        }else if(type == Constants.BLE_OPEN_FAIL){
            isFirstScanning = false
                if(historyId != -1) {
                    if(selectTab == 0) {
                        bFragment!!.endOpen()
                        if(chooseLadder != -1){
                            if(bFragment != null) {
                                bFragment!!.updateLadder(chooseLadder, false)
                            }
                            chooseLadder = -1
                        }

                        showSingle()
                    }

                    presenter.openNotify(uid,device!!.mac_id,historyId,0,quantity!!)
                    historyId = -1
                    if (selectTab == 0) {
                        bFragment!!.setHint(getString(R.string.open_lock_fail))
                        bFragment!!.refresh(R.drawable.tab1_denied,false)
                        showPriDialog(1)
                    }
                }
        }else if(type == Constants.BLE_REQUEST_DATA_SUC){
        }else if(type == Constants.BLE_REQUEST_DATA_FAIL){

        }else if(type == Constants.BLE_NOTIFY_FAIL){
            isFirstScanning = false
            cancelProgressDialog()
        }else if(type == Constants.BLE_UPDATE_ADMIN_PAS_SUC){
            LogUtil.i("api","----------suc1-----------")
        }else if(type == Constants.BLE_UPDATE_ADMIN_PAS_FAIL){
            LogUtil.i("api","----------fail1-----------")
        }else if(type == Constants.BLE_SYNC_MANAGER_SUC){
            LogUtil.i("api","----------suc2----------")
            if(event.currentPro == event.totalPro){
                if(order == overLengthList!!.size){
                    LogUtil.i("api","o ====== " + order + " size ====== " + overLengthList!!.size)
                    presenter3.syncNotify(uid,deviceInfo!!.lock_id.toString())
                }

                if(overLengthList!!.size > 0 && order < overLengthList!!.size) {
                    order++
                    info!!.clear()
                    info!!.add(overLengthList!!.get(order - 1))
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        info!!,
                        Constants.BLE_SYNC_MANAGER_SUC,
                        Constants.BLE_SYNC_MANAGER_FAIL
                    )
                }else {
                    order++
                    isAdminSync = 1
                    getOpenLog()
                }
            }
        }else if(type == Constants.BLE_SYNC_MANAGER_FAIL){
            LogUtil.i("api","----------fail2-----------")
        }else if(type == Constants.BLE_NOTIFY_DATA){
            isFirstScanning = false
            val byteData = event.byteData
            val hex = ByteTool.bytesToHex(byteData!!)
            LogUtil.i("api","ble = " + hex + " " + hex.length + "  " + dataLength + " , isO == " + isOpenEnd + " isla == " + isSetLadder + "  hid == " + historyId + " logStart == " + isLogUpdateStart)

            if(isOpenEnd) {
                // Only this exact frame counts as a ladder success; any other frame reports the
                // pending floor as failed. isSetLadder is cleared either way, so only one frame is
                // read this way.
                if (isSetLadder) {
                    if (hex == "4c000b020a0103020067a9") {
                        if (chooseLadder != -1) {
                            bFragment!!.updateLadder(chooseLadder, true)
                            chooseLadder = -1
                        }
                    } else {
                        if (chooseLadder != -1) {
                            bFragment!!.updateLadder(chooseLadder, false)
                            chooseLadder = -1
                        }
                    }
                    isSetLadder = false
                } else {
                    // Log frames may span several notifications. The hex is added to result until
                    // ProtocalUtils reports the end of the message, and result is cleared before
                    // the next one.
                    result += ByteTool.bytesToHex(byteData)
                    val bleData = ProtocalUtils.parse16ToObject(result)
                    if (bleData.isBleEnd) {
                        LogUtil.i("api_notify","result = " + result)
                        // When a log sync is running, this exact frame ends it. result is
                        // cleared and no upload is made.
                        if (result == "4c000b020a0103020067a9" && isLogUpdateStart) {
                            result = ""
                            isLeaveAccess = true
                            isLogUpdateStart = false
                            if (bFragment != null) {
                                bFragment!!.setHint(getString(R.string.sync_comp))
                            }
                            cancelProgressDialog()
                            return;
                        }

                        result = ""
                        val mapStr = bleData.mapStr
                        // Only a parsed value under key "1a" is uploaded through syncOpenLog;
                        // messages without it are dropped.
                        if (mapStr!!["1a"] != null) {
                            val value = bleData.mapStr!!["1a"]
                            LogUtil.i("api_notify","value = " + value)
                            presenter2.syncOpenLog(
                                uid,
                                device!!.mac_id!!,
                                value!!
                            )
                        }
                    }
                }
            }else{
                // During an open, this frame is the success answer. It ends the animation, sets
                // isHasAdmi to 1 and, with a history id, sets isOpenSuccess so the delayed failure
                // check stays quiet, then reports result 1 with the battery text.
                if(hex == "4c000b020a0103020067a9"){
                    bFragment!!.endOpen()
                    bFragment!!.refresh(R.drawable.right,false)
                    isHasAdmi = 1
                    if(historyId != -1){
                        isOpenSuccess = true
                        if(selectTab == 0) {
                            bFragment!!.setHint(getString(R.string.open_lock_success))
                        }
                        presenter.openNotify(uid,device!!.mac_id,historyId,1,quantity!!)
                    }
                }
            }

            // This second fixed frame is treated as an open failure, but only with an open in
            // progress and the open tab showing.
            if(hex == "4c000e020a02030201030b8531e7"){
                if(historyId != -1 && selectTab == 0){
                    if(selectTab == 0) {
                        bFragment!!.endOpen()
                        showSingle()
                    }

                    presenter.openNotify(uid,device!!.mac_id,historyId,0,quantity!!)
                    if(selectTab == 0) {
                        bFragment!!.setHint(getString(R.string.open_lock_fail))
                        bFragment!!.refresh(R.drawable.tab1_denied,false)
                        showPriDialog(1)
                    }
                }
            }
        }else if(type == Constants.BLE_NOTIFY_SUC){
            isFirstScanning = false

            result = ""
            dataLength = 40
            LogUtil.i("api_device","1--" + isOpenEnd + "----" + isOpenSuccess + "---")
            if(!isOpenEnd && historyId != -1){
                iv_back.postDelayed(Runnable {
                    LogUtil.i("api_device","1--" + isOpenEnd + "----" + isOpenSuccess + "---")
                    if(!isOpenSuccess && !isOpenEnd) {
                        if(selectTab == 0) {
                            bFragment?.endOpen()
                            showSingle()
                        }

                        presenter.openNotify(uid,device!!.mac_id,historyId,0,quantity!!)
                        if(selectTab == 0) {
                            bFragment!!.setHint(getString(R.string.open_lock_fail))
                            bFragment!!.refresh(R.drawable.tab1_denied,false)
                            showPriDialog(1)
                        }
                    }
                },failDelayTime)
            }
        }
    }

    /**
     * False from lockOpen until showOpenResult; it switches how acceptEvent reads incoming notify
     * frames.
     */
    var isOpenEnd = true
    /**
     * True while a log sync is running; it lets the fixed frame and the watchdog end the sync.
     */
    var isLogUpdateStart = false

    /**
     * Stores the parameters and history id, clears isOpenClicked and marks the open as running.
     * With Bluetooth on and a link ready, the parameters are written after a 200 ms pause.
     * Otherwise they wait in paraList for BLE_CONNECT_SUC. With Bluetooth off, only checkBle runs.
     */
    @Throws(InterruptedException::class)
    override fun lockOpen(list: List<LockInfo>, historyId: Int) {
        paraList.clear()
        paraList.addAll(list)
        isOpenClicked = false
        isOpenEnd = false
        if (BleManager.getInstance().isBlueEnable) {
            if(selectTab == 0) {
                if(isLadder == 0) {
                    bFragment!!.setHint(getString(R.string.unlocking))
                }else{
                    bFragment!!.setHint(getString(R.string.call_ladder))
                }
            }

            this.historyId = historyId
            if (MyApp.instance!!.globalConnect(mac,localClassName)) {
                if(selectTab == 0){
                    bFragment!!.showBluetooth(true)
                }
                if (paraList.isNotEmpty()) {
                    val quan = MyApp.globalLock!!.bledevice.scanRecord[7]
                    quantity = df.format(quan/100f)
                    Thread.sleep(200)
                    MyApp.instance!!.dealInfo(MyApp.globalLock!!.bledevice,this.paraList)
                    this.paraList.clear()
                }
            }
        } else {
            MyApp.instance!!.checkBle(localClassName)
        }
    }

    /**
     * Asks the server for open-log data for this lock; deviceInfo must be loaded.
     */
    fun getOpenLog(){
        presenter2.getOpenLog(uid,deviceInfo!!.mac_id)
    }

    /**
     * Each page helper packs the values its target reads under fixed bundle keys, so a key renamed
     * here must match the target. Most of them set isNeed to false to keep the BLE link through
     * onStop.
     */
    private fun setClick(){
        isNeed = false
        val bundle = Bundle()
        bundle.putString("mac_id",device!!.mac_id)
        bundle.putString("pwd",deviceInfo!!.password)
        bundle.putInt("is_admin",deviceInfo!!.is_admin)
        bundle.putInt("pass",noPassword)
        bundle.putString("bluetooth",deviceInfo!!.bluetooth)
        if(!Util.isEmpty(deviceInfo!!.note)){
            bundle.putString("note",deviceInfo!!.note)
        }
        bundle.putString("notice",deviceInfo!!.notice)
        bundle.putString("img",deviceInfo!!.img)
        bundle.putString("room_category_name",deviceInfo!!.room_category_name)
        bundle.putString("mobile",deviceInfo!!.mobile)
        bundle.putInt("manage_id",deviceInfo!!.manage_id)
        bundle.putString("cover",deviceInfo!!.cover)
        bundle.putString("desc",deviceInfo!!.room_desc)
        bundle.putString("version",deviceInfo!!.firmware_version)
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        bundle.putString("islora",isLoraType.toString())
        bundle.putString("lora",deviceInfo!!.lora_id)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putInt("isLadder",isLadder)
        bundle.putString("model",device!!.firmware_model)
        bundle.putInt("gate",isGatewayType)
        goPage(LockSettingActivity::class.java,bundle)
    }

    /**
     * This helper and manageClick leave isNeed unchanged, so onStop still cancels scanning and
     * disconnects when their page opens.
     */
    private fun addClick(){
        var bundle = Bundle()
        bundle.putInt("id",deviceInfo!!.lock_id)
        bundle.putInt("password",p!!)
        bundle.putInt("card",c!!)
        bundle.putInt("fingerprint",f!!)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putInt("isLadder",isLadder)
        goPage(PhoneAuthorityActivity::class.java,bundle)
    }

    private fun manageClick(){
        var bundle = Bundle()
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        bundle.putInt("password",p!!)
        bundle.putInt("card",c!!)
        bundle.putInt("fingerprint",f!!)
        bundle.putInt("admin",is_admin)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putInt("isLadder",isLadder)
        goPage(UserManageActivity::class.java,bundle)
    }

    private fun fingerprintClick(){
        isNeed = false
        var bundle = Bundle()
        bundle.putString("mac_id",deviceInfo!!.mac_id)
        bundle.putInt("manage_id",deviceInfo!!.manage_id)
        bundle.putInt("isGate",isGatewayType)
        bundle.putInt("isAdmin",deviceInfo!!.is_admin)
        bundle.putString("bluetooth",deviceInfo!!.bluetooth)
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        goPage(FingerPrintManageActivity::class.java,bundle)
    }

    private fun cardClick(){
        isNeed = false
        var bundle = Bundle()
        bundle.putInt("manage_id",deviceInfo!!.manage_id)
        bundle.putString("mac_id",deviceInfo!!.mac_id)
        bundle.putString("bluetooth",deviceInfo!!.bluetooth)
        bundle.putInt("is_admin",deviceInfo!!.is_admin)
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        bundle.putInt("manage_uid",deviceInfo!!.manage_uid)
        bundle.putString("lora",isLoraType.toString())
        bundle.putInt("isGate",isGatewayType)
        bundle.putInt("isWifi",isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putString("group",deviceInfo!!.room_category_name)
        bundle.putString("notice",deviceInfo!!.notice)
        bundle.putInt("isLadder",isLadder)
        bundle.putInt("show",deviceInfo!!.is_show)
        bundle.putString("s",device!!.start_time)
        bundle.putString("e",device!!.end_time)
        goPage(CardManagerActivity::class.java,bundle)
    }

    private fun pinClick(){
        isNeed = false
        var bundle = Bundle()
        bundle.putSerializable("device", device!!)
        bundle.putInt("id",device!!.manage_id)
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        bundle.putString("lora",isLoraType.toString())
        bundle.putInt("gateway",isGatewayType)
        bundle.putInt("isWifi",isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        LogUtil.i("api","gggg ==== " + isGatewayType)
        bundle.putInt("show",deviceInfo!!.is_show)
        bundle.putString("s",device!!.start_time)
        bundle.putString("e",device!!.end_time)
        bundle.putString("group",deviceInfo!!.room_category_name)
        bundle.putString("notice",deviceInfo!!.notice)
        goPage(PinManageActivity::class.java,bundle)
    }

    private fun recordClick(){
        isNeed = false
        val bundle = Bundle()
        bundle.putInt("lock_id",device!!.lock_id)
        bundle.putString("mac_id",device!!.mac_id)
        bundle.putString("bluetooth",device!!.bluetooth)
        bundle.putInt("p",p!!)
        bundle.putInt("f",f!!)
        bundle.putInt("c",c!!)
        bundle.putInt("admin",device!!.is_admin)
        bundle.putInt("isAccessControl",isAccessControl)
        // The key is spelled "isLdder" here, unlike "isLadder" in the other helpers, so the record
        // page must read this spelling.
        bundle.putInt("isLdder",isLadder)
        bundle.putInt("gate",isGatewayType)
        goPage(LockRecordActivity::class.java,bundle)
    }

    private fun timelimitedClick(){
        isNeed = false
        var bundle = Bundle()
        bundle.putInt("isAdmin",is_admin)
        bundle.putString("lora",isLoraType.toString())
        bundle.putInt("gateway",isGatewayType)
        bundle.putInt("isWifi",isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        bundle.putString("lock_name",deviceInfo!!.note)
        bundle.putString("mac_id",deviceInfo!!.mac_id)
        bundle.putString("group",deviceInfo!!.room_category_name)
        bundle.putString("notice",deviceInfo!!.notice)
        bundle.putString("bluetooth",deviceInfo!!.bluetooth)
        goPage(LimitPswdActivity::class.java,bundle)
    }

    fun getLockId(): Int {
        return device!!.lock_id
    }

    /**
     * Runs on each info response. It stores the device fields, asks for the user's status by lock
     * id, then appends function items to itemList and adminList by role and lock type. Items are
     * only ever appended, which is why callers clear the lists first. At the end it gives the
     * lists to the visible fragment.
     */
    override fun showDeviceInfo(info:DeviceInfo){
        cancelProgressDialog()
        deviceInfo = info
        model = info.model
        isGatewayType = info.isGatewayType
        isLoraType = info.isLoraType
        is_admin = info.is_admin
        if(!Util.isEmpty(info.img)){
            img = info.img
        }

        if(!Util.isEmpty(info.notice)){
            notice = info.notice
        }
        // The fragment exists only if tab 0 was selected; on other tabs this is skipped.
        if(selectTab == 0) bFragment!!.showGateway()
        isInfoReady = true
        isRefresh = info.is_update != 0
        if(selectTab == 0) {
            bFragment!!.showRefresh(isRefresh)
        }

        LogUtil.i("api","1111")
        // the last character of the lock type encodes which unlock methods the lock supports
        val lockType = info.lock_type.substring(info.lock_type.length - 1).lowercase(Locale.ROOT)
        lock_id = info.lock_id


        // The reply arrives in showStatue and sets the frozen state and the admin mobile number.
        presenter5.getUserInfoByLockId(uid,lock_id)

        manage_id = deviceInfo!!.manage_id
        quan = info.quantity
        // The renew item, code 2, is added only when both isShowRenew and is_renew are 1.
        if(info.isShowRenew == 1){
            if(info.is_renew == 1){
                itemList!!.add(ItemBean("续费", R.mipmap.money,2))
            }
        }
        LogUtil.i("api","1111")
        if(info.is_admin == 1 || info.is_admin == 2){
            setAdd(false)
        }else{
            setAdd(false)
        }

        // is_admin 1 or 2 counts as an admin in every role check below.
        if(info.is_admin == 1 || info.is_admin == 2){
            setManage(true)
        }else{
            setManage(false)
        }
        // Password types. For example, lock_type "0A" gives "a": p becomes 1, admins get the pin
        // entry and other users get it only with power_password 1. Any other type sets noPassword
        // to 0.
        when(lockType){
            "5", "9", "4", "2", "3", "a" -> {
                p = 1
                if(info.is_admin == 1 || info.is_admin == 2) {
                    isPassAloowd = true
                    setTimelimited(false)
                    setPin(true)
                }else{
                    if (info.power_password == 1) {
                        isPassAloowd = true
                        itemList!!.add(
                            ItemBean(
                                getString(R.string.pin),
                                R.mipmap.fuction_pin,
                                5
                            )
                        )
                        setTimelimited(false)
                        setPin(false)
                    }else{
                        setTimelimited(false)
                        setPin(false)
                    }
                }
            }

            else -> {
                noPassword = 0
                setTimelimited(false)
                setPin(false)
            }
        }

        // Card types: admins always get the card entry, and other users get it in itemList only
        // with card_power 1.
        when(lockType){
            "9", "4", "5", "6", "8", "a" -> {
                c = 1
                if(info.is_admin == 1 || info.is_admin == 2){
                    setCard(true)
                }else {
                    if (info.card_power == 1) {
                        setCard(true)
                        itemList!!.add(
                            ItemBean(
                                getString(R.string.room_card),
                                R.mipmap.fuction_card,
                                4
                            )
                        )
                    }

                    else{
                        setCard(false)
                    }
                }
            }
            else -> setCard(false)
        }

        // Fingerprint types. Non-admins are gated by power_password, the same flag as the pin, and
        // the entry goes to adminList only, so is_admin 0 users do not see it.
        when(lockType){
            "5", "9", "7", "3", "8" -> {
                f = 1
                if(info.is_admin == 1 || info.is_admin == 2){
                    setFingerprint(true)
                }else{
                    if (info.power_password == 1) {
                        setFingerprint(true)
                    }
                    else{
                        setFingerprint(false)
                    }
                }
            }

            else -> setFingerprint(false)
        }

        // Face and hand entries, codes 23 and 24, go to adminList only and only for types "a" and
        // "9".
        if(lockType == "a" || lockType == "9"){
            adminList!!.add(
                ItemBean(
                    getString(R.string.face_manage),
                    R.mipmap.scan_face,
                    23
                )
            )

            adminList!!.add(
                ItemBean(
                    getString(R.string.hand_manage),
                    R.mipmap.f_hand,
                    24
                )
            )
        }

        // Records and lock settings are added for every lock type and role.
        setRecord(true)

        setSet(true)
            itemList!!.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 6))

        itemList!!.add(
            ItemBean(
                getString(R.string.message),
                R.mipmap.function_message2,
                9
            )
        )

        LogUtil.i("api","admin=============-----------============" + info.is_admin)
        LogUtil.i("api","st === " + selectTab)

        // Pushes the lists to whichever of the open or function tab is showing; the record tab
        // needs neither.
        if(selectTab == 0) getItem2() else if(selectTab == 1) getItem()

        if(isBleFragNeedRefreshBat){
            isBleFragNeedRefreshBat = false

            if(bFragment != null) {
                bFragment!!.showElc(deviceInfo!!.quantity, device!!.big_lock_type,device!!.AccessControlOnline)
            }
        }

        // type 1001 from the intent opens the record page right after the first load.
        if(type == 1001){
            type = 0
            recordClick()
        }
    }

    /**
     * This helper and the ones below add their entry to adminList only when passed true; false
     * adds nothing. The item codes are the ones dealAct switches on.
     */
    private fun setSet(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(ItemBean(getString(R.string.lock_set), R.mipmap.fuction_set, 18))
            itemList!!.add(ItemBean(getString(R.string.lock_set), R.mipmap.fuction_set, 18))
        }
    }

    fun setCard(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(ItemBean(getString(R.string.room_card), R.mipmap.fuction_card, 14))
        }
    }

    fun setManage(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(ItemBean(getString(R.string.authority_manage), R.mipmap.scan_bluetooth, 16))
        }
    }

    fun setAdd(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(ItemBean(getString(R.string.authority), R.mipmap.fuction_add, 11))
        }
    }

    fun setPin(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(ItemBean(getString(R.string.pin), R.mipmap.fuction_pin, 15))
        }
    }

    fun setTimelimited(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(
                ItemBean(
                    getString(R.string.time_limit_pin),
                    R.mipmap.fuction_timelimited,
                    13
                )
            )
        }
    }

    fun setRecord(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 17))
        }
    }

    private fun setFingerprint(clickAble:Boolean){
        if(clickAble) {
            adminList!!.add(ItemBean(getString(R.string.finger_print), R.mipmap.fuction_fingerprint, 12))
        }
    }

    override fun showOpenLockList(openLockList: BaseList<OpenLockHistory>) {
    }

    override fun showPswdHistoryList(pswdList: BaseList<LimitPswd>) {
    }

    /**
     * A reply with is_update 1 starts the manager sync: the list is stored, order is set to 1 and
     * item 0 is written. The rest is driven by BLE_SYNC_MANAGER_SUC. Any other reply clears the
     * refresh marker and moves on to the open-log sync.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        LogUtil.i("api","----is_update2 == " + updateData.is_update + ",is ==== " + isAdminSync + "   size ==== " + updateData.sendLockData.size)

        if(outFlag){
            return;
        }

        if(updateData.is_update == 1){
            if(bFragment != null) {
                bFragment!!.setHint(getString(R.string.sync_hint))
            }

            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)

            info!!.clear()
            // Assumes sendLockData holds at least one item whenever is_update is 1.
            info!!.add(updateData.sendLockData.get(0))
            if (MyApp.instance!!.globalConnect(mac,localClassName)) {
                if(selectTab == 0){
                    bFragment!!.showBluetooth(true)
                }
                if (info!!.isNotEmpty()) {
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        info!!,
                        Constants.BLE_SYNC_MANAGER_SUC,
                        Constants.BLE_SYNC_MANAGER_FAIL
                    )
                }
            }
        }else{
            if(bFragment != null){
                bFragment!!.showRefresh(false)
            }

            isRefresh = false
            getOpenLog()
        }
    }

    override fun update(updateData: BaseData<LockInfo>) {
    }

    override fun notifySuccess() {
        isRefresh = false
        if(bFragment != null) {
            bFragment!!.showRefresh(false)
        }
    }

    override fun showSuccess(msg: String) {
    }

    /**
     * Shows the given one-time password in the open tab's failure hint.
     */
    override fun showPswd(pswd: String) {
        if(selectTab == 0) {
            bFragment!!.setHint("开锁失败，请输入单次密码\"$pswd\"开锁")
        }
    }

    /**
     * Any status other than 1 freezes the function tab and dealAct.
     */
    override fun showStatue(status: ParentStatus) {
        isFrozen = status.status != 1
        admin_mobile = status.parentMobile
    }

    /**
     * Clearing paraList means a later connect does not write parameters from a request that
     * failed.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        paraList.clear()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }



    /**
     * Highlights the open tab and greys the other two; chooseFunction and chooseRecord do the same
     * for their own tabs.
     */
    fun chooseOpen() {
        tv_open.textColor = resources.getColor(R.color.main_color3)
        iv_open1.setImageResource(R.drawable.tab11)
        tv_function.textColor = resources.getColor(R.color.line_color_bb)
        iv_function.setImageResource(R.drawable.tab22_p)
        tv_record.textColor = resources.getColor(R.color.line_color_bb)
        iv_record.setImageResource(R.drawable.tab33_g)
    }

    fun chooseFunction() {
        tv_open.textColor = resources.getColor(R.color.line_color_bb)
        iv_open1.setImageResource(R.drawable.tab11_p)
        tv_function.textColor = resources.getColor(R.color.main_color3)
        iv_function.setImageResource(R.drawable.tab22)
        tv_record.textColor = resources.getColor(R.color.line_color_bb)
        iv_record.setImageResource(R.drawable.tab33_g)
    }

    fun chooseRecord() {
        tv_open.textColor = resources.getColor(R.color.line_color_bb)
        iv_open1.setImageResource(R.drawable.tab11_p)
        tv_function.textColor = resources.getColor(R.color.line_color_bb)
        iv_function.setImageResource(R.drawable.tab22_p)
        tv_record.textColor = resources.getColor(R.color.main_color3)
        iv_record.setImageResource(R.drawable.tab33)
    }

    override fun showParamer(paramer: String) {
    }

    private fun showSingle() {
    }

    /**
     * Handles one batch of the open-log sync. isContinue 2 ends the sync; any other value writes
     * the batch to the lock and keeps the sync marked as running.
     */
    @Throws(InterruptedException::class)
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
        if(outFlag){
            return
        }

        // After more than one completed open, the record fragment only refreshes and no log
        // request is sent to the lock.
        if(openCount > 1){
            if(rFragment != null){
                rFragment!!.refresh()
            }
            return;
        }

        info!!.clear()
        if(isContinue != 2) {
            isLogUpdateStart = true
            isLeaveAccess = false
            if (bFragment != null) {
                bFragment!!.setHint(getString(R.string.sync_hint))
            }

            // ends the log sync if no new data arrives within 3 seconds
            if(watchDog == null){
                // Created once, on the first batch. Later batches feed it, and if no batch comes
                // for 3 seconds it ends the sync state and stops itself.
                watchDog = AdvancedWatchDog(3,TimeUnit.SECONDS){
                    isLeaveAccess = true
                    isLogUpdateStart = false
                    if(bFragment != null){
                        bFragment!!.setHint(getString(R.string.sync_comp))
                    }
                    cancelProgressDialog()
                    watchDog?.stop()
                }

                watchDog!!.start()
            }else{
                watchDog?.feed()
            }
            info!!.addAll(list)
            // Writes only when the batch is non-empty and a link is ready; the lock's answer
            // arrives as BLE_NOTIFY_DATA frames that are read as log data.
            if (info!!.isNotEmpty() && MyApp.instance!!.globalConnect(mac,localClassName)) {
                if(selectTab == 0){
                    bFragment!!.showBluetooth(true)
                }
                if (info!!.isNotEmpty()) {
                    Thread.sleep(100)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        info!!,
                        Constants.BLE_REQUEST_DATA_SUC,
                        Constants.BLE_REQUEST_DATA_FAIL
                    )
                }
            }
        }else{
            // End of sync: back navigation and actions are allowed again.
            isLogUpdateStart = false
            isLeaveAccess = true
            if(bFragment  != null){
                bFragment!!.setHint(getString(R.string.sync_comp))
            }
            cancelProgressDialog()
        }
    }

    var watchDog:AdvancedWatchDog? = null

    /**
     * Manager items waiting to be written, walked by order; info holds the single item or batch
     * being written.
     */
    var overLengthList: ArrayList<LockInfo>? = arrayListOf()
    var info: ArrayList<LockInfo>? = arrayListOf()
    var order = 0


    override fun deletePassword(list: MutableList<LockInfo>) {
    }

    override fun sync() {
    }

    /**
     * On return from a child page, the flags and lists are reset, a pending floor is marked
     * failed, EventBus is registered again after onStop and device info is requested again. That
     * request rebuilds the item lists.
     */
    override fun onRestart() {
        super.onRestart()
        isNeed = true
        itemList!!.clear()
        adminList!!.clear()
        fullList!!.clear()
        outFlag = false
        isLeaveAccess = true
        if (bFragment != null) {
            bFragment!!.setHint(getString(R.string.touch_to_open))
        }
        if(chooseLadder != -1){
            if(bFragment != null) {
                bFragment!!.updateLadder(chooseLadder, false)
            }

            chooseLadder = -1
        }
        if(Util.isChinese(this)){
            itemList!!.add(ItemBean("身份登记", R.mipmap.fuction_id,0))
        }

        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        if(BleManager.getInstance().isBlueEnable) {
            if(!MyApp.instance!!.globalConnect(mac,localClassName)){
                if(selectTab == 0){
                    bFragment!!.showBluetooth(false)
                }
            }else{
                if(selectTab == 0){
                    bFragment!!.showBluetooth(false)
                }
            }
        }
        presenter1.getDeviceInfo(uid, device!!.manage_id)
        showProgressDialog("")
    }

    /**
     * Clears the item lists and sets the battery-refresh flag, so the next info response also
     * updates the open tab's battery display.
     */
    fun getNewBat(){
        itemList!!.clear()
        adminList!!.clear()
        fullList!!.clear()
        isBleFragNeedRefreshBat = true
        presenter1.getDeviceInfo(uid, device!!.manage_id)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Sets outFlag so late callbacks are ignored. It disconnects BLE only when isNeed is still
     * true, which is when no child page of this screen was opened.
     */
    override fun onStop() {
        super.onStop()
        outFlag = true
        LogUtil.i("api","code =  ----------  " + isNeed)
        LogUtil.i("time","onStop --->" + System.currentTimeMillis())
        if (isNeed) {
            MyApp.instance!!.cancelScanBle()
            MyApp.instance!!.disConnectBle()
        }

        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Stops the log-sync watchdog so its timeout does not fire while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        LogUtil.i("time", "onPause --->" + System.currentTimeMillis())
        if(watchDog != null){
            watchDog!!.stop()
        }
    }

    override fun showQcAddress(path: String) {
    }

    /**
     * Called with the open result. It loads an ad, clears the open state so later notify frames
     * are read as sync or ladder data, and then starts the follow-up for the lock type.
     */
    override fun showOpenResult(result: Int) {

        showAd()

        historyId = -1

        isOpenEnd = true

        isOpenSuccess = false

        if(result == 1){
            if(device!!.big_lock_type == "02" || device!!.big_lock_type == "2") {

                // An offline access-control lock syncs managers first, whose final ack leads to
                // the log sync. An online one goes straight to the log sync.
                if(device!!.AccessControlOnline == 0) {
                    presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
                }else{
                    getOpenLog()
                }
            }else if(device!!.big_lock_type == "05" || device!!.big_lock_type == "5") {

                // A ladder lock with a floor pending gets the floor command written; its answer
                // comes back as a frame read in the isSetLadder branch.
                if(chooseLadder != -1) {
                    val para = arrayListOf<LockInfo>()
                    var param = if(ladderOptType == OptType.LADDER_OPEN){
                        "01"
                    }else{
                        "00"
                    }
                    // The floor becomes two hex digits. Floor 10 gives "a", padded to "0a", and
                    // with LADDER_OPEN the value is "0a01". Floor 300 gives "12c", cut to "2c".
                    var floort = chooseLadder.toString(16)
                    if (floort.length == 1) {
                        floort = "0$floort"
                    }
                    if (floort.length > 2) {
                        floort = floort.substring(floort.length - 2)
                    }

                    para.add(LockInfo("2B", floort + param, "4"))
                    LogUtil.i("api", "floor info == " + floort + param)
                    isSetLadder = true
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        para,
                        Constants.BLE_SET_SUC,
                        Constants.BLE_SET_FAIL
                    )
                }
            }else{
                // Every other lock type goes straight to the manager sync.
                presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
            }
        }else{
            // A failed result shows the failure on the open tab and marks a pending floor as
            // failed.
            if (selectTab == 0) {
                bFragment!!.setHint(getString(R.string.open_lock_fail))
                bFragment!!.refresh(R.drawable.tab1_denied,false)
                showPriDialog(1)

                if(chooseLadder != -1){
                    bFragment!!.updateLadder(chooseLadder,false)
                    chooseLadder = -1
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LogUtil.i("time","onDestory --->" + System.currentTimeMillis())
        if(iad != null){
            iad!!.destroy()
        }

        // Unlike onStop, this disconnects fully whatever isNeed holds.
        MyApp.instance!!.totalDisConnectBle()
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Runs a function item by its code. It is refused while a log sync runs or the account is
     * frozen. It then sets isNeed to false so the BLE link stays up while the chosen page is open.
     */
    fun dealAct(actType: Int){
        if(!isLeaveAccess){
            Toast.makeText(this,getString(R.string.sync_hint),Toast.LENGTH_SHORT).show()
            return
        }

        if(isFrozen){
            if(is_admin != 1){
                Toast.makeText(this,getString(R.string.freeze1),Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(this,getString(R.string.freeze2) + " " + admin_mobile,Toast.LENGTH_SHORT).show()
            }
            return
        }

        isNeed = false
        when(actType){
            0 -> {
                // Phones with NFC and no identity record yet (ISAUTH 0) go to the ID-card page;
                // the rest go to identity authentication after face setup.
                val isAuth = UserPreference.getInt(UserPreference.ISAUTH, 0)
                if(NfcUtil.hasNfc(this) && isAuth == 0){
                    val phone = UserPreference.getString(UserPreference.MOBILE, "")
                    val bundle = Bundle()
                    bundle.putString("phone",phone)
                    goPage(IdCardActivity::class.java,bundle)
                }else{
                    MyApp.instance!!.setFaceConfig()
                    goPage(IdentityAuthenActivity::class.java)
                }
            }

            1 -> goPage(BreakfastActivity::class.java)

            2 -> {
                val intent = Intent(this, ReNewActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("manage",manage_id)
                bundle.putInt("lock",lock_id)
                intent.putExtras(bundle)
                startActivity(intent)
            }

            3 -> fingerprintClick()

            4 -> cardClick()

            5 -> pinClick()

            6 -> recordClick()

            7 -> {
                val intent = Intent(this, DeviceInfoActivity::class.java)
                val bundle = Bundle()
                if(!Util.isEmpty(deviceInfo!!.note)){
                    bundle.putString("note",deviceInfo!!.note)
                }
                bundle.putInt("is_admin",deviceInfo!!.is_admin)
                bundle.putString("notice",deviceInfo!!.notice)
                bundle.putString("bluetooth",deviceInfo!!.bluetooth)
                bundle.putString("img",deviceInfo!!.img)
                bundle.putString("room_category_name",deviceInfo!!.room_category_name)
                bundle.putString("mac_id",deviceInfo!!.mac_id)
                bundle.putString("mobile",deviceInfo!!.mobile)
                bundle.putInt("manage_id",deviceInfo!!.manage_id)
                bundle.putString("cover",deviceInfo!!.cover)
                bundle.putString("desc",deviceInfo!!.room_desc)
                intent.putExtras(bundle)
                startActivityForResult(intent, Constants.REQUEST_STRING)
            }

            8 -> {
                val bundle = Bundle()
                bundle.putInt("auth",device!!.manageStatus)
                bundle.putInt("manage_id",deviceInfo!!.manage_id)
                bundle.putInt("lock_id",deviceInfo!!.lock_id)
                goPage(SelfCheckOutActivity::class.java,bundle)
            }

            9 -> {
                val intent = Intent(this, NoticeSetActivity::class.java)
                intent.putExtra("type",9)
                intent.putExtra("id",device!!.lock_id)
                intent.putExtra("data","")
                startActivity(intent)
            }

            11 -> addClick()

            12 -> fingerprintClick()

            13 -> timelimitedClick()

            14 -> cardClick()

            15 -> pinClick()

            16 -> manageClick()

            17 -> recordClick()

            18 -> setClick()

            // Same page as code 7, but skipped when device info has not loaded yet.
            19 -> {
                if(deviceInfo != null){
                    val intent = Intent(this, DeviceInfoActivity::class.java)
                    val bundle = Bundle()
                    if(!Util.isEmpty(deviceInfo!!.note)){
                        bundle.putString("note",deviceInfo!!.note)
                    }
                    bundle.putInt("is_admin",deviceInfo!!.is_admin)
                    bundle.putString("notice",deviceInfo!!.notice)
                    bundle.putString("bluetooth",deviceInfo!!.bluetooth)
                    bundle.putString("img",deviceInfo!!.img)
                    bundle.putString("room_category_name",deviceInfo!!.room_category_name)
                    bundle.putString("mac_id",deviceInfo!!.mac_id)
                    bundle.putString("mobile",deviceInfo!!.mobile)
                    bundle.putInt("manage_id",deviceInfo!!.manage_id)
                    bundle.putString("cover",deviceInfo!!.cover)
                    bundle.putString("desc",deviceInfo!!.room_desc)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, Constants.REQUEST_STRING)
                }
            }

            20 -> {
                val bundle = Bundle()
                bundle.putString("mac",device!!.mac_id)
                bundle.putInt("lock",device!!.lock_id)
                bundle.putString("bluetooth",device!!.bluetooth)
                bundle.putString("type",device!!.big_lock_type)
                goPage(WifiActivity::class.java,bundle)
            }

            21 -> {
                val bundle = Bundle()
                bundle.putInt("lock",device!!.lock_id)
                bundle.putString("mac",device!!.mac_id)
                goPage(RemoteActivity::class.java,bundle)
            }

            22 -> goPage(FingerActivity::class.java)

            23 -> {
                val bundle = Bundle()
                bundle.putString("mac",device!!.mac_id)
                bundle.putInt("version",deviceInfo!!.feature_version)
                bundle.putInt("id",device!!.lock_id)
                bundle.putString("lora",isLoraType.toString())
                bundle.putInt("isGate",isGatewayType)
                bundle.putString("bluetooth",deviceInfo!!.bluetooth)
                bundle.putInt("manage_id",deviceInfo!!.manage_id)
                bundle.putInt("show",deviceInfo!!.is_show)
                goPage(FaceActivity::class.java,bundle)
            }

            24 -> {
                val bundle = Bundle()
                bundle.putString("mac",device!!.mac_id)
                bundle.putString("lora",isLoraType.toString())
                bundle.putInt("id",device!!.lock_id)
                bundle.putInt("manage_id",deviceInfo!!.manage_id)
                bundle.putInt("show",deviceInfo!!.is_show)
                bundle.putInt("isGate",isGatewayType)
                goPage(HandActivity::class.java,bundle)
            }

            else -> {}
        }
    }

    /**
     * Set back to true by remoteSuccess and remoteFail; the 30-second check in remoteConnect calls
     * remoteFail only while it is false.
     */
    var isRemoteAble = true

    /**
     * A TCP success marks a pending floor as done and releases the client. Nothing is done after
     * onStop.
     */
    fun remoteSuccess(){
        LogUtil.i("tcp","u == " + outFlag + "  is == " + isRemoteAble + "  ch == " + chooseLadder)
        if(outFlag){
            return
        }

        isRemoteAble = true

        if(chooseLadder != -1){
            bFragment!!.updateLadder(chooseLadder,true)
            chooseLadder = -1
        }
        cancelProgressDialog()

        if(tcpClient != null){
            tcpClient!!.release()
        }
    }

    /**
     * A TCP failure marks a pending floor as failed, closes the dialog and releases the client.
     */
    fun remoteFail(){
        LogUtil.i("tcpclient2","fail --- " + outFlag + " -- " + isRemoteAble)
        if(outFlag){
            return
        }

        isRemoteAble = true
        if(chooseLadder != -1){
            bFragment!!.updateLadder(chooseLadder,false)
            chooseLadder = -1
        }
        cancelProgressDialog()

        if(tcpClient != null){
            tcpClient!!.release()
        }
    }

    /**
     * Sends "4_" plus the lock id, so lock 57 sends "4_57". The client connects first if it has no
     * connection. A check is posted 30 seconds later.
     */
    fun remoteConnect(){
        LogUtil.i("TcpClient2","isconnect == " + tcpClient!!.connectStatus)

        if(!tcpClient!!.connectStatus) {
            tcpClient!!.connectServerAndSendData("4_" + deviceInfo!!.lock_id)
        }else{
            tcpClient!!.sendData("4_" + deviceInfo!!.lock_id)
        }

        fl_open.postDelayed(Runnable {
            if(!isRemoteAble){
                remoteFail()
            }
        },30000L)
    }

    /**
     * Called when the floor open request succeeds. It creates the TCP client once and sends the
     * remote command.
     */
    override fun openLockFloorSuccess(){

        if(tcpClient == null) {
            // The no-argument Handler uses the looper of the thread that creates it. A message
            // with what 1001 and obj "1" means success; any other obj means failure.
            tcpClient = TcpClient2(Config.TCP_HOST,Config.TCP_PORT,object :Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)

                    LogUtil.i("tcp","get == " + msg.obj)

                    if (msg.what == 1001) {
                        if("1" == msg.obj){
                            remoteSuccess()
                        }else{
                            remoteFail()
                        }
                    }
                }
            })

            remoteConnect()
        }else{
            remoteConnect()
        }
    }
}
