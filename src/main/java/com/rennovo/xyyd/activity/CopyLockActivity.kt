/*
 * Lets the user pick a nearby lock over BLE, bind it as a copy of the lock whose id arrives in the
 * intent, and then write that lock's synced entries to it one at a time. Tapping tv_next shows a
 * pull-to-refresh scan list, subscribes to EventBus and starts the permission and Bluetooth
 * checks. Scan results arrive as Notify events and fill deviceList. Choosing a device sends
 * addAdmin through AddLockPresenter, and the dealInfo callback then opens the BLE connection. The
 * connect, notify-enable and notify-data events write the entries and parse the lock's reply, and
 * a good reply sends addSuccessNew. showId records copy_lock_id and asks SyncPresenter for
 * entries, which sync() and the BLE_SYNC_MANAGER_SUC branch write in order before syncNotify and
 * finish.
 */
package com.rennovo.xyyd.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.AddLockAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.GlobalLockBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.ScanAllBleDeviceBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.MarvelUtils
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_copy_lock.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CopyLockActivity : BaseActivity(), AddLockView.View, SyncView.View {
    /**
     * presenter handles the bind calls (addAdmin, addSuccessNew) and presenter2 the sync calls
     * (syncManager, syncNotify); both attach in initView, before any tap can reach them.
     */
    val presenter by lazy { AddLockPresenter() }
    val presenter2 by lazy { SyncPresenter() }


    override fun initIntentData(intent: Intent) {
        // A missing extra gives 0; the value is only passed on, as the last addAdmin argument.
        lock_id = intent.getIntExtra("id", 0)
    }


    var lock_id = 0

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.copy_device)
        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        // The scan list, the EventBus subscription and the permission flow start only on this tap,
        // not in initView.
        tv_next.setOnClickListener {
            ll_next.visibility = View.GONE
            smartRefreshAdd.visibility = View.VISIBLE
            tv_title.text = getString(R.string.choose_device)
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            MyApp.instance!!.checkBle(localClassName)

            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            smartRefreshAdd.setRefreshHeader(MyClassicsHeader(this))
            smartRefreshAdd.setPrimaryColorsId(R.color.white)
            smartRefreshAdd.setEnableLoadMore(false);//禁止加载更多
            smartRefreshAdd.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
            // Any running scan is cancelled and the list emptied before rescanning, so no entries
            // from the earlier scan remain; the spinner is closed after a fixed 1000 ms, not when
            // results arrive.
            smartRefreshAdd.setOnRefreshListener { refreshlayout ->
                if (BleManager.getInstance().isBlueEnable) {
                    if (BleManager.getInstance().scanSate === BleScanState.STATE_SCANNING) {
                        BleManager.getInstance().cancelScan()
                    }

                    deviceList.clear()
                    notifyAdapter()

                    // Waits 300 ms after the cancel before the new scan is started.
                    Thread.sleep(300)

                    MyApp.instance!!.scanAllBle()

                    refreshlayout.finishRefresh(1000)
                } else {
                    // With Bluetooth off, the refresh starts the Bluetooth check again instead of
                    // scanning.
                    MyApp.instance!!.checkBle(localClassName)
                }
            }


            // On Android 12 (S) and later, getP2 asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
            // earlier versions use getP, which asks for ACCESS_FINE_LOCATION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getP2()
            } else {
                getP()
            }

        }

    }

    var adapter: AddLockAdapter? = null


    /**
     * Sorts deviceList and shows it; the adapter and its click listener are built on the first
     * call only, and later calls just run notifyDataSetChanged. sortBy on the negated rssi puts
     * stronger signals first: rssi -50 and -80 become keys 50 and 80, so -50 lists first. Lists of
     * zero or one entry are not sorted.
     */
    fun notifyAdapter() {
        //按信号强度由强到弱排序
        if (deviceList.size > 1) {
            deviceList.sortBy { -(it.ble!!.rssi) }
        }
        if (adapter == null) {
            adapter = AddLockAdapter(this, deviceList)
            recyclerView.adapter = adapter
            adapter!!.setOnItemClickListener(object : AddLockAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    // clickAble blocks a second selection while one is in progress; the
                    // connect-fail, disconnect, add-admin-fail and notify-fail events and a refused
                    // bind set it back to true.
                    if (clickAble) {
                        clickAble = false
                        chooseIndex = position
                        // The scan record, name and mac are decoded by MarvelUtils().getDevice; a
                        // null result shows wrong_data and sends no bind.
                        val b = deviceList[position].ble!!.scanRecord
                        val isHasAdmin = b[8]
                        val device = MarvelUtils().getDevice(
                            b,
                            deviceList[position].ble!!.name,
                            deviceList[position].ble!!.mac
                        )
                        if (device == null) {
                            Toast.makeText(this@CopyLockActivity, getString(R.string.wrong_data), Toast.LENGTH_SHORT)
                                .show()
                            return
                        }
                        // The chosen device's values are copied into fields because the later
                        // event handlers (connect, notify, write, reply) read these fields and not
                        // the list item.
                        connetBle = deviceList[position].ble
                        macid = deviceList[position].mac_id!!
                        bluetooth = connetBle!!.name
                        quantity = device.devicePower.toInt()
                        lockType = device.deviceType
                        bigLockType = device.deviceBigType.toInt()
                        model = device.model
                        version = device.deviceVersion.toInt()
                        MyApp.instance!!.cancelScanBle()
                        // Power is sent as quantity / 100 with two decimals via df: devicePower
                        // 375 gives "3.75", and 5 gives "0.05". uid and macid identify the bind,
                        // and lock_id goes last.
                        presenter.addAdmin(
                            uid, macid,
                            bluetooth!!, df.format(quantity / 100f), lockType, bigLockType, version!!, 1, 0, 0, model, 0, 1,lock_id
                        )
                    }
                }
            })
        } else {
            adapter!!.notifyDataSetChanged()
        }

    }

    override fun onPause() {
        super.onPause()
        // The subscription is only created by the tv_next tap, so BLE events are received only
        // after that tap, and not while paused; onResume restores it once the tap was made.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (ll_next.visibility == View.GONE && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Scan results shown in the list; a result whose BLE name is already present is not added
     * again, and a refresh empties it.
     */
    var deviceList: MutableList<ScanAllBleDeviceBean> = mutableListOf()
    var chooseIndex = -1
    var uid = 0
    /**
     * Set on item tap; the connect, notifyData and admin write use it with !!, so they depend on a
     * tap having happened first.
     */
    var connetBle: BleDevice? = null
    var macid = ""
    var lockType = ""
    var bluetooth: String? = ""
    var addLock = false
    var quantity = 0
    var bigLockType = 0
    val df = DecimalFormat("0.00")
    var version: Int? = 0
    var manager_id = -1
    var id = 0
    var pid = 0
    var note: String? = ""
    var path: String? = ""
    /**
     * Stays 0 until showId; while it is 0, end frames in BLE_NOTIFY_DATA are read as the bind
     * reply. It is also sent, as a string, to syncManager and syncNotify.
     */
    var copy_lock_id = 0

    /**
     * The lock_id parameter shadows the field of the same name, so the intent's lock_id is left as
     * it was and only copy_lock_id takes the new id.
     */
    override fun showId(lock_id: Int, manager_id: Int) {
        MyApp.isDeviceRemove = true
        copy_lock_id = lock_id
        presenter2.syncManager(uid, copy_lock_id.toString())
    }

    override fun showAdmin(phone: String, manager_id: Int) {
        TODO("Not yet implemented")
    }


    var connectType = 0
    /**
     * Holds the entries for the next BLE write: the whole list from dealInfo for the admin write,
     * or one entry at a time during sync.
     */
    var infos: ArrayList<LockInfo>? = arrayListOf()
    /**
     * Opens a progress dialog, starts the connection with Integer.MAX_VALUE as the last argument
     * and stores info in infos. The write that reads infos runs only on the later BLE_NOTIFY_SUC
     * event.
     */
    override fun dealInfo(info: List<LockInfo>) {
        showProgressMessage("")
        connectType = 0
        MyApp.instance!!.connectBle(connetBle!!, localClassName, Integer.MAX_VALUE)
        Log.i("device", "1111")
        infos!!.clear()
        infos!!.addAll(info)

    }

    override fun showDeviceInfo(info: DeviceInfo) {
        TODO("Not yet implemented")
    }

    override fun setSuccess() {
        TODO("Not yet implemented")
    }

    override fun update(updateData: BaseData<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * 配置码序号
     */
    var order = 0

    /**
     * 待逐条写入的配置码列表信息
     */
    var overLengthList: ArrayList<LockInfo>? = arrayListOf()

    var dataLength = 0

    /**
     * With is_update not equal to 1 nothing is written and the activity stays open. With 1 the
     * whole list is queued in overLengthList, only its first entry is written now, and order = 1
     * records that; the rest go out from the BLE_SYNC_MANAGER_SUC branch.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        LogUtil.i("api", "----is_update2 == " + updateData.is_update + ",is ====    size ==== " + updateData.sendLockData.size)


        if (updateData.is_update == 1) {//值为1时，有需要同步的锁信息
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)

            infos!!.clear()
            if (updateData.sendLockData.isNotEmpty()) {
                infos!!.add(updateData.sendLockData[0])
            }

            //当infos为空且is_update = 1时，会执行下面，导致断开
            LogUtil.i("api", "infos is empty == " + infos!!.isEmpty())
            if (infos!!.isEmpty()) {
                return
            }
            // The write goes to the device in MyApp.globalLock, which the BLE_CONNECT_SUC branch
            // set, and reports through the sync success and fail events.
            MyApp.instance!!.writeIntoDevice(
                MyApp.globalLock!!.bledevice, infos!!,
                Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL
            )
            infos!!.clear()
        }
    }

    override fun sync() {
        TODO("Not yet implemented")
    }

    override fun notifySuccess() {
        Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
    }

    /**
     * Besides the base handling, shows msg as a toast and closes any progress dialog.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }


    fun getP2() {
        if (!AndPermission.hasPermission(this, "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")) {
            if (UserPreference.getInt(UserPreference.LOC2, 0) == 1) {
                Toast.makeText(
                    this,
                    getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {

                    AndPermission.with(this@CopyLockActivity).requestCode(222).callback(this@CopyLockActivity)
                        .permission(
                            "android.permission.BLUETOOTH_SCAN",
                            "android.permission.BLUETOOTH_CONNECT"
                        )
                        .start()
                }
            })


        } else {
            if (!checkGPSIsOpen()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel)) { dialog, which -> dialog.dismiss() }
                    .setPositiveButton(
                        getString(R.string.go_to_set)
                    ) { dialog, which ->
                        dialog.dismiss()
                        // Opens the system location settings with request code 1.
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                    }.setCancelable(false).show()
            } else {
                MyApp.instance!!.checkBle(localClassName)
            }
        }
    }

    /**
     * Follows the same steps as getP2, but for ACCESS_FINE_LOCATION and keyed on the LOC flag.
     */
    fun getP() {
        if (!AndPermission.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            if (UserPreference.getInt(UserPreference.LOC, 0) == 1) {
                Toast.makeText(
                    this,
                    getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@CopyLockActivity).requestCode(222).callback(this@CopyLockActivity)
                        .permission(
                            "android.permission.ACCESS_FINE_LOCATION"
                        )
                        .start()
                }
            })
        } else {
            if (!checkGPSIsOpen()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel)) { dialog, which -> dialog.dismiss() }
                    .setPositiveButton(
                        getString(R.string.go_to_set)
                    ) { dialog, which ->
                        dialog.dismiss()
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                    }.setCancelable(false).show()
            } else {
                MyApp.instance!!.checkBle(localClassName)
            }
        }
    }

    /**
     * getP and getP2 both use request code 222, so this handles a grant from either; it sets LOC,
     * the flag getP reads.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        LogUtil.i("api", "222222222222222")
        UserPreference.putInt(UserPreference.LOC, 1)
        if (!checkGPSIsOpen()) {
            showAskLocationDialog()
        } else {
            LogUtil.i("api", "44444444444444")
            MyApp.instance!!.checkBle(localClassName)
        }
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        LogUtil.i("api", "11111111111111")
        UserPreference.putInt(UserPreference.LOC, 1)
    }


    var clickAble = true


    /**
     * Runs on the main thread and branches on notify.type. The failure branches for connect,
     * disconnect, add-admin and notify all reset clickAble and close the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        val type = notify.type
        // The BLE_SPPORT event starts the scan.
        if (type == Constants.BLE_SPPORT) {//支持蓝牙
            MyApp.instance!!.scanAllBle()
        } else if (type == Constants.BLE_UNSPPORTS) {//不支持蓝牙
            findViewById<TextView>(R.id.tv_hint).text = getString(R.string.bluetooth_not_support)
        } else if (type == Constants.BLE_SCAN_FAIL) {//扫描失败
            findViewById<TextView>(R.id.tv_hint).text = getString(R.string.davice_not_find)
        } else if (type == Constants.BLE_CONNECT_FAIL) {//连接失败
            clickAble = true
            cancelProgressDialog()
        } else if (type == Constants.BLE_CONNECT_DISCON) {//断开连接
            clickAble = true
            cancelProgressDialog()
        } else if (type == Constants.BLE_ADD_ADMIN_FAIL) {//添加管理员失败
            clickAble = true
            cancelProgressDialog()
        } else if (type == Constants.BLE_NOTIFY_FAIL) {//开启通知失败
            clickAble = true
            cancelProgressDialog()
        } else if (type == Constants.BLE_SCAN_SUCCESS) {//扫描成功
            // Only results with a non-null bean, device and name are handled. Devices whose
            // isHasAdmin byte (scan record index 8) equals 1 are left out. Names are compared, so
            // two locks that share a name are listed once.
            notify?.let {
                if (it.ble != null && it.ble!!.ble != null && it.ble!!.ble!!.name != null) {
                    val b = it.ble!!.ble!!.scanRecord
                    val isHasAdmin = b[8]
                    LogUtil.i("api", "name == " + it.ble!!.ble!!.name + " --- isHasAdmin == " + isHasAdmin)
                    if (isHasAdmin.toInt() != 1) {
                        tv_hint.visibility = View.GONE
                        smartRefreshAdd.visibility = View.VISIBLE
                        if (deviceList.size > 0) {
                            var flag = false
                            for (i in deviceList.indices) {
                                if (it.ble!!.ble!!.name == deviceList[i].ble!!.name) {
                                    flag = true
                                }
                            }
                            if (!flag) {
                                deviceList.add(it.ble!!)
                                notifyAdapter()
                            }
                        } else {
                            deviceList.add(it.ble!!)
                            notifyAdapter()
                        }
                    }
                }
            }
        } else if (type == Constants.BLE_CONNECT_SUC) {//连接成功
            // globalLock keeps macid with the connected device for the later sync writes; enabling
            // notifications here leads to BLE_NOTIFY_SUC, which sends the admin write.
            showProgressMessage("\u8bbe\u5907\u8fde\u63a5\u6210\u529f,\u6b63\u5728\u6dfb\u52a0\u7ba1\u7406\u5458...")
            Log.i("device", "22222")
            MyApp.globalLock = GlobalLockBean(macid, connetBle!!)
            MyApp.instance!!.notifyData(connetBle!!)
        } else if (type == Constants.BLE_ADD_ADMIN_SUC) {//添加管理员成功
            // Only the last packet (currentPro == totalPro) updates the dialog; whether the bind
            // worked is decided from the reply in BLE_NOTIFY_DATA.
            if (notify.currentPro == notify.totalPro) {
                showProgressMessage("\u8bbe\u5907\u8fde\u63a5\u6210\u529f,\u6b63\u5728\u6dfb\u52a0\u7ba1\u7406\u5458...")

            }
        } else if (type == Constants.BLE_SYNC_MANAGER_SUC) {//同步管理员成功
            LogUtil.i("api", "----------suc2----------")
            // Acts only after the last packet of the current entry.
            if (notify.currentPro == notify.totalPro) {

                LogUtil.i("api", "o ====== " + order + " size ====== " + overLengthList!!.size)


                // order counts entries already written. With 3 entries: sync writes entry 0 (order
                // 1); each success then writes entry 1 (order 2) and entry 2 (order 3); the
                // success at order 3 equals the size, so syncNotify is sent, order becomes 4 and
                // the activity finishes.
                if (order == overLengthList!!.size) {
                    LogUtil.i("api", "o ====== " + order + " size ====== " + overLengthList!!.size)
                    presenter2.syncNotify(uid, copy_lock_id.toString())
                }

                if (overLengthList!!.size > 0) {
                    if (order < overLengthList!!.size) {
                        order++

                        infos!!.clear()
                        infos!!.add(overLengthList!![order - 1])


                        // Waits 1000 ms before writing the next entry.
                        Thread.sleep(1000)
                        MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice, infos!!,
                            Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL
                        )
                        infos!!.clear()
                    } else {
                        order++
                        finish()
                    }
                } else {
                    order++
                    finish()
                }
            }
        } else if (type == Constants.BLE_SYNC_MANAGER_FAIL) {//同步管理员失败
            // A failed entry is only logged; this branch writes nothing further.
            LogUtil.i("api", "----------fail2-----------")
        } else if (type == Constants.BLE_NOTIFY_SUC) {//开启通知成功
            // Writes infos, as filled by dealInfo, to the connected device; the outcome comes back
            // as the add-admin success or fail events.
            MyApp.instance!!.writeIntoDevice(
                connetBle!!, infos!!,
                Constants.BLE_ADD_ADMIN_SUC, Constants.BLE_ADD_ADMIN_FAIL
            )
        } else if (type == Constants.BLE_NOTIFY_DATA) {//接收数据
            // Notification chunks are appended as hex to result, and the whole string is parsed
            // again on each chunk until the parser reports the end of a frame, then cleared. Only the
            // bind's answer counts: the lock's answers to the sync writes come after copy_lock_id is set.
            resultCount++
            result += ByteTool.bytesToHex(notify.byteData!!)
            // The parse runs over the whole accumulated hex string, not just the newest chunk.
            val data = ProtocalUtils.parse16ToObject(result)
            LogUtil.i("api", "count == " + resultCount + "  result = " + result + "  isEnd == " + data.isBleEnd)
            // The buffer is cleared on every end frame, also during sync when copy_lock_id is set,
            // so the next reply is parsed from the start.
            if (data.isBleEnd) result = ""
            if (data.isBleEnd && copy_lock_id == 0) {
                // Success requires key "02" in the parsed frame with value "00"; any other end
                // frame shows a failure toast and lets the user choose another device.
                if (data.mapStr!!.containsKey("02") && data.mapStr!!["02"] == "00") {
                    // Sends addSuccessNew with uid, macid and 1.
                    presenter.addSuccessNew(uid, macid, 1)
                } else {
                    clickAble = true
                    cancelProgressDialog()
                    Toast.makeText(this, getString(R.string.opt_fail), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    var model = ""
    override fun showSuccess(msg: String) {
    }

    var historyId = -1


    /**
     * Counts the chunks received; it is only logged.
     */
    var resultCount = 0
    /**
     * Hex text of the notification chunks received since the last end frame.
     */
    var result = ""


    override fun getLayoutId(): Int {
        return R.layout.activity_copy_lock
    }
}
