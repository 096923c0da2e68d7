/*
 * Acts as the process-wide Application that starts the push, analytics, ad, face and
 * screen-scaling SDKs, and also serves as the central controller for Bluetooth LE lock, gateway
 * and card-sender devices through the BleManager singleton. Scan, connect and write methods never
 * return device results directly: outcomes travel back to screens as Notify events on the default
 * EventBus, usually tagged with the caller's className. Connection state is shared through the
 * companion fields (globalLock, isRealConnect, connectVersion) and the instance fields
 * connectStatus, connectAttempt and localBle, which the callback classes receive via `this`.
 * Connect requests carry a connectVersion number so that only the newest request proceeds. It also
 * keeps a list of open activities so a token failure can close them all and return to the login
 * screen.
 */
package com.rennovo.xyyd

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.webkit.WebView
import android.widget.Toast

import androidx.multidex.MultiDex

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import com.baidu.idl.face.platform.FaceConfig
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.rennovo.xyyd.activity.PswdLoginActivity
import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.GlobalLockBean
import com.rennovo.xyyd.bean.Item
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.ScanAllBleDeviceBean
import com.rennovo.xyyd.bean.TokenEvent
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DebuggerUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util
import com.qq.e.comm.managers.GDTAdSdk

import java.util.Date
import java.util.LinkedList

import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.unit.Subunits

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyApp : Application() {
    companion object {
        /**
         * Set in onCreate; until then every accessor that dereferences it fails.
         */
        var instance: MyApp? = null
        /**
         * Uses `instance!!`, so reading this before onCreate runs throws a NullPointerException
         * instead of returning null.
         */
        val appResources: Resources
            get() = instance!!.resources


        /**
         * Flags shared with other classes; nothing in this class reads or writes them.
         */
        var isDeviceRemove = false
        var isDataChangeNeedUpdateList = false
        //判断是否为连接状态
        var isRealConnect = false


        /**
         * Nullable counterpart of appResources: returns null rather than throwing when read before
         * onCreate.
         */
        val appContext: Context?
            get() = instance

        var isLivenessRandom = false

        /**
         * Incremented on every connect request; connectBle(ble, className, v) drops any request
         * whose v is lower, so only the latest request can open a connection.
         */
        var connectVersion = 0

        /**
         * Filled by setFaceConfig with the seven liveness actions; it is cleared first, so
         * repeated calls do not add duplicates.
         */
        var livenessList: MutableList<LivenessTypeEnum> = ArrayList()

        //网关锁的数据
        var globalLock: GlobalLockBean? = null






    }
    /**
     * Values stored in connectStatus; the 2x values below are for connectAttempt, and keeping the
     * two ranges apart lets a log line show which one was printed.
     */
    val CONNECTING = 11
    val CONNECTSUCCESS = 12
    val DISCONNECT = 13

    val ATTEMPTNULL = 21
    val ATTEMPTCONNECT = 22
    val ATTEMPTDISCONNECT = 23

    var isConntecting = false
    /**
     * Starts as DISCONNECT and becomes CONNECTING when a targeted scan begins. The connect
     * callbacks then set it to CONNECTSUCCESS or DISCONNECT.
     */
    var connectStatus = DISCONNECT
    /**
     * Records what the user asked for last. connectAndWrite checks it on success, so a disconnect
     * requested during connecting tears the new link down instead of writing.
     */
    var connectAttempt = ATTEMPTNULL

    val activityCollection = ArrayList<BaseActivity>()

    /**
     * Runs before onCreate, so MultiDex is installed before any class from a secondary dex is
     * loaded.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
        // From Android P on, each process that uses WebView needs its own data directory, so the
        // process name is used as the suffix. The call throws if a WebView already exists in this
        // process, which is why it is wrapped in try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LogUtil.e("api_device", "进程名：" + Application.getProcessName())
            try {
                WebView.setDataDirectorySuffix(Application.getProcessName())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Startup order matters. The collection SDK is denied network access before anything else, and
     * instance is assigned before any init call that may read appContext. The push and analytics
     * SDKs start only once the PRI preference is 1, and the ad SDK starts only if a user id is
     * also stored.
     */
    override fun onCreate() {
        super.onCreate()
        DebuggerUtils.checkDebuggableInNotDebugModel(this)

        // 设置许可状态  禁止 SDK 发出网络请求
        JCollectionAuth.setAuth(this,false);

        instance = this;



        if (UserPreference.getInt(UserPreference.PRI, 0) == 1) {
            init()
            if (UserPreference.getInt(UserPreference.USERID, 0) != 0) {
                init2()
            }
        }
        initAutoSize()

        // EventBus throws if the same subscriber registers twice, so the check guards against a
        // repeated onCreate path.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }
    private var localBle : BleDevice? = null
    /**
     * Timestamp of the last accepted dealInfo write, in milliseconds; it drives that method's 300
     * ms throttle.
     */
    private var optTime: Long = 0
    //-------------全局返回token处理---------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TokenEvent) {
        // Runs on the main thread because it shows a Toast and finishes activities. A TokenEvent
        // always ends the session.
        Toast.makeText(this, event.msg, Toast.LENGTH_SHORT).show()
        finishAllActivityAndReLogin()
    }



    //--------------------------------
    var isScan = false

    /**
     * Ordered list of live activities that activities add and remove themselves from. It is used
     * by the finish, re-login and closeLoginActivity methods.
     */
    var activities = LinkedList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * The finally block resets the RetrofitManager token-error flag even when finishing an
     * activity throws, so the next token error is shown again.
     */
    fun finishAllActivity() {
        try {
            for (activity in activities) {
                activity.finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            RetrofitManager.setFirstShowTokenError(true)
        }

    }
    fun finishAllActivityAndReLogin() {
        // Clears the stored preferences and opens the login page from the oldest activity before
        // finishing the rest. The cast sits outside the try, so the first entry must be a
        // BaseActivity.
        if (activities.isNotEmpty()) {
            UserPreference.deleteSharePreferences()
            (activities[0] as BaseActivity).goPage(PswdLoginActivity::class.java)
        }
        try {
            // Every listed activity is finished, including the one used to launch the login page.
            for (activity in activities) {
                if (activity == null) {
                    continue
                }
                activity.finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            RetrofitManager.setFirstShowTokenError(true)
        }






    }


    /**
     * Blocks the calling thread for 300 ms between disabling and enabling the adapter, so it
     * should not run on the main thread.
     */
    @Throws(InterruptedException::class)
    fun restartBluetooth() {
        // Any running scan is cancelled first, so its callback does not keep running against a
        // disabled adapter.
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }

        BleManager.getInstance().disableBluetooth()
        Thread.sleep(300L)
        BleManager.getInstance().enableBluetooth()

    }

    /**
     * Guards init2 so the ad SDK is initialised once per process, however many times init2 is
     * called after login.
     */
    var isInit = false
    var isInit1 = false
    fun init2() {
        LogUtil.i("api", "sssInit---------$isInit-----")
            if (!isInit) {
            isInit = true
                LogUtil.i("api", "sssInit--------------")
                // initWithoutStart registers the app id, and start then performs the actual start;
                // the result listeners are empty, so failures go unreported.
                GDTAdSdk.initWithoutStart(this.applicationContext, "YOUR_GDT_APP_ID")
                GDTAdSdk.start(object : GDTAdSdk.OnStartListener {
                    override fun onStartSuccess() {
                    }

                    override fun onStartFailed(e: Exception?) {
                    }
                })
            }
    }

    fun init() {
        //初始化激光推送
        initJG()
    }

    fun initJG() {
        // Runs after onCreate has set auth to false. Auto-wakeup is disabled and both SDKs are
        // initialised before setAuth(true) lets them use the network.
        JCollectionAuth.enableAutoWakeup(this, false);
        JAnalyticsInterface.init(this)
        JAnalyticsInterface.setDebugMode(false)
        JAnalyticsInterface.setAnalyticsReportPeriod(this, 60)
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        JCollectionAuth.setAuth(this, true);


        // 关闭智能推送
        JPushInterface.setSmartPushEnable(this, false);
        // 禁用统计
        JPushInterface.setStatisticsEnable(false);
    }






    /**
     * Uses the license values from Config. The FaceConfig object is read from the SDK, its
     * thresholds are changed, and it is passed back with setFaceConfig, so the edits only take
     * effect through that final call.
     */
    fun setFaceConfig() {
        livenessList.clear()
        livenessList.add(LivenessTypeEnum.Eye)
        livenessList.add(LivenessTypeEnum.Mouth)
        livenessList.add(LivenessTypeEnum.HeadUp)
        livenessList.add(LivenessTypeEnum.HeadDown)
        livenessList.add(LivenessTypeEnum.HeadLeft)
        livenessList.add(LivenessTypeEnum.HeadRight)
        livenessList.add(LivenessTypeEnum.HeadLeftOrRight)
        FaceSDKManager.getInstance()
            .initialize(this, Config.licenseID, Config.licenseFileName)
        val faceConfig: FaceConfig =
            FaceSDKManager.getInstance().getFaceConfig()
        // Turns off random ordering, so the liveness actions run in the order of livenessList.
        faceConfig.setLivenessRandom(false)
        faceConfig.setBlurnessValue(0.7f)
        faceConfig.setBrightnessValue(40f)

        faceConfig.setCropFaceValue(400)
        faceConfig.setHeadPitchValue(10)
        faceConfig.setHeadRollValue(10)
        faceConfig.setHeadYawValue(10)
        faceConfig.setMinFaceSize(240)
        faceConfig.setNotFaceValue(0.6f)
        faceConfig.setOcclusionValue(0.5f)
        faceConfig.setCheckFaceQuality(false)
        faceConfig.setSound(false)

        faceConfig.setFaceDecodeNumberOfThreads(2)
        FaceSDKManager.getInstance().setFaceConfig(faceConfig);
    }

    /**
     * AutoSize scales layouts against the design width, covering dp, sp and millimetre subunits.
     */
    fun initAutoSize() {
        AutoSizeConfig.getInstance()
            .setBaseOnWidth(true)
            .unitsManager
            .setSupportDP(true)
            .setSupportSP(true)
            .setSupportSubunits(Subunits.MM)
    }

    /**
     * Creates BleManager on first use, then reports support only through an EventBus Notify
     * (BLE_UNSPPORTS or BLE_SPPORT); it does not scan or connect.
     */
    fun checkBle(className: String) {
        connectAttempt = ATTEMPTCONNECT
        if (BleManager.getInstance().context == null) {
            BleManager.getInstance().init(this)
        }
        if (!BleManager.getInstance().isSupportBle()) {
            EventBus.getDefault().post(
                Notify(
                    "",
                    Constants.BLE_UNSPPORTS
                )
            )
            return
        }
        EventBus.getDefault().post(
            Notify(
                "",
                Constants.BLE_SPPORT
            )
        )

    }


    fun closeBle() {
        BleManager.getInstance().disableBluetooth()
    }


    /**
     * 断开蓝牙链接
     */
    fun disConnectBle() {
        // Does nothing when no gateway lock is stored. Otherwise it disconnects that lock's device
        // and then any other connected device.
        connectAttempt = ATTEMPTDISCONNECT
        if (globalLock != null) {
            disConnectBle(globalLock!!.bledevice)
            BleManager.getInstance().disconnectAllDevice()
        }
    }

    /**
     * 断开所有蓝牙链接
     */
    fun totalDisConnectBle() {
        // Writes ATTEMPTDISCONNECT into connectStatus, which is the value reStartScanBle checks
        // before rescanning. After this full teardown, a later rescan request is ignored.
        connectStatus = ATTEMPTDISCONNECT
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            cancelScanBle()
        }
        BleManager.getInstance().disconnectAllDevice()
        // destroy releases BleManager's state, so later BLE calls depend on the manager being set
        // up again.
        BleManager.getInstance().destroy()
    }


    fun disConnectBle(ble: BleDevice) {
        connectAttempt = ATTEMPTDISCONNECT

        BleManager.getInstance().disconnect(ble)
    }


    fun isConnectBle(ble: BleDevice): Boolean {
        return BleManager.getInstance().isConnected(ble)
    }


    fun cancelScanBle() {
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
    }

    /**
     *  扫描时匹配的设备名前缀，以逗号分隔
     */
    private val macStartStr = "MVL,COS,XYYD,xyyd"
    /**
     * MAC of the last globalConnect target; it lets a repeated request for the same MAC during a
     * scan be answered without starting a new attempt.
     */
    var connectMac = ""
    fun getMacStartStr(): String {
        return macStartStr
    }

    /**
     * Checks the device name against each comma-separated prefix, case-sensitively, which is why
     * both XYYD and xyyd are listed. For example, "XYYD-01" matches, while "Xyyd-01" matches none
     * of the four and returns false. If Util.isEmpty reports the prefix string empty, every name
     * is accepted.
     */
    fun macStartCheck(macName: String): Boolean {
        if (Util.isEmpty(macStartStr)) {
            return true
        } else {
            var strArr: Array<String> = macStartStr.split(",").toTypedArray()
            for (s in strArr) {
                if (macName.startsWith(s)) {
                    return true
                }
            }
            return false
        }

    }

    /**
     * Unfiltered 15-second scan. Each matching device is posted as BLE_SCAN_SUCCESS as soon as it
     * is seen, and BLE_SCAN_FAIL is posted only when the scan ends with no result at all.
     */
    fun scanAllBle() {
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setScanTimeOut(15000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)


        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>?) {
                LogUtil.i("device", "onScanFinished" + scanResultList)
                if (scanResultList == null || scanResultList.size <= 0) {
                    EventBus.getDefault().post(Notify(Constants.BLE_SCAN_FAIL))
                }
            }

            override fun onScanStarted(success: Boolean) {
                LogUtil.i("device", "onScanStarted=" + success)
            }

            override fun onScanning(bleDevice: BleDevice?) {
                // bleDevice is force-unwrapped, so a null callback argument throws here. Devices
                // without a name or with a non-matching prefix are skipped silently.
                if (bleDevice!!.name != null && macStartCheck(bleDevice.name)) {
                    val scanRecordHex = ByteTool.parseByte2HexStr(bleDevice.scanRecord)!!
                    // The scan record as hex needs at least 30 characters (15 bytes), because
                    // characters 18 to 29, i.e. bytes 9 to 14, are cut out and formatted with
                    // Util.getMacString. Shorter records are dropped without a notification.
                    if (scanRecordHex.length >= 30) {
                        val macId: String = scanRecordHex
                            .substring(18, 30)
                        LogUtil.i("api_device", (bleDevice.name) + "  mac =  " + Util.getMacString(macId))
                        EventBus.getDefault()
                            .post(
                                Notify(
                                    Constants.BLE_SCAN_SUCCESS,
                                    ScanAllBleDeviceBean(
                                        bleDevice,
                                        Util.getMacString(macId)
                                    ),
                                )
                            )
                    }
                }
            }
        })
    }

    /**
     * Scans for 10 seconds with no MAC filter; ScanAllGatewayCallback handles what is found.
     */
    fun scanAllGateway() {
        var scanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setScanTimeOut(10000)
            .build()

        BleManager.getInstance().initScanRule(scanRuleConfig)


        BleManager.getInstance().scan(ScanAllGatewayCallback())
    }

    fun isBleScaning(): Boolean {
        return BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING
    }

    /**
     * Returns true only when the stored gateway lock exists and the device is already connected
     * under mac or its reversed form. Every other path returns false after starting an attempt,
     * and the result then arrives by EventBus.
     */
    fun globalConnect(mac: String, className: String): Boolean {
        // Same target while a scan is still running: bump the version and leave the scan alone, so
        // connect requests queued with older versions are dropped.
        if (connectMac == mac && isBleScaning()) {
            connectAttempt = ATTEMPTCONNECT
            connectVersion++
            return false
        }

        if (BleManager.getInstance().context == null) {
            BleManager.getInstance().init(this)
        }
        connectMac = mac
        connectAttempt = ATTEMPTCONNECT
        connectVersion++
        LogUtil.i("api", "+++1")
        // Both byte orders of the MAC are checked, because the stored mac_id may be written in
        // either order.
        if (globalLock != null && BleManager.getInstance().getAllConnectedDevice() != null &&
            (BleManager.getInstance().isConnected(mac) || BleManager.getInstance().isConnected(
                reverseMac(
                    mac
                )
            ))
        ) {
            LogUtil.i("api", "connect true======")
            return true
        } else if (globalLock != null && (mac == globalLock!!.mac_id || reverseMac(
                mac
            )
            == globalLock!!.mac_id)
        ) {
            LogUtil.i("api", "connect ready======")
            if (globalLock != null) {
                var gatt = BleManager.getInstance()
                    .getBluetoothGatt(globalLock!!.bledevice)
                gatt?.close()
            }
            connectBle(globalLock!!.bledevice, className, connectVersion)
        } else {
            // Unknown target: the old gateway GATT is closed and all links are dropped. The
            // calling thread then sleeps 300 ms before checkBle posts the support notification
            // that lets the screen start a scan.
            if (globalLock != null) {
                var gatt = BleManager.getInstance()
                    .getBluetoothGatt(globalLock!!.bledevice)
                gatt?.close()
            }
            LogUtil.i("api", "connect false======")
            BleManager.getInstance().disconnectAllDevice()

            Thread.sleep(300L)
            checkBle(className)


        }
        return false

    }

    fun isRealConnect(): Boolean {
        return isRealConnect
    }


    /**
     * Reverses the colon-separated groups: "AA:BB:CC" is split into AA, BB, CC, built as
     * "CC:BB:AA:", and the trailing colon is cut to give "CC:BB:AA". An empty string gives ":" and
     * then "".
     */
    fun reverseMac(mac: String): String {
        val macs = mac.split(":".toRegex()).toTypedArray()

        val sb = StringBuffer()
        for (i in macs.indices.reversed()) {
            sb.append(macs[i]).append(":")
        }
        val result = sb.toString()


        return result.substring(0, result.length - 1)


    }


    /**
     * The scan is filtered to one MAC with a 10-second timeout, and connectStatus is CONNECTING
     * for the whole scan. An empty MAC posts BLE_SCAN_FAIL tagged with className instead of
     * scanning.
     */
    fun startScanGateway(mac: String, className: String) {
        connectStatus = CONNECTING
        if (Util.isEmpty(mac)) {
            EventBus.getDefault()
                .post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            var noty = false
            val scanRuleConfig = BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setDeviceMac(mac)
                .setScanTimeOut(10000)
                .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)

            BleManager.getInstance().scan(StartScanGatewayCallback(noty, mac, this, className))
        }
    }


    fun startScanCardSender(mac: String, className: String) {
        connectStatus = CONNECTING
        if (Util.isEmpty(mac)) {
            EventBus.getDefault()
                .post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            var noty = false
            val scanRuleConfig = BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setDeviceMac(mac)
                .setScanTimeOut(10000)
                .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)

            BleManager.getInstance()
                .scan(StartScanCardSenderCallback(mac, className, noty, this))
        }
    }


    /**
     * 扫描通电连接
     */
    fun startScanBle(mac: String, className: String) {
        // Same flow as startScanGateway, except that BleManager is created here on first use
        // before the scan rule is set.
        connectStatus = CONNECTING
        if (Util.isEmpty(mac)) {
            EventBus.getDefault()
                .post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            if (BleManager.getInstance().getContext() == null) {
                BleManager.getInstance().init(this)
            }
            var noty = false
            val scanRuleConfig = BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setDeviceMac(mac)
                .setScanTimeOut(10000)
                .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
            BleManager.getInstance().scan(StartScanBleCallback(mac, this, noty, className))

        }
    }

    /**
     * 扫描未连接设备
     */
    fun scanBleNotConnect(mac: String, className: String) {
        // Unlike the start* scans, this one leaves connectStatus unchanged.
        if (Util.isEmpty(mac)) {
            EventBus.getDefault()
                .post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            val scanRuleConfig = BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setDeviceMac(mac)
                .setScanTimeOut(10000)
                .build()
            BleManager.getInstance().initScanRule(scanRuleConfig)
            BleManager.getInstance().scan(ScanBleNotConnectCallback(className, this))
        }
    }


    /**
     * 重新扫描设备
     */
    fun reStartScanBle(mac: String, className: String) {
        // Skipped once totalDisConnectBle has run. Otherwise it repeats a MAC-filtered scan with a
        // shorter 5-second timeout and does not check for an empty MAC.
        LogUtil.i("device", "attempt ==== " + connectStatus)
        if (connectStatus == ATTEMPTDISCONNECT) {
            return
        }

        var noty = false
        LogUtil.i("device", "noty = " + noty)
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setDeviceMac(mac)
            .setScanTimeOut(5000)
            .build()
        LogUtil.i("device", "noty = " + noty)
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().scan(ReStartScanBleCallback(mac, className, noty, this))

    }




    /**
     * Takes a new version before the null check, so even a failed call makes every earlier pending
     * connect request stale. The null case posts BLE_SCAN_FAIL without a className.
     */
    fun connectBle(ble: BleDevice?, className: String) {
        connectVersion++
        LogUtil.i("api", "+++2")
        if (ble == null) {
            EventBus.getDefault()
                .post(Notify(Constants.BLE_SCAN_FAIL))
            return
        }
        connectBle(ble, className, connectVersion)

    }


    fun getLocalBle(): BleDevice? {
        return localBle
    }

    fun setLocalBle(localBle: BleDevice?) {
        this.localBle = localBle
    }


    /**
     * Connects only if v is still the newest version. For example, if globalConnect queued v = 4
     * and a later request raised connectVersion to 5, the call with 4 returns at once.
     */
    fun connectBle(ble: BleDevice, className: String, v: Int) {
        LogUtil.i("api", "v = $v --- $connectVersion is -===== $isConntecting")
        if (v < connectVersion) {
            return
        }
        LogUtil.i(
            "device",
            "v === " + v + " ---- " + connectVersion + " sta === " + BleManager.getInstance()
                .getConnectState(ble)
        )


        // A second connect is not issued while the stack reports STATE_CONNECTING for this device;
        // the attempt already in progress is left to finish.
        if (BleManager.getInstance().getConnectState(ble) == BluetoothProfile.STATE_CONNECTING) {
            return
        }

        BleManager.getInstance().connect(ble, ConnectBleCallback(className, this))

    }


    private var count1 = 1

    fun getCount1(): Int {
        return count1
    }

    fun setCount1(count1: Int) {
        this.count1 = count1
    }

    /**
     * 下发开锁指令
     *
     * @param ble
     * @param paramater
     */
    fun openLock(ble: BleDevice, paramater: String) {
        try {
            val datas = ArrayList<Item>()
            // Integer.parseInt("18") is the literal 18. openLock and reset both use outer code
            // "0B" and differ only in the item key, "06" or "05".
            datas.add(Item("06", paramater, Integer.parseInt("18")))
            val list = ProtocalUtils.objectParse16array("0B", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }
            val value = ByteTool.hexStringToBytes(msg)

            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE, value, OpenLockCallback()
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }




    /**
     * 下发增加密码指令
     *
     * @param ble
     * @param paramater
     */
    fun addPassword(ble: BleDevice, paramater: String) {
        LogUtil.i("blue_tooth", "onAddPassword~~")
        try {
            val datas = ArrayList<Item>()
            datas.add(Item("22", paramater, Integer.parseInt("18")))
            val list = ProtocalUtils.objectParse16array("22", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }
            val value = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(ble, Constants.UUID_SERVICE, Constants.UUID_WRITE,
                value, AddPasswordCallback()
            )
        } catch (e: Exception) {
            e.stackTrace
            LogUtil.i("blue_tooth", "exception =e")
        }
    }






    /**
     * 下发重置指令
     *
     * @param ble
     * @param paramater
     */
    fun reset(ble: BleDevice, paramater: String) {
        try {
            val datas = ArrayList<Item>()
            datas.add(Item("05", paramater, Integer.parseInt("18")))
            val list = ProtocalUtils.objectParse16array("0B", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }
            val value = ByteTool.hexStringToBytes(msg)



            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE, value, ResetCallback()
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    /**
     * 下发修改密码指令
     *
     * @param ble
     * @param paramater
     */
    fun updatePswd(ble: BleDevice, paramater: String) {
        try {
            val datas = ArrayList<Item>()
            datas.add(Item("03", paramater, Integer.parseInt("18")))
            val list = ProtocalUtils.objectParse16array("0A", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }
            val value = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE, value, UpdatePswdCallback()
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }


    /**
     * 下发校准时间指令
     *
     * @param ble
     */
    fun resetTime(ble: BleDevice, resetTime: String) {
        try {
            val datas = ArrayList<Item>()
            datas.add(Item("0A", resetTime, Integer.parseInt("18")))
            val list = ProtocalUtils.objectParse16array("0d", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }
            val value = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE, value, ResetTimeCallback()
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    /**
     * 下发增加管理员指令
     *
     * @param ble
     */
    fun addAdministor(ble: BleDevice) {
        try {
            val datas = ArrayList<Item>()
            //当前时间戳
            val d = Date()
            val time = d.time
            // Milliseconds are divided by 1000 and written in hex. For example, a time of 4096000
            // ms becomes 4096 seconds, which is hex "1000".
            val hexTime = java.lang.Long.toHexString(time / 1000)
            val item1 = Item("04", hexTime, 6)
            val item2 = Item("09", "00000000000000000000000000000000", 18)

            datas.add(item1)
            datas.add(item2)

            val list = ProtocalUtils.objectParse16array("09", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }
            val value = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE, value, AddAdministorCallback()
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    fun closeLoginActivity() {
        // Finishes only the first activity whose local class name contains PswdLoginActivity, then
        // stops looking.
        for (activity in activities) {
            val className = activity.localClassName
            if (className.contains("PswdLoginActivity")) {
                activity.finish()
                break
            }
        }
    }

    fun removeNotify(ble: BleDevice) {
        BleManager.getInstance().stopNotify(
            ble,
            Constants.UUID_SERVICE, Constants.UUID_NOTIFY
        )
    }

    /**
     * 打开通知
     */
    fun notifyData(ble: BleDevice?) {
        // A null device is ignored. Otherwise the notify callback is attached to UUID_NOTIFY on
        // the lock service.
        if (ble == null) return
        BleManager.getInstance().notify(
            ble,
            Constants.UUID_SERVICE, Constants.UUID_NOTIFY, NotifyDataCallback()
        )
    }

    fun getOptTime(): Long {
        return optTime
    }

    fun setOptTime(optTime: Long) {
        this.optTime = optTime
    }

    // 处理信息，300ms 内的重复调用被忽略
    fun dealInfo(ble: BleDevice, info: ArrayList<LockInfo>?) {

        // Example: with optTime at 1000, a call at 1250 is dropped because the gap of 250 is under
        // 300, and optTime stays 1000. A call at 1300 proceeds and sets optTime to 1300.
        var stamp = System.currentTimeMillis()
        if (stamp - optTime < 300) {
            return
        }
        // optTime is updated before the try, so a call that then fails still opens a new 300 ms
        // window.
        optTime = stamp
        try {
            val datas = ArrayList<Item>()
            // A null info list or a length field i.l that is not a number throws inside the try,
            // so nothing is written.
            for (i in info!!) {
                datas.add(Item(i.k, i.v, Integer.parseInt(i.l)))
            }
            val list = ProtocalUtils.objectParse16array("0A", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }

            LogUtil.i("api", "msg == $msg")
            val value = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE, value, DealInfoCallback()
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    /**
     * SUCCESS and FAIL are the codes handed to the write callback, which lets each caller choose
     * what its result notification reports.
     */
    fun writeIntoDevice(
        ble: BleDevice,
        info: ArrayList<LockInfo>?,
        SUCCESS: Int,
        FAIL: Int,
    ) {
        LogUtil.i("api_device", "write-----------------------")
        try {
            val datas = ArrayList<Item>()
            for (i in info!!) {
                datas.add(Item(i.k, i.v, Integer.parseInt(i.l)))
            }
            val list = ProtocalUtils.objectParse16array("0A", datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }
            LogUtil.i("ble", "ble_data:$msg")

            val value = ByteTool.hexStringToBytes(msg)
            LogUtil.i("api_device", "json === " + ByteTool.bytesToHex(value!!))
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE, value, WriteIntoDeviceCallback(SUCCESS, FAIL)
            )

        } catch (e: Exception) {
            e.stackTrace
        }
    }


    /**
     * readyStr must already be a full hex frame; no Items are built. If the hex conversion returns
     * null, `value!!` throws, and the catch logs it.
     */
    fun writeReadyStringIntoDevice(
        ble: BleDevice,
        readyStr: String,
        SUCCESS: Int,
        FAIL: Int,
    ) {
        var noty = false
        LogUtil.i("api_device", "write-----------------------$noty")
        try {

            val value = ByteTool.hexStringToBytes(readyStr)
            LogUtil.i("api_device", "json === " + ByteTool.bytesToHex(value!!))
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE,
                value, WriteReadyStringIntoDeviceCallback(SUCCESS, FAIL)
            )
        } catch (e: Exception) {
            e.stackTrace
            LogUtil.i("api", "ee === $e")

        }
    }


    fun writeIntoGateway(
        ble: BleDevice,
        dataStr: String,
        SUCCESS: Int,
        FAIL: Int,
    ) {
        LogUtil.i("api_device", "write-----------------------")
        try {

            val value = ByteTool.hexStringToBytes(dataStr)
            LogUtil.i("api_device", "json === " + ByteTool.bytesToHex(value!!))
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE,
                value, WriteIntoGatewayCallback(SUCCESS, FAIL)
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }


    /**
     * Same as writeIntoDevice, except that the caller supplies the outer command code instead of
     * "0A".
     */
    fun writeIntoDeviceWithId(
        ble: BleDevice,
        info: ArrayList<LockInfo>?, SUCCESS: Int, FAIL: Int, id: String,
    ) {
        try {
            val datas = ArrayList<Item>()
            for (i in info!!) {
                datas.add(Item(i.k, i.v, Integer.parseInt(i.l)))
            }
            val list = ProtocalUtils.objectParse16array(id, datas)
            var msg = ""
            for (i in list.indices) {
                msg += list[i]
            }

            val value = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                ble,
                Constants.UUID_SERVICE,
                Constants.UUID_WRITE,
                value,
                WriteIntoDeviceWithIdCallback(SUCCESS, FAIL)
            )
        } catch (e: Exception) {
            e.stackTrace
        }
    }


    fun scanAllCardSender() {
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setScanTimeOut(10000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)


        BleManager.getInstance().scan(ScanAllCardSenderCallback())
    }



    /**
     * Card senders use their own service, and the same UUID_CARD_SENDER_OPT characteristic serves
     * both notifications and writes.
     */
    fun notifyCardSenderData(ble: BleDevice) {
        BleManager.getInstance().notify(
            ble,
            Constants.UUID_CARD_SENDER_SERVICE,
            Constants.UUID_CARD_SENDER_OPT,
            NotifyCardSenderDataCallback()
        )
    }


    fun writeHexStringIntoCardSender(
        ble: BleDevice,
        className: String,
        readyStr: String,
        SUCCESS: Int,
        FAIL: Int,
    ) {
        var noty = false
        LogUtil.i("api_device", "write-----------------------$noty")

        // If the device is not connected, connectAndWrite connects first and then calls this
        // method again from its success callback to perform the write.
        if (isConnectBle(ble) == false) {
            connectAndWrite(ble, className, readyStr, SUCCESS, FAIL)
        } else {
            try {

                val value = ByteTool.hexStringToBytes(readyStr)
                LogUtil.i("api_device", "json === " + ByteTool.bytesToHex(value!!))
                BleManager.getInstance().write(
                    ble,
                    Constants.UUID_CARD_SENDER_SERVICE,
                    Constants.UUID_CARD_SENDER_OPT,
                    value,
                    WriteHexStringIntoCardSenderCallback(SUCCESS, FAIL)
                )
            } catch (e: Exception) {
                e.stackTrace
                LogUtil.i("api", "ee === $e")

            }
        }
    }

    fun connectAndWrite(
        ble: BleDevice,
        className: String,
        readyStr: String,
        SUCCESS: Int,
        FAIL: Int,
    ) {
        // Each call registers a new anonymous callback bound to this write's parameters, so the
        // frame is retained until the connection succeeds or fails.
        BleManager.getInstance().connect(ble, object : BleGattCallback() {
            override fun onStartConnect() {
            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                connectStatus = DISCONNECT
                localBle = null
                isRealConnect = false
                EventBus.getDefault()
                    .post(Notify(className, Constants.BLE_CONNECT_FAIL))
            }

            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                connectStatus = CONNECTSUCCESS
                // A disconnect requested while connecting wins: localBle is dropped and no write
                // happens. The write goes ahead only if localBle is null or the last request was
                // not a disconnect.
                if (connectAttempt == ATTEMPTDISCONNECT && localBle != null) {
                    BleManager.getInstance().disconnect(localBle!!)
                } else {
                    isRealConnect = true
                    writeHexStringIntoCardSender(ble, className, readyStr, SUCCESS, FAIL)
                }
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                // Any disconnect, active or not, clears the shared state, drops all links and
                // posts BLE_CONNECT_DISCON tagged with className.
                localBle = null
                connectStatus = DISCONNECT

                isRealConnect = false
                LogUtil.i("blue_tooth_device", "onDisConnected=$isActiveDisConnected")
                BleManager.getInstance().disconnectAllDevice()
                EventBus.getDefault()
                    .post(Notify(className, Constants.BLE_CONNECT_DISCON))
            }
        })

    }

    fun initBaidu() {
    }


}
