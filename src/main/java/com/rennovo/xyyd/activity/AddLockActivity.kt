/*
 * Scans for nearby Bluetooth locks, lists those whose category matches the requested type, and
 * takes a tapped device through server registration and on-device admin setup. Scan, connection
 * and write results arrive as EventBus Notify events handled on the main thread in acceptEvent.
 * Server replies arrive through the presenter view callbacks. The two streams pass work to each
 * other through shared fields such as macid, connetBle, infos and the device details copied when
 * an item is tapped. For a device not marked as joined, hintDialog requests facts, upMark or
 * showTime call addAdmin, dealInfo connects, the notify-success event writes infos, and a success
 * reply leads to showSuccess and finally checkAndGo.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.app.AlertDialog as AppAlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.AddLockAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.bean.BleData
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.CheckBean
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.GlobalLockBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.ScanAllBleDeviceBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.FactPresenter
import com.rennovo.xyyd.mvp.presenter.MakeGroupPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateDeviceInfoPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.FactView
import com.rennovo.xyyd.mvp.view.MakeGroupView
import com.rennovo.xyyd.mvp.view.UpdateDeviceInfoView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.MarvelUtils
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.text.DecimalFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements four presenter view contracts, so one screen receives the callbacks of all four
 * presenters attached in initView.
 */
class AddLockActivity : BaseActivity(), AddLockView.View, UpdateDeviceInfoView.View,
    MakeGroupView.View, FactView.View {
    /**
     * The screen's type values, compared against the category derived from each scanned device's
     * bigLockType. Lock is 1, air conditioner is 2 and ladder is 3.
     */
    companion object {
        val TYPE_LOCK = 1  //锁具型
        val TYPE_LADDER = 3//梯控型
        val TYPE_AC = 2  //空调型
    }

    override fun getLayoutId(): Int = R.layout.activity_addlock
    var adapter: AddLockAdapter? = null     //蓝牙扫描列表适配器
    /**
     * Set by two separate callbacks that may arrive in either order. checkAndGo navigates only
     * when both are true.
     */
    var isDataSetSuccess = false
    var isGroupSetSuccess = false

    var addLock = false
    var uid = 0
    var bigLockType = 0
    /**
     * The device the user tapped. It is used for connecting, writing and the disconnect in
     * onDestroy.
     */
    var connetBle: BleDevice? = null
    val presenter by lazy { AddLockPresenter() }
    val presenter2 by lazy { UpdateDeviceInfoPresenter() }
    val presenter3 by lazy { MakeGroupPresenter() }
    val presenter1 by lazy { FactPresenter() }

    var type = TYPE_LOCK

    /**
     * note and path may come back null when the extras are absent. showSuccess asserts both
     * non-null, so this screen must be opened with them.
     */
    override fun initIntentData(intent: Intent) {
        id = intent.getIntExtra("id", 0)
        pid = intent.getIntExtra("pid", 0)
        note = intent.getStringExtra("note")
        path = intent.getStringExtra("path")
        // Selects which device category the scan list accepts. It defaults to TYPE_LOCK.
        type = intent.getIntExtra("type", TYPE_LOCK)
    }

    override fun initView() {
        extendView(findViewById<View>(R.id.naviView))
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // Every presenter is attached before any request can be made from a list tap or a
        // callback.
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        EventBus.getDefault().register(this)
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.add_lcok)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshHeader(
            MyClassicsHeader(
                this
            )
        )

        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setPrimaryColorsId(R.color.white)

        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshFooter(
            MyClassicsFooter(this).setSpinnerStyle(
                SpinnerStyle.Scale
            )
        )
        // Pull-to-refresh restarts discovery from an empty list. It cancels a running scan, clears
        // and redraws the list, pauses 300 ms on the main thread, starts a new scan and closes the
        // spinner after 1000 ms. With Bluetooth off it goes through checkBle instead.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setOnRefreshListener { refreshlayout ->
            if (BleManager.getInstance().isBlueEnable()) {//已打开蓝牙
                if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING)
                    BleManager.getInstance().cancelScan()
                deviceList.clear()
                notifyAdapter()
                Thread.sleep(300)
                MyApp.instance!!.scanAllBle()
                refreshlayout.finishRefresh(1000)
            } else {
                MyApp.instance!!.checkBle(localClassName)
            }
        }
        // Android 12 and later need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions.
        // Earlier versions need fine location for BLE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getP2()
        } else {
            getP()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another screen's class name are dropped. Events with an empty
        // className are handled here.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className)
            return
        }
        when (notify.type) {
            Constants.BLE_SPPORT -> {  //设备支持蓝牙
                MyApp.instance!!.scanAllBle()
            }
            Constants.BLE_UNSPPORTS -> {
                findViewById<TextView>(R.id.tv_hint).text = getString(R.string.bluetooth_not_support)
            }
            Constants.BLE_SCAN_FAIL -> {//扫描不到蓝牙
                findViewById<TextView>(R.id.tv_hint).text = getString(R.string.davice_not_find)
            }
            Constants.BLE_CONNECT_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            Constants.BLE_ADD_ADMIN_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_SUCCESS -> {  //扫描到蓝牙设备
                LogUtil.i(
                    "api", "notify.ble != null == " + (notify.ble != null)
                            + "  notify.ble!!.ble!=null == " + (notify.ble!!.ble != null)
                            + " notify.ble!!.ble!!.name!=null === " + notify.ble!!.ble!!.name
                )
                // Only devices that have a name are listed, because duplicate checks and later
                // lookups use the name.
                if (notify.ble != null && notify.ble!!.ble != null && notify.ble!!.ble!!.name != null) {
                    findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).visibility = View.VISIBLE
                    val device = MarvelUtils().getDevice(
                        notify.ble!!.ble!!.scanRecord,
                        notify.ble!!.ble!!.name,
                        notify.ble!!.ble!!.mac
                    )
                    // A scan record that MarvelUtils cannot parse shows the wrong-data toast and
                    // the device is skipped.
                    if (device == null) {
                        Toast.makeText(this, getString(R.string.wrong_data), Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    bigLockType = device!!.deviceBigType.toInt()
                    LogUtil.i(
                        "api", "mac== " + device.deviceMac
                                + "  bigLockType == " + bigLockType
                    )
                    //设备的类型
                    var type = TYPE_LOCK
                    if (bigLockType == 2) {
                        type = TYPE_AC
                    }
                    if (bigLockType == 5) {
                        type = TYPE_LADDER
                    }
                    if (this.type != type) {
                        return
                    }
                    // Duplicates are detected by advertised name, not MAC. A second advertisement
                    // from a listed name is ignored, so its stored RSSI is not updated.
                    var hasDevice = false
                    if (deviceList.size > 0) {
                        for (i in deviceList.indices) {
                            if (notify.ble!!.ble!!.name == deviceList[i].ble!!.name) {
                                //列表已经存在该蓝牙设备信息
                                hasDevice = true
                            }
                        }
                        if (!hasDevice) {
                            deviceList.add(notify.ble!!)
                            notifyAdapter()
                        }
                    } else {
                        deviceList.add(notify.ble!!)
                        notifyAdapter()
                    }
                }
            }

            Constants.BLE_CONNECT_SUC -> {// 设备连接成功
                showProgressMessage("设备连接成功,正在添加管理员...")
                Log.i("device", "22222")
                // Records the connected device globally under macid before anything is written to
                // it.
                MyApp.globalLock = GlobalLockBean(macid, connetBle!!)
                // connectType is set only by dealInfo, to 0. That path requests notifications
                // first, and the admin write follows in BLE_NOTIFY_SUC.
                if (connectType == 0) {
                    MyApp.instance!!.notifyData(connetBle!!)
                } else {
                    Thread.sleep(200)
                    MyApp.instance!!
                        .writeIntoDevice(
                            MyApp.globalLock!!.bledevice, infos!!, Constants.BLE_ADD_PSWD_SUC,
                            Constants.BLE_ADD_PSWD_FAIL
                        )
                }
            }
            Constants.BLE_ADD_ADMIN_SUC -> {//添加管理员密码成功--连接上蓝牙-写入管理员密码
                // Writes report progress per part. The message only refreshes once the last part,
                // where currentPro equals totalPro, has gone through.
                if (notify.currentPro == notify.totalPro) {
                    //                   如果密码设置成功
                    showProgressMessage("设备连接成功,正在添加管理员...")
                }
            }
            Constants.BLE_ADD_PSWD_SUC -> {
                // Only the final part opens SetLockActivity, passing the selected device's details
                // and manager_id. version must be non-null here.
                if (notify.currentPro == notify.totalPro) {
                    LogUtil.i("device", "111111111")

                    //跳转设置锁具
                    val bundle = Bundle()
                    bundle.putString("id", macid)
                    bundle.putInt("version", version!!)
                    bundle.putString("bluetooth", bluetooth)
                    bundle.putString("lockType", lockType)
                    bundle.putInt("manager_id", manager_id)
                    goPage(SetLockActivity::class.java, bundle)
                    cancelProgressDialog()
                }
            }
            Constants.BLE_ADD_PSWD_FAIL -> {
                LogUtil.i("device", "22222222")
                cancelProgressDialog()
            }
            // Notifications are ready, so the LockInfo list stored by dealInfo is written to the
            // tapped device. Admin success and failure events are the outcome.
            Constants.BLE_NOTIFY_SUC -> {
                //                连接成功
                MyApp.instance!!.writeIntoDevice(
                    connetBle!!,
                    infos!!,
                    Constants.BLE_ADD_ADMIN_SUC,
                    Constants.BLE_ADD_ADMIN_FAIL
                )
            }
            // Packets arrive in pieces. Each one is appended as hex to result, and the whole
            // accumulated string is parsed again until the parser reports the end, then cleared for
            // the next reply. Success means key "02" maps to "00"; anything else shows the failure
            // toast and ends the wait.
            Constants.BLE_NOTIFY_DATA -> { //接收到蓝牙返回数据
                //16进制
                resultCount++
                result += ByteTool.bytesToHex(notify.byteData!!)
                val byteEntity: BleData =
                    ProtocalUtils.parse16ToObject(result)
                LogUtil.i(
                    "api",
                    "count == " + resultCount + "  result = " + result + "  isEnd == " + byteEntity.isBleEnd
                )

                if (byteEntity.isBleEnd) {
                    result = ""
                    if (byteEntity.mapStr!!.containsKey("02") && byteEntity.mapStr!!.get("02") == "00") {
                        MyApp.globalLock = null
                        // globalLock is cleared before the server is told the add succeeded. The
                        // reply comes back through showSuccess.
                        presenter.addSuccess(uid, macid, 1)
                    } else {
                        cancelProgressDialog()
                        Toast.makeText(this, getString(R.string.opt_fail), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Sorts by negated RSSI so the strongest signal comes first. RSSI -40 gives key 40 and -80
     * gives key 80, so the -40 device is listed above the -80 one. The adapter and its click
     * listener are created once, and later calls only refresh the view.
     */
    fun notifyAdapter() {
        if (deviceList.size > 1) {
            this.deviceList.sortBy {
                it!!.ble!!.rssi * -1
            }
        }
        if (adapter == null) {
            adapter = AddLockAdapter(this, deviceList)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter!!.setOnItemClickListener(object : AddLockAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    // position indexes the current sorted deviceList, so a tap reads the entry
                    // shown at that row.
                    chooseIndex = position
                    val searchBean: ScanAllBleDeviceBean = deviceList[position]
                    val device = MarvelUtils().getDevice(
                        searchBean.ble!!.scanRecord, searchBean.ble!!.name, searchBean.ble!!.mac
                    )
                    if (device == null) {
                        Toast.makeText(this@AddLockActivity, getString(R.string.wrong_data), Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    // Byte 8 of the raw scan record marks whether the device has joined the
                    // network, where 1 means joined. It picks one of the two flows below.
                    val joinedNetwork = searchBean.ble!!.scanRecord[8].toInt()  // 是否入网  1 - 入网
                    // All device details are copied into fields before branching, because later
                    // callbacks such as addAdmin and the SetLockActivity bundle read them from
                    // here.
                    connetBle = deviceList[position].ble
                    macid = deviceList[position].mac_id!!
                    bluetooth = connetBle!!.name
                    quantity = device.devicePower.toInt()
                    lockType = device!!.deviceType
                    bigLockType = device.deviceBigType.toInt()
                    model = device!!.model
                    version = device!!.deviceVersion.toInt()
                    if (joinedNetwork != 1) {
                        hintDialog(position)

                    } else {
                        lockType = device!!.deviceType
                        //显示管理员
                        showProgressDialog("")
                        // isClickAble stops repeated taps from sending several admin lookups.
                        // showAdmin and showError set it back to true.
                        if (isClickAble) {
                            isClickAble = false
                            presenter.getAdmin(uid, searchBean!!.mac_id!!, searchBean!!.ble!!.name)
                        }
                    }
                }
            })

        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Stops scanning before the fact request, so discovery events stop arriving while this device
     * is being processed.
     */
    fun hintDialog(position: Int) {
            showProgressDialog("123")
            LogUtil.i("api",
                "bluetooth = $bluetooth quantity = $quantity lockType = $lockType bigLockType = $bigLockType version = $version"
            )
            MyApp.instance!!.cancelScanBle()
            presenter1.getFact(uid, macid)
    }
    override fun onDestroy() {
        // Disconnect and scan cancel only happen once a device has been tapped.
        if (connetBle != null) {
            MyApp.instance!!.disConnectBle(connetBle!!)
            MyApp.instance!!.cancelScanBle()
        }
        super.onDestroy()
    }
    /**
     * Battery is sent as quantity divided by 100 with two decimals. For example, quantity 85 is
     * sent as "0.85". bluetooth and version must be non-null by this point.
     */
    private fun addAdmin() {
        presenter.addAdmin(
            uid, macid, bluetooth!!, df.format(quantity / 100f),
            lockType, bigLockType, version!!, 1, id, pid, model
        )
    }
    /**
     * Events posted while paused are lost to this screen. Re-registration happens in onResume,
     * also after a pause without a stop such as the permission prompt. The isRegistered checks keep
     * EventBus from being registered twice, which it rejects.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * Registers again after a stop, with the same guard. onResume runs after this, and its check
     * then finds the screen already registered.
     */
    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    var macid = ""
    var lockType = ""
    var bluetooth: String? = ""
    val df = DecimalFormat("0.00")
    var quantity = 0  //电池电量
    var chooseIndex = -1  //选择的Index下标
    /**
     * Holds the LockInfo list from the latest dealInfo call. It is written to the device when
     * notifications are ready.
     */
    var infos: ArrayList<LockInfo>? = arrayListOf<LockInfo>()
    var connectType = 0
    var model = ""
    /**
     * Starts the Bluetooth connection tagged with this screen's class name, so the resulting
     * events pass the acceptEvent filter. It then replaces infos with the received list.
     */
    override fun dealInfo(info: List<LockInfo>) {
        connectType = 0
        MyApp.instance!!.connectBle(
            connetBle!!, localClassName, Int.MAX_VALUE
        )
        Log.i("device", "1111")
        infos!!.clear()
        infos!!.addAll(info)
    }

    override fun showDeviceInfo(info: DeviceInfo) {
        TODO("Not yet implemented")
    }

    var version: Int? = 0
    var manager_id: Int = -1
     override fun showGroup(list: List<Category>) {
    }

    override fun showId(lock_id: Int, manager_id: Int) {
        
    }

    var note: String? = ""
    var id = 0
    var path: String? = ""
    var pid = 0
    /**
     * msg must be an integer string, because toInt throws otherwise. The value becomes manager_id.
     * The lock data save and the group save are then sent together, and their replies arrive in
     * setSuccess and callbackGroupName.
     */
    override fun showSuccess(msg: String) {
        manager_id = msg.toInt()
        MyApp.globalLock = null
        presenter2.setLockDta(uid, macid, note!!, path!!, "", "", "",0)
        presenter3.setGroup(uid, manager_id, id,0)

        }

    var isClickAble = true

    fun addPwd() {
        finish()
    }

    /**
     * An empty phone means the lock has no admin, so the returned id is kept and the screen
     * closes. Otherwise the existing admin's number is shown.
     */
    override fun showAdmin(phone: String, manage_id: Int) {
        isClickAble = true
        cancelProgressDialog()
        if (Util.isEmpty(phone)) {
            //没有管理员 -- 添加管理员
            manager_id = manage_id
            addPwd()
        } else {
            showHaveAdminDialog(phone!!)    //展示有管理员的提示框
        }
    }

    override fun setSuccess() {
        isDataSetSuccess = true
        checkAndGo()
    }

    override fun showUpSuccess(mac_id: String) {
        addAdmin()    //添加锁
    }

    override fun callbackGroupName(namePosition: Int) {
        isGroupSetSuccess = true
        checkAndGo()
    }

    /**
     * Runs from either save callback. It navigates only after both have arrived, and resets the
     * flags first so a repeated callback cannot navigate twice. It finishes every activity before
     * opening MainActivity.
     */
    private fun checkAndGo() {

        if (isDataSetSuccess && isGroupSetSuccess) {
            isDataSetSuccess = false
            isGroupSetSuccess = false
            MyApp.instance!!.finishAllActivity()
            goPage(MainActivity::class.java)
        }
    }

    /**
     * Re-enables item taps and hides the progress dialog so the user can try again after any
     * failed request.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        isClickAble = true
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * A device marked with the unregistered text goes through check first. Any other mark calls
     * addAdmin directly.
     */
    override fun upMark(mac_id: String, mark: String) {
        if (mark == "未注册"){ //未注册
            presenter1.check(uid,mac_id, 11 , 0 ,0)
        } else {
            addAdmin()    //添加锁
        }
    }

    override fun showTime(bean: CheckBean, mac_id: String) {
        addAdmin()    //添加锁
    }

    override fun deleteSuccess() {
        
    }
    override fun setPassword(list: List<LockInfo>) {

    }
    var deviceList = mutableListOf<ScanAllBleDeviceBean>()
    var resultCount = 0
    var result = "" //最终拼接后的字符串

    //    展示管理员的提示框
    fun showHaveAdminDialog(phone: String) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_have_admin, null)
        val tv_know = view.findViewById<TextView>(R.id.tv_know)
        val tv_hint = view.findViewById<TextView>(R.id.tv_hint)
        val str = phone + getString(R.string.isadmin_lin1) + getString(R.string.isadim_line2)
        val builder = SpannableStringBuilder(str)
        val foregroundColorSpan = ForegroundColorSpan(Color.BLUE)
        builder.setSpan(foregroundColorSpan, 0, phone.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_hint.movementMethod = LinkMovementMethod.getInstance()
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                intent.data = Uri.parse("tel:$phone")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                dialog.dismiss()
            }
        }
        builder.setSpan(clickableSpan, 0, phone.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_hint!!.text = builder
        tv_know!!.setOnClickListener { dialog.dismiss() }
        dialog.setView(view)
        dialog.show()
    }


    fun getP2(){
        if (!AndPermission.hasPermission(
                this, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )) {
            // Once LOC2 is 1, the screen stops asking and only shows a toast, so a user who
            // declined is not prompted again.
            if (UserPreference.getInt(UserPreference.LOC2, 0)==1) {
                Toast.makeText(this,"定位权限获取失败，蓝牙操作可能会失败",Toast.LENGTH_SHORT).show()
                return
            }
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@AddLockActivity).requestCode(222).callback(this@AddLockActivity)
                        .permission(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        )
                        .start()
                }
            })
        } else {
            // With permission already granted but location services off, a dialog that cannot be
            // cancelled offers the system location settings. Otherwise the Bluetooth check starts
            // scanning.
            if (!checkGPSIsOpen()) {
                AppAlertDialog.Builder(this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(getString(R.string.go_to_set)) { dialog, which ->
                        dialog.dismiss()
                        startActivityForResult(
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            1
                        )
                    }
                    .setCancelable(false)
                    .show()
            } else {
                MyApp.instance!!.checkBle(localClassName)
            }
        }
    }
    fun getP(){

        if (!AndPermission.hasPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {

            // Once LOC is 1, no new prompt is shown. Both permission callbacks below set LOC, so
            // after one answer this branch only shows the toast.
            if (UserPreference.getInt(UserPreference.LOC, 0)==1) {
                Toast.makeText(this,"定位权限获取失败，蓝牙操作可能会失败",Toast.LENGTH_SHORT).show()
                return
            }
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@AddLockActivity).requestCode(222).callback(this@AddLockActivity)
                        .permission(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        .start()
                }
            })
        } else {
            if (!checkGPSIsOpen()) {
                AppAlertDialog.Builder(this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(getString(R.string.go_to_set)) { dialog, which ->
                        dialog.dismiss()
                        startActivityForResult(
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            1
                        )
                    }
                    .setCancelable(false)
                    .show()
            } else {
                MyApp.instance!!.checkBle(localClassName)
            }
        }
    }
    /**
     * Runs for request code 222, which both getP and getP2 use. It marks the prompt as answered,
     * then asks for location services or starts the Bluetooth check.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantPermissions: List<String>?) {
        LogUtil.i("api", "222222222222222")
        UserPreference.putInt(UserPreference.LOC,1)
        if (!checkGPSIsOpen()) {
            LogUtil.i("api", "33333333333333333")
            showAskLocationDialog()
        } else {
            LogUtil.i("api", "44444444444444")
            MyApp.instance!!.checkBle(localClassName)
        }
    }
    /**
     * A denial is also recorded in LOC, so getP will not prompt again and falls through to the
     * toast.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>?) {
        LogUtil.i("api", "11111111111111")
        UserPreference.putInt(UserPreference.LOC,1)
    }
}
