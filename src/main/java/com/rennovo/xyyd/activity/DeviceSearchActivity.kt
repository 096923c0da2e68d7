/*
 * Searches the user's devices by typed text, shows the results page by page in a two-column grid,
 * and opens a page for a tapped device based on its type and access state. The search action,
 * pull-to-refresh and load-more all call presenter.getDeviceList2 with uid, page, pageSize and
 * searchData. The presenter answers through showDeviceList or showError. showDeviceList appends to
 * or replaces the shared deviceList, depending on whether searchData changed since the last
 * response. goOpen reads that list and may keep a bundle for the permission callbacks under
 * request code 222.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.DeviceListAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.NfcUtil
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import org.greenrobot.eventbus.EventBus

class DeviceSearchActivity : BaseActivity(), DeviceListView.View {
    /**
     * Created on first use and attached to this view in initView, before any request is made.
     */
    val presenter: DeviceListPresenter by lazy {
        DeviceListPresenter()
    }
    /**
     * Stays null until the first non-empty response, which is why the list-clearing code calls
     * notifyDataSetChanged through a safe call.
     */
    var adapter: DeviceListAdapter? = null
    var bundle: Bundle? = null
    /**
     * The device most recently picked in goOpen.
     */
    var device: Device? = null
    /**
     * Set when an IME search is sent, so repeated enter presses do not send overlapping requests.
     */
    var isSearching = false
    /**
     * Read from preferences in initView, falling back to 0 when no user id is stored.
     */
    var uid = 0
    override fun getLayoutId(): Int {
        return R.layout.activity_device_search
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The adapter is built on this same instance, so it is only cleared and refilled in place and
     * never reassigned.
     */
    var deviceList: MutableList<Device> = ArrayList()
    override fun initView() {
        extendView(findViewById<View>(R.id.naviView))
        presenter.attachView(this)
        val finish = findViewById<ImageView>(R.id.iv_back)
        finish.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        val deviceRecyclerView = findViewById<RecyclerView>(R.id.deviceRecyclerView)
        // Shows two devices per row.
        val layoutManager = GridLayoutManager(this@DeviceSearchActivity,2)
        deviceRecyclerView.layoutManager = layoutManager
        val smartRefresh: SmartRefreshLayout = findViewById(R.id.smartRefresh1)
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)

        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(
            MyClassicsFooter(this).setSpinnerStyle(
                SpinnerStyle.Scale
            )
        )
        // Resets paging to the first page of 15 and empties the grid. It asks the server again
        // only if a search has text. finishRefresh(1000) closes the header after a delay, whether
        // or not the response has arrived.
        smartRefresh.setOnRefreshListener { refreshlayout: RefreshLayout ->
            deviceList.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            if (!Util.isEmpty(searchData)) {
                showProgressDialog("")
                presenter.getDeviceList2(uid, page, pageSize, searchData!!)
            }
            refreshlayout.finishRefresh(1000)
        }
        // Moves to the next page even when there is no search text, but sends a request only when
        // there is. The footer is closed at once rather than on response.
        smartRefresh.setOnLoadMoreListener { refreshLayout: RefreshLayout ->
            page++
            if (!Util.isEmpty(searchData)) presenter.getDeviceList2(
                uid,
                page,
                pageSize,
                searchData!!
            )
            refreshLayout.finishLoadMore()
        }
        val editText = findViewById<EditText>(R.id.s_search)
        // Returns true in every case, so the editor action is always consumed.
        editText.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || event != null
                && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            ) {
                // While a request is pending, further search actions are ignored until
                // showDeviceList or showError clears the flag.
                if (!isSearching) {
                    isSearching = true
                    closeKeyBord(findViewById(R.id.s_search), this)
                    //根据输入搜索
                    val s = v.text.toString().trim()
                    // Saving the trimmed text here lets showDeviceList compare it with oldData and
                    // lets refresh and load-more repeat the same query.
                    searchData = s
                    page = 1
                    deviceList.clear()
                    adapter?.notifyDataSetChanged()
                    // Uses the current pageSize, which is 15 unless changed elsewhere.
                    presenter.getDeviceList2(uid, page, pageSize, s)
                }
            }
            true
        }
    }

    /**
     * Paging state shared by the search, refresh and load-more listeners.
     */
    var page = 1
    var pageSize = 15
    var searchData: String? = ""
    /**
     * The searchData that produced the last response. Initially "" like searchData.
     */
    var oldData: String? = ""
    override fun showDeviceList(baseList: BaseList<Device>) {
        // Clears the guard set by the search action, so a new IME search is accepted only after a
        // response or an error.
        isSearching = false
        LogUtil.i("api", "1")
        cancelProgressDialog()
        // Load-more is turned off on the last page. For example, current_page 3 with last_page 3
        // disables it, and current_page 1 with last_page 3 keeps it on.
        if (baseList.current_page >= baseList.last_page) {
            LogUtil.i("api", "2")
            findViewById<SmartRefreshLayout>(R.id.smartRefresh1)
                .setEnableLoadMore(false)
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh1)
                .setEnableLoadMore(true)
            LogUtil.i("api", "3")
        }
            LogUtil.i("api", "old = $oldData new = $searchData")
            // The same text as the last response means this is a further page or a refresh, so
            // items are appended. Changed text replaces the list. For example, searching "A" and
            // then loading page 2 appends, while a new search "B" arrives with oldData "A" and
            // replaces.
            if(searchData == oldData){
                oldData = searchData
                deviceList.addAll(baseList.data)
                LogUtil.i("api", "4")
            }else{
                LogUtil.i("api", "5")
                deviceList.clear()
                deviceList.addAll(baseList.data)
                oldData = searchData
            }
        // An empty result shows the no-device layout in place of the grid.
        if (deviceList.size > 0) {
            findViewById<RelativeLayout>(R.id.rl_nodeivce).visibility = View.GONE
            findViewById<RecyclerView>(R.id.deviceRecyclerView).visibility =
                View.VISIBLE
            // The adapter is created once over deviceList. Later responses only notify it, because
            // it already holds the same list.
            if (adapter == null) {
                adapter = DeviceListAdapter(this, deviceList)
                findViewById<RecyclerView>(R.id.deviceRecyclerView)
                    .adapter = adapter
                adapter!!
                    .setOnItemClickListener(object : DeviceListAdapter.OnItemClickLisenter {
                        override fun setOnItemClickLisenter(
                            v: View,
                            position: Int
                        ) {
                            goOpen(position)
                        }

                        override fun setOnLongClickListener(position: Int) {
                           goOpen(position)
                        }
                    })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        } else {
            findViewById<RelativeLayout>(R.id.rl_nodeivce).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.deviceRecyclerView).visibility =
                View.GONE
        }
    }

    private fun goOpen(position: Int) {
        // A position that the list no longer covers, for example after a refresh cleared it, is
        // ignored.
        if (deviceList.size <= position) return
        device = deviceList[position]
        // data_type 1, 2 and 3 go to the card sender, gateway and LoRa pages. Any other value is
        // treated as a lock.
        if (device!!.data_type == 1) {
            val bundle = Bundle()
            bundle.putString("mac", device!!.mac_id)
            bundle.putString("name", device!!.title)
            bundle.putString("note", device!!.note)
            bundle.putString("n", device!!.name)
            bundle.putString("pwd", device!!.password)
            bundle.putInt("on", device!!.isOnline)
            goPage(CardSenderActivity::class.java, bundle)
            // Unregisters this activity from EventBus, if it was registered, when leaving for the
            // card sender.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        } else if (device!!.data_type == 2) {
            val bundle = Bundle()
            bundle.putInt("id", device!!.gateway_id)
            goPage(GatewayInfoActivity::class.java, bundle)
        } else if (device!!.data_type == 3) {
            val bundle = Bundle()
            bundle.putInt("id", device!!.gateway_id)
            bundle.putInt("count", device!!.lock_count)
            goPage(LoraInfoActivity::class.java, bundle)
        } else {
            // An admin (is_admin 1) goes straight to Bluetooth unlocking without the status or
            // face checks.
            val is_admin = device!!.is_admin
            val bundle = Bundle()
            // kept for the permission callback, which opens the face page with it
            this.bundle = bundle
            bundle.putSerializable("device", device)
            if (is_admin == 1) {
                goPage(BluetoothActivity::class.java, bundle)
            } else {
                val status = device!!.manageStatus
                // Only manageStatus 1, 2 or 5 proceed to unlocking. Any other status is passed to
                // ResultActivity as "result".
                if (status == 1 || status == 2 || status == 5) {
                    // Face-capable locks need an authenticated user (ISAUTH 1). Other locks go
                    // straight to Bluetooth.
                    if (device!!.is_face == 1) {

                        //发现了支持人脸的门锁
                        //是否认证
                        if (UserPreference.getInt(UserPreference.ISAUTH, 0) == 1) {
                            //是
                            val per: String
                            // Android 13 and later uses READ_MEDIA_IMAGES. Earlier versions ask
                            // for WRITE_EXTERNAL_STORAGE.
                            per =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    Manifest.permission.READ_MEDIA_IMAGES
                                } else
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE

                            // When camera and the media permission are both granted, the face page
                            // opens directly. Otherwise a dialog is shown first, then a request
                            // with code 222 whose result comes back to the annotated methods
                            // below.
                            if (AndPermission.hasPermission(
                                    this,
                                    Manifest.permission.CAMERA,
                                    per
                                )
                            ) {
                                MyApp.instance!!.setFaceConfig()
                                goPage(
                                    UserFaceOpenDoorActivty::class.java,
                                    bundle
                                )
                            } else {
                                showCarDialog(object : BaseActivity.PermissonGetter {
                                    override fun onGet() {
                                        AndPermission.with(this@DeviceSearchActivity)
                                            .requestCode(222)
                                            .callback(this@DeviceSearchActivity)
                                            .permission(
                                                Manifest.permission.CAMERA,
                                                per
                                            )
                                            .start()
                                    }
                                })
                            }
                        } else {
                            //否
                            bundle.putInt("result", 1)
                            // A user who is not authenticated is sent to verify first, with
                            // "result" set to 1. Devices with NFC go to the ID card page along
                            // with the stored mobile number, and others go to identity
                            // authentication.
                            if (NfcUtil.hasNfc(this)) {
                                bundle.putString(
                                    "phone",
                                    UserPreference.getString(UserPreference.MOBILE, "")
                                )
                                goPage(IdCardActivity::class.java, bundle)
                            } else {
                                MyApp.instance!!.setFaceConfig()
                                goPage(IdentityAuthenActivity::class.java, bundle)
                            }
                        }
                    } else {
                        //是蓝牙开锁
                        goPage(BluetoothActivity::class.java, bundle)
                    }
                } else {
                    bundle.putInt("result", status)
                    goPage(ResultActivity::class.java, bundle)
                }
            }
        }
    }

    /**
     * Called when request 222 is granted. It relies on goOpen having stored the lock's bundle in
     * this.bundle before asking.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String?>?) {
        MyApp.instance!!.setFaceConfig()
        goPage(UserFaceOpenDoorActivty::class.java, bundle!!)
    }

    /**
     * Called when request 222 is denied. The lock cannot be opened, and the user is told why.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String?>?) {
        Toast.makeText(this, "拒绝权限，将导致无法进行开锁!", Toast.LENGTH_LONG).show()
    }

    /**
     * These callbacks from DeviceListView.View are not used by this screen.
     */
    override fun showSuccess(msg: String) {}
    override fun deleteSuccess(data: String) {}
    override fun showError(msg: String) {
        // A failed search answers here instead of showDeviceList, so the guard is cleared here too.
        isSearching = false
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showGroupList(groupList: List<Category>) {}
    override fun refreshUserInfo(info: UserInfo) {}
    override fun lastLogin() {}
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun initIntentData(intent: Intent) {}
}
