/*
 * Runs a face-detection screen for one lock, sends the best captured face image with the lock's
 * ids to the server, and then opens the lock over Bluetooth with the commands the server returns.
 * Results come back through the eight presenter View callbacks, and Bluetooth progress arrives as
 * EventBus Notify events in acceptEvent. Several processes are chained through shared fields: the
 * open commands wait in paraList until a connect succeeds, manager sync walks overLengthList one
 * packet at a time using order, and open-log replies are reassembled in result. showDeviceInfo
 * loads deviceInfo and builds the grid of feature tiles, and nearly every tile click reads
 * deviceInfo with !!, so it must have loaded first. Remote opening through a gateway goes over a
 * TcpClient2, guarded by isRemoteAble and a 30-second timeout.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.idl.face.platform.FaceStatusEnum
import com.baidu.idl.face.platform.ui.FaceDetectActivity
import com.baidu.idl.face.platform.utils.Base64Utils
import com.clj.fastble.data.BleDevice
import com.gyf.barlibrary.ImmersionBar
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.ItemAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.ItemBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.Paramer
import com.rennovo.xyyd.bean.ParentStatus
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.DeviceInfoPresenter
import com.rennovo.xyyd.mvp.presenter.GatewayPresenter
import com.rennovo.xyyd.mvp.presenter.GetOpenParamerPresenter
import com.rennovo.xyyd.mvp.presenter.LockSettingPresenter
import com.rennovo.xyyd.mvp.presenter.MangerPresenter2
import com.rennovo.xyyd.mvp.presenter.OpenLockListPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.presenter.UserFaceOpenPresenter
import com.rennovo.xyyd.mvp.view.DeviceInfoView
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.mvp.view.GetOpenParamerView
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.mvp.view.ManagerView2
import com.rennovo.xyyd.mvp.view.OpenLockListView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.mvp.view.UserFaceOpenView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.NfcUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the View interface of every presenter it attaches, so each presenter can call back
 * into this activity. It is also an EventBus subscriber from onCreate until onDestroy.
 */
class UserFaceOpenDoorActivty :
    FaceDetectActivity(), GetOpenParamerView.View, OpenLockListView.View, SyncView.View, UserFaceOpenView.View
    ,DeviceInfoView.View,ManagerView2.View,LockSettingView.View,GatewayView.View {
    // Each presenter is created lazily on first access. onCreate attaches this activity to all
    // eight before any request is made, so every reply reaches the override methods below.
    private val presenter4 by lazy { GetOpenParamerPresenter() }
    private val presenter by lazy { UserFaceOpenPresenter() }
    private val presenter3 by lazy { SyncPresenter() }
    private val presenter2 by lazy { OpenLockListPresenter() }
    private val presenter5 by lazy { MangerPresenter2() }
    private val presenter6 by lazy { LockSettingPresenter() }
    private val presenter7 by lazy { GatewayPresenter() }
    private val presenter1 by lazy { DeviceInfoPresenter() }
    // onDestroy sets this to true. After that, remoteSuccess and remoteFail return at once, so a
    // TCP reply that arrives late leaves the destroyed screen alone.
    var outFlag = false
    var click =false
    // Read from UserPreference USERID with a default of 0, and passed as the first argument of
    // every presenter request.
    private var uid = 0
    // Holds encryptData from showParamer. An empty value is treated as a failed comparison.
    private var paramaer = ""
    // Holds the open commands from lockOpen until BLE_CONNECT_SUC hands them to dealInfo. It is
    // cleared right after that, so a second connect event does not send the same commands again.
    private val paraList = ArrayList<LockInfo>()
    // Taken from the "device" intent extra. Many methods dereference it with !!, so they assume
    // the extra was supplied.
    private var device: Device? = null
    // Set on BLE_SCAN_SUCCESS. Byte 7 of its scan record gives the battery figure, and onDestroy
    // disconnects it when it is not null.
    private var bleDevice: BleDevice? = null
    var adapter: ItemAdapter? = null
    // setAdd, setManage, setPin, setTimelimited, setCard, setSet and setRecord fill this list.
    // Each of them adds a tile only when passed true, except that setRecord is always called with
    // true.
    var adminList=ArrayList<ItemBean>()//管理员功能
    // Copy of whichever list the adapter was created with in showDeviceInfo.
    var fullList=ArrayList<ItemBean>()
    // Starts with the identity and breakfast tiles from onCreate or onRestart. showDeviceInfo then
    // appends the renew, PIN, card, record and checkout tiles.
    var itemList = ArrayList<ItemBean>()//普通用户功能

    // Formats the battery as a fraction with two decimals. For example, a scan byte of 85 becomes
    // 0.85 and is stored as "0.85".
    val df = DecimalFormat("0.00")
    var isVoice = 0
    // Set by showStatue when the status is not 1. While it is true, dealAct only shows a toast and
    // opens nothing.
    private var isFrozen = false
    // Becomes 1 once the step-by-step manager sync has sent its last packet. When it is 0, sync()
    // sends only the first command; when it is 1, update() skips fetching open logs.
    var isAdminSync = 0
    // 1 when the device's big_lock_type is "02" or "2", otherwise 0.
    var isAccessControl = 0  // 门禁锁
    // Copied from DeviceInfo in showDeviceInfo. dealAct compares it with 1 to choose which freeze
    // message to show.
    var is_admin = 0 //1 2 为管理员
    // Taken from device.AccessControlOnline and forwarded as "isWifi" to the card, PIN and
    // time-limit pages.
    var isAccessControlOnline = 0
    var isLoraType = 0
    // showDeviceInfo and the remote handlers show ivRemote only when this is not 0.
    var isGatewayType = 0  // 1 有网关
    // Both this and lock_id stay -1 until showDeviceInfo assigns them from DeviceInfo.
    var manage_id=-1
    var lock_id=-1
    // Battery string taken from the scan record on connect. It is sent with openNotify after a
    // successful open.
    var quantity = ""
    // Forwarded as "pass" to the settings page. showDeviceInfo sets it to 0 when the lock-type
    // digit falls outside 2, 3, 4, 5 and 9.
    var noPassword = 1
    var isNeed=true
    // p and c become 1 in showDeviceInfo when the lock-type digit allows passwords or cards. They
    // are forwarded with f to the authority, manage and record pages.
    private var p = 0
    private var c = 0
    private var f = 0
    // The device's mac_id with "FALSE" replaced by "00", and reversed byte by byte for COS
    // devices. Used for scanning and for globalConnect.
    private var mac=""
    // Stays null until showDeviceInfo runs. Most click handlers and sync callbacks read it with
    // !!, so they depend on the device info having loaded.
    private var deviceInfo: DeviceInfo? = null
    // Command buffer for the next writeIntoDevice call. update, sync, getInfo and the manager-sync
    // chain share it, and each clears it before refilling it.
    var info = ArrayList<LockInfo>()
    // Holds every manager-sync command. One command is sent per BLE_SYNC_MANAGER_SUC event, and
    // order is the 1-based position of the last one sent.
    var overLengthList = ArrayList<LockInfo>()
    // Created on the first remote request and reused for later ones.
    var mTcpClient: TcpClient2? = null
    var isUp=false
    var order=0
    var isFirst=true
    // getInfo and the BLE_NOTIFY_DATA branch do nothing while this is above 1.
    var openCount = 0
    // Stays -1 until lockOpen stores the server's value. openNotify is sent only when it is not
    // -1.
    var history_id=-1
    // Accumulates the hex of a lock reply across packets. BLE_NOTIFY_SUC clears it.
    var result=""
    var dataLength = 0
    // False while a remote open is waiting. It blocks repeated taps on ivRemote, is set back to
    // true by either reply, and is checked by the 30-second timeout.
    var isRemoteAble=true
    // From ParentStatus. It is appended to the freeze message that admins see.
    var admin_mobile = ""
    // initState runs first. EventBus registration and the presenter attaches come before any
    // request, so callbacks and events that arrive early find this activity ready.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initState()
        EventBus.getDefault().register(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        presenter6.attachView(this)
        presenter7.attachView(this)
        if (intent.getSerializableExtra("device") != null) {
            device = intent.getSerializableExtra("device") as Device
            isAccessControlOnline = device!!.AccessControlOnline
            // For example, a big_lock_type of "02" gives isAccessControl 1, while "01" gives 0.
            isAccessControl = if (device!!.big_lock_type == "02"||device!!.big_lock_type=="2") 1 else 0
            mac = device!!.mac_id!!.replace("FALSE", "00")
            LogUtil.i("device","mac1 = "+mac)
            // COS devices list the MAC in reverse byte order. For example, "AA:BB:CC" is rebuilt
            // as "CC:BB:AA:", and the last character is then dropped to give "CC:BB:AA".
            if (device!!.bluetooth.contains("COS")) {
                val mac_arr = mac.split(":")
                val buffer = StringBuffer()
                for (s in mac_arr.reversed()) {
                    buffer.append(s).append(":")
                }
                val reversedMac = buffer.toString()
                mac = reversedMac.substring(0, reversedMac.length - 1)
            }
            // The title shows the device note when it has one, otherwise its Bluetooth name. The
            // chosen text is also kept in tittleName.
            if (!Util.isEmpty(device!!.note)) {
                tittleName =device!!.note
                tv_tittle.text =  tittleName
            } else {
                tittleName =device!!.bluetooth
                tv_tittle.text =  tittleName
            }
        }
        else tv_tittle.text ="认证校验"
        // Tapping the result icon finishes this screen and starts a new copy with the same device,
        // which begins a fresh face capture.
        iv_result.setOnClickListener {
            finish()
            startActivity(Intent(this,UserFaceOpenDoorActivty::class.java).putExtra("device",device))
        }
        // The identity tile is added only when Util.isChinese is true. The breakfast tile is
        // always added.
        if (Util.isChinese(this)) itemList.add(ItemBean("身份登记", R.drawable.id, 0))
        itemList.add(ItemBean(getString(R.string.breakfast), R.mipmap.tools_checkbreakfast, 1))

        // The lock's details are loaded only when the "device" extra was given.
        if (device != null) presenter1.getDeviceInfo(uid, device!!.manage_id)
        // From API level 33 the media-image permission is requested together with the camera;
        // before it, external storage.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) askP(Manifest.permission.READ_MEDIA_IMAGES)
        else askP(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    // Restarts the screen after the camera permission is granted. When device is null, it falls
    // back to the intent extra.
    private fun reOpen(){
        if(device==null) device = intent.getSerializableExtra("device") as Device?
        finish()
        startActivity(Intent(this,UserFaceOpenDoorActivty::class.java).putExtra("device",device))
    }

    // Acts only when CAMERA or the given permission is missing. If the CAMERA preference is
    // already 1, which both permission callbacks set, only a toast is shown; otherwise a dialog
    // leads to the system request with code 222.
    private fun askP(permission: String) {
        if (!AndPermission.hasPermission(this,Manifest.permission.CAMERA,permission )) {
            if(UserPreference.getInt(UserPreference.CAMERA,0)==1) Toast.makeText(this,
                "缺少拍摄权限，无法完成认证", Toast.LENGTH_SHORT).show()
            else showCaDialog(object : BaseActivity.PermissonGetter{
                override fun onGet() {
                    AndPermission.with(this@UserFaceOpenDoorActivty)
                        .requestCode(222)
                        .callback(this@UserFaceOpenDoorActivty)
                        .permission(Manifest.permission.CAMERA,permission)
                        .start()
                }
            })
        }
    }

    // The permission request starts only from the tv_cert_des click, which first dismisses the
    // dialog and then calls getter.onGet().
    fun showCaDialog(getter: BaseActivity.PermissonGetter){
        val dialog = Dialog(this, R.style.TransparentDialog)
        val layout = LayoutInflater.from(this)
            .inflate(R.layout.dialog_all_hint, null)
        layout.findViewById<TextView>(R.id.tv_cert_des).setOnClickListener {
            dialog.dismiss()
            getter.onGet()
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    // Code 222 matches the request made in askP. It records that permission was answered and
    // restarts the screen so that detection runs with the camera available.
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String?>?) {
        UserPreference.putInt(UserPreference.CAMERA, 1)
        reOpen()
    }

    // A denial also stores 1, so later askP calls show only the missing-permission toast and no
    // dialog.
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String?>?) {
        UserPreference.putInt(UserPreference.CAMERA,1)
    }

    /**
     * 初始化状态
     */
    private fun initState() {
        // Called at the start of onCreate, before EventBus registration and before the presenters
        // are attached.
        val mImmersionBar = ImmersionBar.with(this)
        mImmersionBar.statusBarDarkFont(false, 0f)
            .fitsSystemWindows(false)
            .keyboardEnable(false)
            .fullScreen(false).init() //不隐藏状态栏也不会覆盖主界面
        extendView()
        setLock()
    }

    // showDeviceInfo only appends tiles. The lists are emptied here and the adapter is set to null
    // so that the reload below builds a new adapter without duplicate tiles. The breakfast tile
    // uses tools_checkbreakfast2 here instead of the icon used in onCreate.
    override fun onRestart() {
        super.onRestart()
        adapter=null
        itemList.clear()
        adminList.clear()
        fullList.clear()
        if (Util.isChinese(this)) itemList.add(ItemBean("身份登记", R.drawable.id, 0))
        itemList.add(ItemBean(getString(R.string.breakfast), R.mipmap.tools_checkbreakfast2, 1))

        if (device != null) presenter1.getDeviceInfo(uid, device!!.manage_id)


    }

    // A status of OK uploads the captured images. Any of the three timeout statuses shows a toast
    // and closes the screen. Other statuses get no handling here beyond the parent's.
    override fun onDetectCompletion(
        status: FaceStatusEnum?,
        message: String?,
        base64ImageMap: HashMap<String, String>
    ) {
        super.onDetectCompletion(status, message, base64ImageMap)
        if (status === FaceStatusEnum.OK) {
            uploadImage(base64ImageMap)
        } else if (status === FaceStatusEnum.Error_DetectTimeout || status === FaceStatusEnum.Error_LivenessTimeout || status === FaceStatusEnum.Error_Timeout) {
            Toast.makeText(this, "采集超时", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * 处理蓝牙事件（主线程）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        val type = notify.type
        if (type == Constants.BLE_SPPORT) {
            MyApp.instance!!.startScanBle(mac,localClassName)
        } else if (type == Constants.BLE_UNSPPORTS) {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text="此设备不支持蓝牙"
        } else if (type == Constants.BLE_SCAN_FAIL) {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text = "未扫描到蓝牙设备"
        } else if (type == Constants.BLE_SCAN_SUCCESS) {
            MyApp.instance!!.cancelScanBle()
            bleDevice = notify.device
            MyApp.instance!!.connectBle(notify.device!!,localClassName)
        } else if (type == Constants.BLE_CONNECT_SUC) {
            ivBluetooth.visibility= View.VISIBLE
            // Commands are written only when lockOpen has filled paraList. Otherwise a successful
            // connect just shows the Bluetooth icon.
            if (!paraList.isEmpty()) {
                Log.i("device", "connect3")
                // Blocks the main thread for 300 ms before the write.
                Thread.sleep(300)
                // Reads byte 7 of the scan record as a signed value and divides it by 100. For
                // example, 85 gives "0.85".
                val temp=bleDevice!!.scanRecord[7].toInt()
                quantity = df.format(temp / 100f)
                LogUtil.i("api", "qued = $temp quantity = $quantity")
                // The commands are written to MyApp.globalLock's bledevice, not to the bleDevice
                // field.
                MyApp.instance!!.dealInfo(MyApp.globalLock!!.bledevice,paraList)
                paraList.clear()
            }


        } else if (type == Constants.BLE_CONNECT_FAIL) {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text = device!!.note + "连接锁失败"
        } else if (type == Constants.BLE_CONNECT_DISCON) {
            ivBluetooth.visibility= View.INVISIBLE
            Toast.makeText(this, "蓝牙连接断开", Toast.LENGTH_SHORT).show()
        }else if (type == Constants.BLE_OPEN_SUCCESS) {
            // Success is reported only when currentPro equals totalPro, that is, after the final
            // part of the open.
            if(notify.currentPro==notify.totalPro) {
                resfreshView()
                iv_result.setBackgroundResource(R.drawable.right)
                if(!Util.isEmpty(device!!.note)) tv_fail_reasion.text =device!!.note+"开锁成功"
                else tv_fail_reasion.text =device!!.bluetooth+"开锁成功"
                // Reports the open to the server with status 1, the history id from lockOpen and
                // the battery string read on connect.
                if(history_id!=-1) presenter4.openNotify(uid, device!!.mac_id,history_id,1,quantity)
            }

        } else if (type == Constants.BLE_OPEN_FAIL) {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text = device!!.note + "开锁失败"
        } else if (type == Constants.BLE_REQUEST_DATA_SUC) {
            if(notify.currentPro==notify.totalPro) {

            }
        }

        else if (type == Constants.BLE_REQUEST_DATA_FAIL||type == Constants.BLE_NOTIFY_FAIL) {

        }
        else if (type == Constants.BLE_UPDATE_ADMIN_PAS_SUC) {
            LogUtil.i("api", "----------suc1-----------")

        }
        else if (type == Constants.BLE_UPDATE_ADMIN_PAS_FAIL) {
            LogUtil.i("api", "----------fail1-----------")
        }
        else if (type == Constants.BLE_SYNC_MANAGER_SUC) {
            LogUtil.i("api", "----------suc2----------")
            // Worked example with three commands: sync() sends the first one and sets order to 1.
            // The next two SUC events send the second and third, raising order to 3. On the fourth
            // SUC event, order equals the list size, so syncNotify is called, order becomes 4,
            // isAdminSync becomes 1 and updateAdmin is requested.
            if(notify.currentPro==notify.totalPro) {
                if(order==overLengthList.size)   presenter3.syncNotify(uid, deviceInfo!!.lock_id.toString())
                // Sends the next command alone. order is raised first, so overLengthList[order -
                // 1] is the command that comes after the previous one.
                if(overLengthList.size>0&&order<overLengthList.size) {
                    order++
                    info.clear()
                    info.add(overLengthList[order - 1])
                    Thread.sleep(300)
                    Log.i("api","info.v = "+info[0].v)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info, Constants.BLE_SYNC_MANAGER_SUC,
                        Constants.BLE_SYNC_MANAGER_FAIL)
                }
                else {
                    order++
                    isAdminSync=1
                    presenter3.updateAdmin(uid, deviceInfo!!.lock_id.toString())
                }
            }
        }
        else if (type == Constants.BLE_SYNC_MANAGER_FAIL) {
          LogUtil.i("api", "----------fail2-----------")
        } else if(type == Constants.BLE_NOTIFY_DATA){
            // Each incoming packet is converted to hex and checked together with what has already
            // been collected.
            if(openCount>1) return
            val byteData=notify.byteData
            val data=ByteTool.bytesToHex(byteData!!)
            // Reassembles a multi-packet reply. Packets are appended until the accumulated hex
            // reaches the length the frame's header gives; then the whole accumulated hex is
            // parsed and each parsed value is uploaded as an open log. Example: a frame of 46 hex
            // chars in packets of 40 and 6 is parsed once, after the 6; one of 22 at once.
            if (ProtocalUtils.parse16ToObject(result + data).isBleEnd) {
                // result still holds the complete frame after parsing. It is emptied only when
                // BLE_NOTIFY_SUC arrives.
                result+=ByteTool.bytesToHex(byteData)
                val parse= ProtocalUtils.parse16ToObject(result)
                Log.i("api","ble = "+parse)
                for ((_, value) in parse.mapStr!!) {
                    Log.i("api","value = "+value)
                    // Each parsed value is uploaded as its own open-log request, tied to the
                    // device's mac_id.
                    presenter2.syncOpenLog(uid,device!!.mac_id!!, value)
                }
            } else{
                // Records the hex length of the latest partial packet. The BLE_NOTIFY_SUC branch
                // sets it back to 0.
                dataLength = data.length
                result+=ByteTool.bytesToHex(byteData)
            }
            Log.i("api","i =8")
        }
        else if(type == Constants.BLE_NOTIFY_SUC){
            // Resets the reassembly state so the next reply starts from an empty buffer.
            result = ""
            dataLength = 0
            Log.i("api","i =7 ")
        }
    }

    /**
     * 上传图片
     * @param imageMap
     */
    fun uploadImage(imageMap: HashMap<String, String>) {
        if(device!=null) tv_fail_reasion.text =device!!.note + "开锁中"
        val temp = imageMap["bestImage0"].toString()
        val file= Util.getFileByBytes(Base64Utils.decode(temp, 2))
        presenter.getOpenLockAndFace(uid, device!!.mac_id,device!!.manage_id,file!!)

    }


    /**
     * 显示结果页面
     */
    fun resfreshView() {
        mFrameLayout.setVisibility(View.GONE)
        mFaceDetectRoundView.setVisibility(View.GONE)
        rl_resultError.setVisibility(View.VISIBLE)
    }


    override fun showLocks(list: BaseList<DeviceInfo2>) { }


    // A non-empty encryptData starts the Bluetooth check when a device is present. An empty one
    // shows the failed-comparison message.
    override fun showParamer(parame: Paramer) {
        paramaer = parame.encryptData;
        if (!Util.isEmpty(paramaer)) {
            if (device != null) MyApp.instance!!.checkBle(localClassName)
        } else {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text = "人证对比未通过，开锁失败，点击图标重试"
        }
    }

    override fun showParamer(parame: String) {

    }

    override fun syncTime(info: LockInfo) {

    }

    override fun getTime(info: LockInfo) {

    }

    override fun showDataTime(timeData: String) {

    }




    override fun showQcAddress(path: String) {
    }

    override fun showInfo(info: GateBean) {
    }

    override fun lastLogin() {

    }


    // Replaces the pending commands with the server's list. An empty list is shown as a failed
    // comparison. A non-empty one stores history_id and starts the Bluetooth check, and the
    // commands are sent once the lock connects.
    override fun lockOpen(list: List<LockInfo>, history_id:Int) {
        paraList.clear()
        paraList.addAll(list)
        if (paraList.isEmpty()) {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text = "人证对比未通过，开锁失败，点击图标重试"
        } else {
            if (device != null) {
                this.history_id=history_id
                MyApp.instance!!.checkBle(localClassName)
            }
        }
    }

    override fun resetLock(list: List<LockInfo>) {
    }

    override fun resetSucceed() {

    }

    override fun upgradeSetSuccess() {

    }

    override fun showManager(mobile: String) {
    }

    override fun showOpenResult(result: Int) {
        // Only result 1 starts a manager sync, and it also sets MyApp.isDeviceRemove.
        if (result == 1) {
            MyApp.isDeviceRemove=true
            presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
        }

    }

    override fun showOpenLockList(openLockList: BaseList<OpenLockHistory>) {

    }

    // Chooses an icon by range. For example, 0.6 shows b50 and "60%", while 1.2 shows b100 and
    // "120%". Every value below 0.25 shows b10.
    private fun showelc(battery: Float) {
        if (battery >= 1.0) iv_bat.setImageResource(R.drawable.b100)
        else if (battery >= 0.75 && battery < 1) iv_bat.setImageResource(R.drawable.b75)
        else if (battery >= 0.5 && battery < 0.75) iv_bat.setImageResource(R.drawable.b50)
        else if (battery >= 0.25 && battery < 0.5)  iv_bat.setImageResource(R.drawable.b25)
        else if (battery >= 0.1 && battery < 0.25)  iv_bat.setImageResource(R.drawable.b10)
        else if (battery < 0.1)  iv_bat.setImageResource(R.drawable.b10)
        else iv_bat.setImageResource(R.drawable.b10)
        tv_bat.text = (battery * 100).toInt().toString() + "%"
    }

    // Applies the loaded lock details. It wires the remote and refresh buttons, derives the
    // feature digit, stores deviceInfo, lock_id and manage_id, appends tiles to itemList and
    // adminList, and then either creates the grid adapter or refreshes the existing one.
    override fun showDeviceInfo(info: DeviceInfo) {
        isGatewayType=info.isGatewayType
        isLoraType=info.isLoraType
        ivRemote.visibility= if(isGatewayType==1) View.VISIBLE else View.INVISIBLE
        ivRemote.setOnClickListener {
            if(!isRemoteAble) return@setOnClickListener
            isRemoteAble=false
            findViewById<ImageView>(R.id.iv_remote).visibility=View.INVISIBLE
            tv_fail_reasion.text=getString(R.string.unlocking)
            presenter7.remoteByGateway(uid,lock_id,device!!.mac_id)
        }
        ivRefresh.setImageResource(if (info.is_update==1)R.mipmap.refresh_r else R.mipmap.refresh)
        ivRefresh.setOnClickListener {
            presenter6.update(uid,deviceInfo!!.lock_id,1)
        }
        // Uses the last character of lock_type as a digit. For example, a lock_type ending in '5'
        // gives count 5. lock_type must be non-empty and end in a digit, or this line throws.
        val countChar: Char = info.lock_type.toCharArray()[info.lock_type.length - 1]
        val count = countChar.toString().toInt()

        deviceInfo=info
        lock_id=info.lock_id
        presenter5.getUserInfoByLockId(uid,lock_id)

        manage_id=deviceInfo!!.manage_id

        showelc(info.quantity)
        if (info.isShowRenew==1&&info.is_renew==1) itemList.add(ItemBean("续费", R.mipmap.money, 2))


        if (info.is_admin == 1||info.is_admin == 2) setAdd(true)
        else  setAdd(false)
        if (info.is_admin == 1||info.is_admin == 2)  setManage(true)
        else setManage(false)
        // Digits 2, 3, 4, 5 and 9 enable passwords. Admins get the time-limit and PIN tiles in
        // adminList. Other users get them in itemList only when power_password is 1. Any other
        // digit sets noPassword to 0.
        if (count == 2 || count == 3 || count == 4|| count == 5||count == 9) {
            p = 1
            if (info.is_admin == 1||info.is_admin == 2) {
                setTimelimited(true)
                setPin(true)
            } else {
                if (info.power_password==1) {
                    itemList.add(ItemBean(getString(R.string.time_limit_pin), R.mipmap.fuction_timelimited, 13))
                    itemList.add(ItemBean(getString(R.string.pin), R.mipmap.fuction_pin, 5))
                    setTimelimited(false)
                    setPin(false)
                } else {
                    setTimelimited(false)
                    setPin(false)
                }
            }
        } else {
            noPassword = 0
            setTimelimited(false)
            setPin(false)
        }
        // Digits 4, 5, 6, 8 and 9 enable cards. For example, 5 enables both passwords and cards,
        // while 6 enables cards only. A non-admin with card_power 1 gets a card tile in both
        // lists.
        if (count == 4||count == 5||count == 6||count == 8||count == 9) {
            c = 1
            if (info.is_admin == 1||info.is_admin == 2) setCard(true)
            else {
                if (info.card_power==1) {
                    setCard(true)
                    itemList.add(ItemBean(getString(R.string.room_card), R.mipmap.fuction_card, 4))
                } else setCard(false)
            }
        } else setCard(false)
        if (!Util.isEmpty(info.notice)) notice.setContent(info.notice)
        // The record tile is added to adminList for every user, but non-admins are shown itemList.
        setRecord(true)
        if (info.is_admin == 1||info.is_admin == 2)  setSet(true)
        else  setSet(false)
        itemList.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 6))
        itemList.add(ItemBean(getString(R.string.quick_out), R.mipmap.fuction_checkout, 8))
        LogUtil.i("api","admin=============-----------============"+info.is_admin)
         is_admin=info.is_admin
        // The adapter is created only once per load. Users with is_admin 0 see itemList; everyone
        // else sees adminList. Later calls only notify the existing adapter about changes to its
        // list.
        if(adapter==null) {
            if(info.is_admin==0){
                adapter = ItemAdapter(this,itemList)
                fullList.clear()
                for (bean in itemList) fullList.add(bean)
            }
            else{
                adapter = ItemAdapter(this,adminList)
                fullList.clear()
                for (bean in adminList) fullList.add(bean)
            }
            recyclerView.adapter = adapter
            // Two-column vertical grid. Each tile click passes its ItemBean type to dealAct.
            recyclerView.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
            adapter!!.setListener(object : ItemAdapter.ItemClickListener {
                override fun onClick(type: Int) {
                    dealAct(type)
                }
            })
        }
        else {
            adapter!!.notifyDataSetChanged()
        }

    }

    override fun showGateList(list: BaseList<GateBean>) {

    }

    override fun showRemoteSuccess() {
    }

    override fun sync() {
    }


    // When is_update is 1, the returned commands are written with the admin-password result codes,
    // but only if globalConnect succeeds and the list is not empty. Otherwise open logs are
    // fetched, unless the manager sync has already finished.
    override fun update(updateData: BaseData<LockInfo>) {
        LogUtil.i("api","----is_update1 == "+ updateData.is_update)
        if (updateData.is_update == 1) {
            info.clear()
            info.addAll(updateData.sendLockData!!)
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (!info.isEmpty()) {
                    Thread.sleep(300)
                    Log.i("api", "i = 4")
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice, info, Constants.BLE_UPDATE_ADMIN_PAS_SUC,
                        Constants.BLE_UPDATE_ADMIN_PAS_FAIL
                    )
                }
            }
        }
        else {
            if(isAdminSync!=1) presenter2.getOpenLog(uid,deviceInfo!!.mac_id)
        }
    }

    // When is_update is 1 and isAdminSync is still 0, the first command is sent alone and
    // overLengthList keeps the full list for the SUC chain in acceptEvent. In every other
    // is_update 1 case, all commands are written at once. When is_update is not 1, updateAdmin is
    // requested immediately.
    override fun sync(updateData: BaseData<LockInfo>) {
        LogUtil.i("api","----is_update2 == "+ updateData.is_update)
        if (updateData.is_update == 1) {
            if(isAdminSync==0&&!updateData.sendLockData.isEmpty()){
                order = 1
                overLengthList.addAll(updateData.sendLockData!!)
                info.clear()
                info.add(updateData.sendLockData[0])
            }else{
                info.clear()
                info.addAll(updateData.sendLockData!!)
            }
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (!info.isEmpty()) {
                    Thread.sleep(300)
                    Log.i("api","i = 4")
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info, Constants.BLE_SYNC_MANAGER_SUC,
                        Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }else {
            presenter3.updateAdmin(uid, deviceInfo!!.lock_id.toString())
        }
    }
    override fun notifySuccess() {
        ivRefresh.setImageResource(R.mipmap.refresh)
    }

    // An isContinue value of 2 only clears info and sends nothing. For any other value,
    // notifications are enabled before the request is written. The lock's reply then arrives as
    // BLE_NOTIFY_DATA events.
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
        if(openCount>1) return
        info.clear()
        Log.i("api","is = "+isContinue)
        if(isContinue!=2) {
            info.addAll(list)
            if (!info.isEmpty()) {
                if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                    if (!info.isEmpty()) {
                        MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                        Thread.sleep(300)
                        MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice, info,
                            Constants.BLE_REQUEST_DATA_SUC,
                            Constants.BLE_REQUEST_DATA_FAIL
                        )
                    }
                }
            }
        }
    }
    // Any status other than 1 freezes the tiles. The parent mobile number is kept for the admin
    // freeze message.
    override fun showStatue(status: ParentStatus) {
        isFrozen=status.status!=1
        admin_mobile=status.parentMobile
    }

    override fun setUpdateSuccess() {
        ivRefresh.setImageResource(R.mipmap.refresh_r)
    }

    override fun showRemoteSuccess(isWifi: Int) {
        tcpCheck(isWifi)
    }
    // The Handler is attached when the client is first created. A message with what 1001 and obj
    // "1" counts as success, and any other obj with what 1001 counts as failure.
    fun tcpCheck(isWifi: Int){
        if (mTcpClient == null) {
            mTcpClient = TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object :  Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == 1001) {
                        if (msg.obj == "1") remoteSuccess()
                        else remoteFail()
                    }
                }
            })
            remoteConnect(isWifi)
        }
        else  remoteConnect(isWifi)
    }
    // Shows success, restores the remote button when a gateway is present, and releases the
    // client. Both reply paths end the same way.
    fun remoteSuccess(){
        if(outFlag) return
        isRemoteAble=true
        tv_fail_reasion.text=getString(R.string.open_lock_success)
        if(isGatewayType!=0) ivRemote.visibility=View.VISIBLE
        mTcpClient!!.release()
    }
    fun remoteFail(){
        if(outFlag) return
        isRemoteAble=true
        tv_fail_reasion.text=getString(R.string.open_lock_fail)
        if(isGatewayType!=0) ivRemote.visibility=View.VISIBLE
        mTcpClient!!.release()
    }
    private val remoteTimeout = Handler()
    // The prefix depends on isWifi: 0 gives "2_", 1 gives "4_" and any other value gives "5_". For
    // example, isWifi 1 with lock_id 37 sends "4_37". The client connects first if it is not
    // already connected.
    fun remoteConnect(isWifi: Int){
        val lock=when(isWifi){
            0->"2_"
            1->"4_"
            else -> "5_"
        }
        LogUtil.i("TcpClient2", "isconnect == " + mTcpClient!!.connectStatus)
        if (!mTcpClient!!.connectStatus) mTcpClient!!.connectServerAndSendData(lock+ deviceInfo!!.lock_id)
        else mTcpClient!!.sendData(lock+ deviceInfo!!.lock_id)
        // If no reply has reset isRemoteAble within 30 seconds, the attempt is reported as failed.
        // An earlier attempt's timeout is dropped first.
        remoteTimeout.removeCallbacksAndMessages(null)
        remoteTimeout.postDelayed({
            if(!isRemoteAble){
                remoteFail()
            }
        }, 30 * 1000)
    }

    // Any error from the presenters is shown as a failed comparison, with a prompt to tap the icon
    // and retry.
    override fun showError(msg: String) {
        resfreshView()
        iv_result.setBackgroundResource(R.drawable.tab1_denied)
        tv_fail_reasion.text ="人证对比未通过，开锁失败，点击图标重试"
    }

    // Success starts the manager sync for the loaded lock, so deviceInfo must already be set.
    override fun showSuccess(msg: String) {
        presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
    }

    override fun openLockFloorSuccess() {

    }

    // Disconnects the scanned device, marks the screen as closed for late TCP replies, and
    // unregisters from EventBus before the parent teardown.
    override fun onDestroy() {

        if (bleDevice != null) MyApp.instance!!.disConnectBle(bleDevice!!)
        outFlag = true
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    // Like the other set helpers, it adds an admin tile only when passed true. The number in each
    // ItemBean is the type that dealAct switches on.
    fun setSet(clickAble:Boolean){
        if (clickAble) adminList.add(ItemBean(getString(R.string.lock_set), R.mipmap.fuction_set, 18))
    }
    /**
     * 管理员设置
     */
    private fun setClick() {
        isNeed=false
        val bundle = Bundle()
        bundle.putString("mac_id", device!!.mac_id)
        bundle.putString("pwd", deviceInfo!!.password)
        bundle.putInt("is_admin", deviceInfo!!.is_admin)
        bundle.putInt("pass", noPassword)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        if (!Util.isEmpty(deviceInfo!!.note)) bundle.putString("note", deviceInfo!!.note)
        bundle.putString("notice", deviceInfo!!.notice)
        bundle.putString("img", deviceInfo!!.img)
        bundle.putString("room_category_name", deviceInfo!!.room_category_name)
        bundle.putString("mobile", deviceInfo!!.mobile)
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putString("cover", deviceInfo!!.cover)
        bundle.putString("desc", deviceInfo!!.room_desc)
        bundle.putString("version", deviceInfo!!.firmware_version)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        val intent = Intent(this, LockSettingActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun setAdd(clickAble:Boolean){
        if (clickAble) adminList.add(ItemBean(getString(R.string.authority), R.mipmap.fuction_add, 11))
    }
    /**
     * 权限列表
     */
    private fun addClick() {
        val bundle = Bundle()
        bundle.putInt("id", deviceInfo!!.lock_id)
        bundle.putInt("password", p)
        bundle.putInt("card", c)
        bundle.putInt("fingerprint", f)
        bundle.putInt("isAccessControl",isAccessControl)
        val intent = Intent(this, PhoneAuthorityActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun setManage(clickAble: Boolean){
        if (clickAble) adminList.add(ItemBean(getString(R.string.authority_manage), R.mipmap.fuction_manage, 16))
    }
    // Forwards the same lock id and feature flags as addClick, but opens the user-management page.
    private fun manageClick() {
        val bundle = Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putInt("password", p)
        bundle.putInt("card", c)
        bundle.putInt("fingerprint", f)
        bundle.putInt("isAccessControl",isAccessControl)
        val intent = Intent(this, UserManageActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun setFingerprint(cilckAble: Boolean){
        if (cilckAble) adminList.add(ItemBean(getString(R.string.finger_print), R.mipmap.fuction_fingerprint, 12))
    }
    private fun fingerprintClick() {
        isNeed=false
        val bundle = Bundle()
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putInt("isAdmin", deviceInfo!!.is_admin)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        val intent = Intent(this, FingerPrintManageActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun setCard(clickAble: Boolean){
        if (clickAble) adminList.add(ItemBean(getString(R.string.room_card), R.mipmap.fuction_card, 14))
    }
    // Forwards connection-type flags such as lora, gateway and online state, along with the
    // device's start_time and end_time as "s" and "e".
    private fun cardClick() {
        isNeed=false
        val bundle = Bundle()
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        bundle.putInt("is_admin", deviceInfo!!.is_admin)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putInt("manage_uid", deviceInfo!!.manage_uid)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("isGate",isGatewayType)
        bundle.putInt("isWifi",isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putString("s",device!!.start_time)
        bundle.putString("e",device!!.end_time)
        goPage(CardManagerActivity::class.java, bundle)
    }

    fun setPin(clickAble: Boolean){
        if (clickAble) adminList.add(ItemBean(getString(R.string.pin), R.mipmap.fuction_pin, 15))
    }
    // Passes the whole device object as well as its ids and connection flags to the PIN page.
    private fun pinClick() {
        isNeed=false
        val bundle = Bundle()
        bundle.putSerializable("device", device)
        bundle.putInt("id", device!!.manage_id)
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("gateway",isGatewayType)
        bundle.putInt("isWifi",isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        LogUtil.i("api","gggg ==== "+isGatewayType)
        bundle.putString("s",device!!.start_time)
        bundle.putString("e",device!!.end_time)
        goPage(PinManageActivity::class.java, bundle)
    }


    fun setRecord(clickAble: Boolean){
        if (clickAble) adminList.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 17))
    }
    // Reads the lock id, mac, Bluetooth name and admin flag from the intent's device, not from
    // deviceInfo.
    private fun recordClick() {
        isNeed=false
        val bundle = Bundle()
        bundle.putInt("lock_id", device!!.lock_id)
        bundle.putString("mac_id", device!!.mac_id)
        bundle.putString("bluetooth", device!!.bluetooth)
        bundle.putInt("p", p)
        bundle.putInt("f", f)
        bundle.putInt("c", c)
        bundle.putInt("admin", device!!.is_admin)
        bundle.putInt("isAccessControl",isAccessControl)
        val intent = Intent(this, LockRecordActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun setTimelimited(clickAble: Boolean){
        if (clickAble) adminList.add(ItemBean(getString(R.string.time_limit_pin), R.mipmap.fuction_timelimited, 13))
    }
    // Uses the is_admin field set in showDeviceInfo, with the other values taken from deviceInfo.
    private fun timelimitedClick() {
        isNeed=false
        val bundle = Bundle()
        bundle.putInt("isAdmin", is_admin)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("gateway",isGatewayType)
        bundle.putInt("isWifi",isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("lock_name", deviceInfo!!.note)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("group", deviceInfo!!.room_category_name)
        bundle.putString("notice", deviceInfo!!.notice)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        goPage(LimitPswdActivity::class.java, bundle)
    }

    // Starts the given activity with the bundle as its extras.
    protected fun goPage(clazz: Class<*>, bundle: Bundle) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    protected fun goPageForResult(
        clazz: Class<*>,
        bundle: Bundle,
        requestCode: Int
        ) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivityForResult(intent, requestCode)
    }

    protected fun goPage(clazz: Class<*>) {
        val intent = Intent(this, clazz)
        startActivity(intent)
    }

    // While frozen, users whose is_admin is 1 see freeze2 followed by the admin mobile, others see
    // freeze1, and no page is opened. Types 3 and 12, 4 and 14, 5 and 15, and 6 and 17 each lead
    // to the same handler.
    fun dealAct(actType: Int) {
        if(isFrozen) {
            if (is_admin != 1) Toast.makeText(this, getString(R.string.freeze1), Toast.LENGTH_SHORT).show()
            else Toast.makeText(this, getString(R.string.freeze2)+" "+admin_mobile, Toast.LENGTH_SHORT).show()
            return
        }
        isNeed=false
        when (actType) {
            0 -> {
                // On an NFC device whose ISAUTH preference is 0, the ID-card page opens with the
                // stored mobile. Otherwise the face config is set before the identity page opens.
                if (NfcUtil.hasNfc(this)&&UserPreference.getInt(UserPreference.ISAUTH,0) == 0){
                    val bundle = Bundle()
                    bundle.putString("phone", UserPreference.getString(UserPreference.MOBILE, ""))
                    goPage(IdCardActivity::class.java, bundle)
                } else {
                    MyApp.instance!!.setFaceConfig()
                    goPage(IdentityAuthenActivity::class.java)
                }
            }
            1 -> goPage(BreakfastActivity::class.java)
            // Forwards the manage_id and lock_id that showDeviceInfo stored. Both are -1 if the
            // device info has not loaded.
            2 -> {
                val intentNew = Intent(this, ReNewActivity::class.java)
                val bundleNew = Bundle()
                bundleNew.putInt("manage",manage_id)
                bundleNew.putInt("lock",lock_id)
                intentNew.putExtras(bundleNew)
                startActivity(intentNew)
            }
            3 -> fingerprintClick()
            4 -> cardClick()
            5 -> pinClick()
            6 -> recordClick()
            7 -> {
                val intent = Intent(this, DeviceInfoActivity::class.java)
                val bundle = Bundle()
                if (!Util.isEmpty(deviceInfo!!.note)) bundle.putString("note", deviceInfo!!.note)
                bundle.putInt("is_admin", deviceInfo!!.is_admin)
                bundle.putString("notice", deviceInfo!!.notice)
                bundle.putString("bluetooth", deviceInfo!!.bluetooth)
                bundle.putString("img", deviceInfo!!.img)
                bundle.putString("room_category_name", deviceInfo!!.room_category_name)
                bundle.putString("mac_id", deviceInfo!!.mac_id)
                bundle.putString("mobile", deviceInfo!!.mobile)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                bundle.putString("cover", deviceInfo!!.cover)
                bundle.putString("desc", deviceInfo!!.room_desc)
                intent.putExtras(bundle)
                startActivityForResult(intent, Constants.REQUEST_STRING)
            }
            8 -> {
                val bundle = Bundle()
                bundle.putInt("auth", device!!.manageStatus)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                bundle.putInt("lock_id", deviceInfo!!.lock_id)
                goPage(SelfCheckOutActivity::class.java, bundle)
            }
            9 -> {
                val intentNotice = Intent(this, NoticeSetActivity::class.java)
                intentNotice.putExtra("type", 9)
                intentNotice.putExtra("id", device!!.lock_id)
                intentNotice.putExtra("data", "")
                startActivity(intentNotice)
            }
            11 -> addClick()
            12 -> fingerprintClick()
            13 -> timelimitedClick()
            14 -> cardClick()
            15 -> pinClick()
            16 -> manageClick()
            17->recordClick()
            18->setClick()
            // Unlike type 7, this type checks deviceInfo for null first and does nothing when it
            // is missing.
            19 -> if (deviceInfo!=null){
                val intent = Intent(this, DeviceInfoActivity::class.java)
                val bundle = Bundle()
                if (!Util.isEmpty(deviceInfo!!.note)) bundle.putString("note", deviceInfo!!.note)
                bundle.putInt("is_admin", deviceInfo!!.is_admin)
                bundle.putString("notice", deviceInfo!!.notice)
                bundle.putString("bluetooth",deviceInfo!!.bluetooth )
                bundle.putString("img", deviceInfo!!.img)
                bundle.putString("room_category_name", deviceInfo!!.room_category_name)
                bundle.putString("mac_id", deviceInfo!!.mac_id)
                bundle.putString("mobile", deviceInfo!!.mobile)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                bundle.putString("cover", deviceInfo!!.cover)
                bundle.putString("desc", deviceInfo!!.room_desc)
                intent.putExtras(bundle)
                startActivityForResult(intent, Constants.REQUEST_STRING)
            }
            20 -> {
                val bundle = Bundle()
                bundle.putString("mac", device!!.mac_id)
                bundle.putInt("lock", device!!.lock_id)
                bundle.putString("bluetooth",device!!.bluetooth)
                bundle.putString("type",device!!.big_lock_type)
                goPage(WifiActivity::class.java,bundle)
            }
            21 ->{
                val bundle = Bundle()
                bundle.putInt("lock", device!!.lock_id)
                bundle.putString("mac", device!!.mac_id)
                goPage(RemoteActivity::class.java,bundle)
            }
            22 -> goPage(FingerActivity::class.java)
            23->{
                val bundle = Bundle()
                bundle.putString("mac",device!!.mac_id )
                bundle.putInt("version",deviceInfo!!.feature_version)
                bundle.putInt("id",device!!.lock_id )
                bundle.putString("lora", isLoraType.toString())
                bundle.putInt("isGate",isGatewayType)
                goPage(FaceActivity::class.java,bundle)
            }
        }
    }

}
