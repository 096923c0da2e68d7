/*
 * Runs a chain of permission, location and Bluetooth checks before scanning: askScan, then
 * startSearch, then MyApp.checkBle, whose BLE_SPPORT notice starts scanAllGateway. Scan notices
 * reach acceptEvent only while the screen is registered, from startSearch until onStop. Each new
 * gateway, by mac_id, joins deviceList, which AddLockAdapter shows. A tap stops scanning and calls
 * addGateway, and showSuccess opens the new gateway by the id the server returned.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.AddLockAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.ScanAllBleDeviceBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.GatewayPresenter
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.view.MyClassicsHeader
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes
import kotlinx.android.synthetic.main.activity_gateway_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The gateways found over BLE. Tapping one adds it to the user's gateways on the server and opens
 * its GatewayInfoActivity.
 */
class GatewayListActivity : BaseActivity(), GatewayView.View {

    val presenter by lazy { GatewayPresenter() }
    var adapter: AddLockAdapter? = null
    /**
     * The same list instance goes to AddLockAdapter, so it is cleared and filled in place and
     * never replaced.
     */
    var deviceList = mutableListOf<ScanAllBleDeviceBean>()
    var uid = 0

    override fun getLayoutId(): Int = R.layout.activity_gateway_list

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.gateway_list_title)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        smartRefresh.setEnableLoadMore(false)
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setOnRefreshListener {
            // The old rows are cleared and the running scan is stopped before a new search starts.
            deviceList.clear()
            notifyAdapter()
            MyApp.instance!!.cancelScanBle()
            startSearch()
            it.finishRefresh(1000)
        }
        askScan()
    }

    /** BLE scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12, fine location before. */
    private fun askScan() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (AndPermission.hasPermission(this, *permissions)) {
            startSearch()
        } else {
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    // Request code 222 ties the reply to the @PermissionYes and @PermissionNo
                    // handlers below.
                    AndPermission.with(this@GatewayListActivity).requestCode(222).callback(this@GatewayListActivity)
                        .permission(*permissions).start()
                }
            })
        }
    }

    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        startSearch()
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        // A denial only shows a message; no scan is started.
        Toast.makeText(this, getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail), Toast.LENGTH_SHORT).show()
    }

    private fun startSearch() {
        // Without location services on, the user is asked to turn them on, and the search stops
        // here.
        if (!checkGPSIsOpen()) {
            showAskLocationDialog()
            return
        }
        // Registration is checked first, so a repeated search never registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        MyApp.instance!!.checkBle(localClassName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            Constants.BLE_SPPORT -> MyApp.instance!!.scanAllGateway()
            Constants.BLE_UNSPPORTS -> tv_hint.text = getString(R.string.bluetooth_not_support)
            // A failed scan shows the not-found hint only when no gateway is listed.
            Constants.BLE_SCAN_FAIL -> if (deviceList.isEmpty()) tv_hint.text = getString(R.string.davice_not_find)
            Constants.BLE_SCAN_SUCCESS -> {
                val ble = notify.ble ?: return
                // ScanAllGatewayCallback posts every sighting, so a gateway already listed by
                // mac_id is skipped.
                if (deviceList.none { it.mac_id == ble.mac_id }) {
                    tv_hint.visibility = View.GONE
                    deviceList.add(ble)
                    notifyAdapter()
                }
            }
        }
    }

    private fun notifyAdapter() {
        // The adapter is built on the first event, and its click handler reads deviceList by
        // position.
        if (adapter == null) {
            adapter = AddLockAdapter(this, deviceList)
            adapter!!.setOnItemClickListener(object : AddLockAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    val bean = deviceList[position]
                    MyApp.instance!!.cancelScanBle()
                    showProgressDialog("")
                    // The gateway's BLE name goes as its name and the scanned MAC as its address;
                    // both bean.ble and mac_id must be non-null here, or !! throws.
                    presenter.addGateway(uid, 0, bean.ble!!.name, "", bean.mac_id!!, "")
                }
            })
            recycler.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /** addGateway answers the gateway's id. */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        MyApp.isDeviceRemove = true
        // msg must be the id as digits, so "42" opens GatewayInfoActivity with id 42; toInt throws
        // on anything else.
        goPage(GatewayInfoActivity::class.java, Bundle().apply { putInt("id", msg.toInt()) })
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Leaving the screen unregisters it and stops scanning; a refresh starts the search again.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        MyApp.instance!!.cancelScanBle()
    }

    override fun showGateList(list: BaseList<GateBean>) {
    }

    override fun showInfo(info: GateBean) {
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
    }

    /**
     * This screen uses neither remote overload, nor the list, info, lock and upgrade callbacks.
     */
    override fun showRemoteSuccess(isWifi: Int) {
    }

    override fun showRemoteSuccess() {
    }

    override fun upgradeSetSuccess() {
    }
}
