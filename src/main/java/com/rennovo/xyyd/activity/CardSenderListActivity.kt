/*
 * Scans for Bluetooth card dispensers, lists them, and on a tap registers the chosen one through
 * AddLockPresenter before opening CardSenderActivity with the returned details. initView checks
 * permissions (getP2 on Android 12 and up, getP below) and location services, then startSearch
 * subscribes to EventBus and asks MyApp to check Bluetooth. acceptEvent starts the dispenser scan
 * once support is reported and appends each new device to deviceList, which the adapter shows by
 * reference. The EventBus subscription is dropped in onStop and after navigation, and restored in
 * onRestart.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.data.BleDevice
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.CardSenderAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.ScanAllBleDeviceBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CardSenderListActivity : BaseActivity() , AddLockView.View {

    /**
     * Created on first use; initView attaches this activity as the view, so presenter results
     * arrive through the View callbacks below.
     */
    val presenter: AddLockPresenter by lazy { AddLockPresenter() }
    var adapter: CardSenderAdapter? = null
    var STEEP_CHECK = 0
        private set
     val STEEP_SET = 1
     val STEEP_UP = 2
     var step = STEEP_CHECK
    /**
     * The adapter is built on this same list object, so clearing or adding here changes what it
     * shows once notified; the list is never reassigned.
     */
    var deviceList: MutableList<ScanAllBleDeviceBean>? = ArrayList()
    /**
     * Set when a row is tapped; onStop disconnects it if set.
     */
    var connectBle: BleDevice? = null
    var uid = 0
    var result = ""

    override fun getLayoutId() = R.layout.activity_card_sender_list

    override fun initView() {
        extendView(findViewById(R.id.naviView))
        presenter.attachView(this)
        // Falls back to 0 when no user id is stored; this value is sent with addCardSender.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<TextView>(R.id.tv_title)!!.text = getString(R.string.card_dispenser_configuration)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Android 12 (S) and later use the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime
        // permissions; earlier versions need fine location for the scan instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getP2()
        } else {
            getP()
        }

        findViewById<SmartRefreshLayout>(R.id.smartRefresh)!!.setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)!!.setEnableRefresh(true)//启用下拉刷新
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(MyClassicsHeader(this))
        // Clears the list and cancels any running scan before checking again, so stale devices are
        // not shown next to new results. The header closes at once; devices appear as they are found.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener {
            it.finishRefresh()
            deviceList!!.clear()
            MyApp.instance!!.cancelScanBle()
            notifyAdapter()
            MyApp.instance!!.checkBle(localClassName)
        }

    }

    override fun showSuccess(msg: String) {

    }

    override fun showAdmin(phone: String, manager_id: Int) {
        TODO("Not yet implemented")
    }

    override fun showId(lock_id: Int, manager_id: Int) {
        TODO("Not yet implemented")
    }

    override fun dealInfo(info: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * Called after addCardSender succeeds; each DeviceInfo field goes under a fixed bundle key for
     * CardSenderActivity. Unsubscribing afterwards stops scan events from updating this list while
     * the next page is open.
     */
    override fun showDeviceInfo(info: DeviceInfo) {
        var bundle = Bundle()
        bundle.putString("mac", info.mac_id)
        bundle.putString("name", info.title)
        bundle.putString("note", info.note)
        bundle.putString("n", info.name)
        bundle.putString("pwd", info.password)
        bundle.putInt("on", info.isOnline)
        goPage(CardSenderActivity::class.java,bundle)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun setSuccess() {
        TODO("Not yet implemented")
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Every error from the presenter is also shown to the user as a short toast.
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    override fun initIntentData(intent: Intent) {

    }

    fun getP2() {
        if (!AndPermission.hasPermission(
                this, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        ) {
            // When the LOC2 flag is already 1, no new request is made; only the toast is shown.
            if (UserPreference.getInt(UserPreference.LOC2, 0) == 1) {
                Toast.makeText(
                    this,
                    getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // The request uses code 222, so the result is delivered to the @PermissionYes(222)
                // and @PermissionNo(222) methods of this activity.
                showLocDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@CardSenderListActivity).requestCode(222)
                            .callback(this@CardSenderListActivity)
                            .permission(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                            )
                            .start()
                    }
                })
            }
        } else {
            // Permissions alone are not enough here: the search starts only when location services
            // are on too, otherwise the user is asked to turn them on.
            if (!checkGPSIsOpen()) {
                showAskLocationDialog()
            } else {
                startSearch()
            }
        }
    }

    fun getP() {
        if (!AndPermission.hasPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            if (UserPreference.getInt(UserPreference.LOC, 0) == 1) {
                Toast.makeText(
                    this,
                    getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showLocDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@CardSenderListActivity).requestCode(222)
                            .callback(this@CardSenderListActivity)
                            .permission(
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                            .start()
                    }
                })
            }
        } else {
            if (!checkGPSIsOpen()) {
                showAskLocationDialog()
            } else {
                startSearch()
            }
        }
    }

    /**
     * Subscribing comes before checkBle so that Notify events posted by the check can reach
     * acceptEvent.
     */
    private fun startSearch() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        MyApp.instance!!.checkBle(localClassName)

    }

    /**
     * Stopping drops the subscription and the connection to the tapped device, so no events or
     * link outlive the visible screen.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (connectBle != null) {
            MyApp.instance!!.disConnectBle(connectBle!!);
        }
    }

    /**
     * This only resubscribes; no scan is started here, so new devices come from a scan still
     * running or from pull-to-refresh.
     */
    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * 发卡器蓝牙扫描事件
     *
     * @param notify
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Bluetooth support starts the dispenser scan; the unsupported and scan-failure types are
        // received but change nothing.
        if (notify.type == Constants.BLE_SPPORT) {
            MyApp.instance!!.scanAllCardSender()
        } else if (notify.type == Constants.BLE_UNSPPORTS) {

        } else if (notify.type == Constants.BLE_SCAN_FAIL) {

        } else if (notify.type == Constants.BLE_SCAN_SUCCESS) {
            // A device is added only when the list does not already contain an equal bean, so if a
            // scan reports a device equal to one already listed, the list keeps its one row and
            // the adapter is not refreshed.
            if (notify.ble != null) {
                var isAdd = false
                if (deviceList!!.isNotEmpty()) {
                    if (!deviceList!!.contains(notify.ble!!)) {
                        deviceList!!.add(notify.ble!!)
                        isAdd = true
                    }
                } else {
                    deviceList!!.add(notify.ble!!)
                    isAdd = true
                }
                if (isAdd) {
                    notifyAdapter()
                }
            }
        }
    }

    /**
     * The first call builds the adapter, click listener and layout manager; every later call only
     * redraws the whole list.
     */
    private fun notifyAdapter() {
        if (adapter == null) {
            adapter = CardSenderAdapter(this, deviceList!!)
            adapter!!.setOnItemClickListener(object : CardSenderAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(v: View, position: Int) {
                    // The position is used straight as an index into deviceList, which is the list
                    // the adapter shows.
                    connectBle = deviceList!![position].ble!!
                    // Registers the tapped device by its Bluetooth address and name, with the
                    // remaining three fields sent empty.
                    presenter.addCardSender(uid, connectBle!!.mac, connectBle!!.name, "", "", "")
                }

            })
            findViewById<RecyclerView>(R.id.recycler)!!.adapter = adapter!!
            findViewById<RecyclerView>(R.id.recycler)!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * On grant the LOC flag is stored and the same location-services check as in getP follows
     * before searching.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.LOC, 1)
        if (!checkGPSIsOpen()) {
            showAskLocationDialog()
        } else {
            startSearch()
        }
    }

    /**
     * Denial also stores LOC as 1, so later getP calls show the toast instead of asking again.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        LogUtil.i("api", "11111111111111")
        UserPreference.putInt(UserPreference.LOC, 1)
    }

}
