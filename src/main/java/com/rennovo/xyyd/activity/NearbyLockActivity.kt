/*
 * The search runs in stages. initView calls askScan for the permissions, and startSearch then
 * checks location services, registers for EventBus and calls MyApp.checkBle. acceptEvent starts
 * the scan on BLE_SPPORT and adds each new lock with an admin to deviceList, which the adapter
 * shows. A tap stops the scan and asks GatewayPresenter to bind that MAC to the gateway `id`.
 * onStop removes the subscription and stops the scan.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.content.Intent
import android.os.Build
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
import kotlinx.android.synthetic.main.activity_nearby_lock.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The locks near the phone that already have an admin, found over BLE, for binding to the gateway
 * "id" (a gateway, or a LoRa gateway with "type" 1: the server binds either kind alike). Tapping one
 * binds it on the server.
 */
class NearbyLockActivity : BaseActivity(), GatewayView.View {

    val presenter by lazy { GatewayPresenter() }
    var adapter: AddLockAdapter? = null
    /**
     * The adapter keeps a reference to this list, so it is changed in place with clear and add and
     * never reassigned; a new list would not reach the adapter.
     */
    var deviceList = mutableListOf<ScanAllBleDeviceBean>()
    var uid = 0
    var id = 0

    override fun getLayoutId(): Int = R.layout.activity_nearby_lock

    override fun initIntentData(intent: Intent) {
        id = intent.getIntExtra("id", 0)
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.nearby_lock_title)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        smartRefresh.setEnableLoadMore(false)
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        // A refresh empties the list, stops any running scan and starts a new search.
        // finishRefresh(1000) ends the header animation after 1000 ms, whether or not the scan has
        // finished.
        smartRefresh.setOnRefreshListener {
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
        // With every permission already granted the search starts at once. Otherwise an
        // explanation dialog comes first, then a request with code 222.
        if (AndPermission.hasPermission(this, *permissions)) {
            startSearch()
        } else {
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@NearbyLockActivity).requestCode(222).callback(this@NearbyLockActivity)
                        .permission(*permissions).start()
                }
            })
        }
    }

    /**
     * AndPermission sends the result of request 222 to the methods annotated with that code,
     * because callback(this) was passed with the request.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        startSearch()
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        // The search is not started after a denial; a later pull to refresh calls startSearch
        // again.
        Toast.makeText(this, getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail), Toast.LENGTH_SHORT).show()
    }

    private fun startSearch() {
        // With location services off, the user is asked to turn them on and the search stops. It
        // runs again only through a refresh or a permission grant.
        if (!checkGPSIsOpen()) {
            showAskLocationDialog()
            return
        }
        // startSearch can run again on every refresh, and EventBus throws if a subscriber
        // registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The scan itself starts only when acceptEvent receives BLE_SPPORT.
        MyApp.instance!!.checkBle(localClassName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            Constants.BLE_SPPORT -> MyApp.instance!!.scanAllBle()
            Constants.BLE_UNSPPORTS -> tv_hint.text = getString(R.string.bluetooth_not_support)
            // The "not found" hint is shown only while the list is empty, so a failure after some
            // locks were found keeps them on screen.
            Constants.BLE_SCAN_FAIL -> if (deviceList.isEmpty()) tv_hint.text = getString(R.string.davice_not_find)
            Constants.BLE_SCAN_SUCCESS -> {
                // Events without a device are dropped. A lock that advertises more than once is
                // added only once, because of the MAC check below.
                val ble = notify.ble ?: return
                // Scan-record byte 8 is 1 once a lock has an admin; only such a lock can be bound.
                if (ble.ble!!.scanRecord[8].toInt() == 1 && deviceList.none { it.mac_id == ble.mac_id }) {
                    tv_hint.visibility = View.GONE
                    deviceList.add(ble)
                    notifyAdapter()
                }
            }
        }
    }

    /**
     * The adapter is created on the first call, whether that comes from the first lock found or
     * the first refresh. Later calls only tell it the list has changed.
     */
    private fun notifyAdapter() {
        if (adapter == null) {
            adapter = AddLockAdapter(this, deviceList)
            adapter!!.setOnItemClickListener(object : AddLockAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    // The entry is read from deviceList when the tap happens, so the position has
                    // to match the list as it is at that moment.
                    val bean = deviceList[position]
                    // Scanning stops before the bind request, so the list does not grow while the
                    // bind is pending.
                    MyApp.instance!!.cancelScanBle()
                    showProgressDialog("")
                    presenter.bindLock(uid, id, bean.mac_id!!)
                }
            })
            recycler.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.nearby_lock_bound), Toast.LENGTH_SHORT).show()
        // This sets the shared MyApp.isDeviceRemove flag before the screen closes.
        MyApp.isDeviceRemove = true
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Nothing in this class restarts the search when the screen comes back; the user has to pull
     * to refresh.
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

    override fun showRemoteSuccess(isWifi: Int) {
    }

    override fun showRemoteSuccess() {
    }

    override fun upgradeSetSuccess() {
    }
}
