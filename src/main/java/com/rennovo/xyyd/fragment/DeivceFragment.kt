/*
 * Shows the user's devices as a paged two-column grid, with filtering, sorting and refresh done
 * through presenters, and sends taps and long presses to detail screens, opening flows or
 * deletion. refreshAndGetDeviceList sets page back to 1 and clears deviceList, then
 * getDeviceList_2 sends the current filter fields (room_category_id, sort_field, sort_type,
 * big_lock_type). showDeviceList adds each returned page to the list and updates the
 * pull-to-refresh footer. The filter panel fl_groupList holds three GroupAdapter lists: a
 * sort-or-type list that shares tabList and is switched by isOrderNotType, plus building and floor
 * lists filled from CategoryPresenter2. Resetting an admin lock goes through presenter1.resetLock,
 * then a Bluetooth connect-and-write driven by EventBus Notify events, then
 * presenter1.resetCallback, after which resetSucceed reloads the list.
 */
package com.rennovo.xyyd.fragment

import android.Manifest
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jpush.android.api.JPushInterface

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.activity.CardSenderActivity
import com.rennovo.xyyd.activity.DeviceSearchActivity
import com.rennovo.xyyd.activity.GatewayInfoActivity
import com.rennovo.xyyd.activity.IdCardActivity
import com.rennovo.xyyd.activity.IdentityAuthenActivity
import com.rennovo.xyyd.activity.LockQrDealActivity
import com.rennovo.xyyd.activity.LoraInfoActivity
import com.rennovo.xyyd.activity.MainActivity
import com.rennovo.xyyd.activity.ResultActivity
import com.rennovo.xyyd.activity.UserFaceOpenDoorActivty
import com.rennovo.xyyd.adapter.DeviceListAdapter
import com.rennovo.xyyd.adapter.GroupAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.HotelInfoBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.RoomBean
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.CategoryPresenter2
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.presenter.JgPresenter
import com.rennovo.xyyd.mvp.presenter.LockSettingPresenter
import com.rennovo.xyyd.mvp.presenter.LoraPresenter
import com.rennovo.xyyd.mvp.presenter.StoreInformationPresenter
import com.rennovo.xyyd.mvp.view.CategoryView2
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.mvp.view.JgView
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.mvp.view.LoraView
import com.rennovo.xyyd.mvp.view.StoreInformationView
import com.rennovo.xyyd.utils.AndroidCheckUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.NfcUtil
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import kotlinx.android.synthetic.main.fragment_device.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements six presenter View interfaces, so each presenter attached in initView can call back
 * into this fragment; showError and showSuccess are shared by all of them.
 */
class DeivceFragment : BaseFragment(), DeviceListView.View, LockSettingView.View,
    JgView.View, StoreInformationView.View, CategoryView2.View, LoraView.View {

    override fun getLayoutId() = R.layout.fragment_device



    override fun showNotMember(msg: String) {

    }

    override fun getTime(info: LockInfo) {
    }

    override fun syncTime(info: LockInfo) {
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    override fun setUpdateSuccess() {
        TODO("Not yet implemented")
    }

    override fun showHotelInfo(info: HotelInfoBean) {
        // Runs when presenter2.getInfo(uid), issued in initView, answers; the hotel's member value
        // is kept in preferences under MEMBER.
        UserPreference.putInt(UserPreference.MEMBER, info.member)
    }


    var isSshow = false
    var tabType = 0

    // Shows the filter panel under the group tab (tabType 0) or the type tab
    fun showTabView(isNeedShow: Boolean) {
        if (isNeedShow) {
            fl_groupList.visibility = View.VISIBLE
            // Lines the panel up with the chosen tab by copying that tab's x position.
            fl_groupList.x = if (tabType == 0) fl_f_group.x else fl_s_group.x
        } else {
            fl_groupList.visibility = View.GONE
        }
    }

    /**
     * Permission path for Android 12 and later (chosen in iv_scan), where Bluetooth scanning and
     * connecting need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions; CAMERA is
     * requested with them.
     */
    fun getP2() {
        if (!AndPermission.hasPermission(
                requireActivity(),
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,  Manifest.permission.CAMERA
            )
        ) {
            LogUtil.i("api", "sp1111")
            // When the LOC2 flag is 1, the fragment only shows a toast and returns, without
            // prompting again.
            if (UserPreference.getInt(UserPreference.LOC2,0) == 1) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail),
                    Toast.LENGTH_SHORT
                ).show()

                return
            }
            (requireActivity() as MainActivity).showCarDialog2(object :
                BaseActivity.PermissonGetter {
                // Called back by MainActivity.showCarDialog2 through PermissonGetter. The
                // AndPermission request registers this fragment as its callback, so the results
                // reach the methods annotated with request code 2222.
                override fun onGet() {
                    LogUtil.i("api", "sp111122")
                    AndPermission.with(requireActivity())
                        .requestCode(2222)
                        .callback(this@DeivceFragment) // 设置监听。
                        .permission(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,  Manifest.permission.CAMERA
                        ) // 要申请的权限。
                        .start()
                }
            })
        } else {
            LogUtil.i("api", "sp1112")
            // Even with the permissions held, a closed GPS only writes a log line here, while getP
            // calls showAskLocationDialog in the same case.
            if (!checkGPSIsOpen()) {
                LogUtil.i("api", "33333333333333333")
            } else {
                LogUtil.i("api", "sp1113")
                goScan()
            }
        }
    }

    @PermissionYes(2222)
    fun getLocationAndPhoneStateYes2(grantedPermissions: List<String>) {
        // Sets the LOC flag, so a later getP that still finds permissions missing shows a toast
        // instead of prompting.
        UserPreference.putInt(UserPreference.LOC, 1)
        if (!checkGPSIsOpen()) {
            showAskLocationDialog()
        } else {
            goPage(LockQrDealActivity::class.java)
        }
    }

    @PermissionNo(2222)
    fun getLocationAndPhoneStateNo2(deniedPermissions: List<String>) {
        LogUtil.i("api", "11111111111111")
        // The flag is set on denial too, so getP will not show the permission prompt again.
        UserPreference.putInt(UserPreference.LOC, 1)
    }


    /**
     * Path before Android 12, where Bluetooth LE scanning depends on fine location, so location
     * and camera are requested and location must be on before goScan.
     */
    fun getP() {
        if (!AndPermission.hasPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA
            )
        ) {
            if (UserPreference.getInt(UserPreference.LOC,0) == 1) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.location_permission_acquisition_failed_bluetooth_operation_may_fail),
                    Toast.LENGTH_SHORT
                ).show()

                return
            }
            (requireActivity() as MainActivity).showCarDialog2(object : BaseActivity.PermissonGetter{
                override fun onGet() {
                    AndPermission.with(requireActivity())
                        .requestCode(2222)
                        .callback(this@DeivceFragment) // 设置监听。
                        .permission(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA
                        ) // 要申请的权限。
                        .start()
                }
            })
        } else {
            if (!checkGPSIsOpen()) {
                showAskLocationDialog()
            } else {
                goScan()
            }
        }
    }

    /**
     * Each presenter is created on first access; initView attaches all six to this fragment before
     * any request is made, so every callback has a view to reach.
     */
    val presenter1: LockSettingPresenter by lazy { LockSettingPresenter() }                   //门锁重置
    val presenter2: StoreInformationPresenter by lazy { StoreInformationPresenter() }       //获取酒店信息接口
    val presenter3: JgPresenter by lazy { JgPresenter() }
    val presenter4: CategoryPresenter2 by lazy { CategoryPresenter2() }
    val presenter5: LoraPresenter by lazy { LoraPresenter() }

    val presenter: DeviceListPresenter by lazy { DeviceListPresenter() }

    var bundle: Bundle? = null
    /**
     * Read from preferences in initView; onResume only requests user info when uid is nonzero.
     */
    var uid = 0

    companion object {
        /**
         * Returns a new fragment with an empty arguments Bundle attached.
         */
        fun getInstance(): DeivceFragment {
            return DeivceFragment().apply {
                arguments = Bundle()
            }
        }
    }

    private fun goScan() {
        goPage(LockQrDealActivity::class.java)
    }


    /**
     * Holds every page loaded since the last reset; goOpen and showDeleteDialog index it by
     * adapter position, so it has to stay in step with what the adapter shows.
     */
    var deviceList = mutableListOf<Device>()
    var groupList = mutableListOf<Category>()
    var adapter: DeviceListAdapter? = null
    /**
     * Page index starting at 1; load-more increments it before requesting, and every reset path
     * sets it back to 1.
     */
    var page = 1
    val pageSize = 20
    /**
     * Building or floor id sent as the category filter; empty at first, "0" after the group
     * panel's clear button, otherwise a TabHolder tabId as text.
     */
    var room_category_id = ""

    /**
     * Set from the device chosen for reset in showDeleteDialog. mac is the address used to connect
     * and scan, and mac_id is the id sent back in resetCallback.
     */
    var mac_id = ""
    var bluetooth: String? = ""
    var mac = ""

    var isUp = true
    var isFirst = true

    var defaultTypeName = ""
    var chooseTypeName = ""
    var defaultGroupName = ""
    var chooseGroupName = ""

    var gAdapter: GroupAdapter? = null
    var isFshow = false

    var openPosition = -1
    var device: Device? = null

    var roomList: MutableList<RoomBean>? = mutableListOf()
    var roomShowList: MutableList<RoomBean>? = mutableListOf()


    /**
     * Pairs a label shown in a GroupAdapter with the category id that selecting it applies.
     */
    data class TabHolder(var tabName: String, var tabId: Int)

    var buildList: MutableList<TabHolder>? = mutableListOf()
    var buildId = 0
    var floorId = 0
    /**
     * Holds every category from showCategoryList; floorList keeps only those whose parent_id
     * matches the chosen building.
     */
    var allFloorList: MutableList<Category>? = mutableListOf()
    var floorList: MutableList<TabHolder>? = mutableListOf()
    var statusList: MutableList<TabHolder>? = mutableListOf()

    /**
     * Shared by the sort and type menus: each tab click clears and refills it, and isOrderNotType
     * tells the shared click listener which meaning the positions carry.
     */
    var tabList: MutableList<String>? = mutableListOf()
    var btabList: MutableList<String>? = mutableListOf()
    var ftabList: MutableList<String>? = mutableListOf()
    var isOrderNotType = true

    /**
     * Wires up presenters, click handlers and the refresh layout, then requests hotel info and the
     * first device page.
     */
    override fun initView() {

        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)

        iv_scan.setOnClickListener {
            // Android 12 (API 31) separated the Bluetooth permissions from location, so there are
            // two permission paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                LogUtil.i("api", "sp111")
                getP2()
            } else {
                LogUtil.i("api", "sp222")
                getP()
            }
        }

        uid = UserPreference.getInt(UserPreference.USERID, 0)

        tv_title.text = getString(R.string.app_name)

        defaultTypeName = getString(R.string.types)
        chooseTypeName = defaultTypeName

        defaultGroupName = getString(R.string.devices)
        chooseGroupName = defaultGroupName


        // Opens the building and floor panel. tv_clear and tv_sure are shared with the type panel,
        // so their listeners are replaced each time a panel opens, and whichever tab was opened
        // last decides what they do.
        fl_f_group.setOnClickListener {
            fl_groupList.visibility = View.VISIBLE
            tab_recycler.visibility = View.GONE
            ll_group.visibility = View.VISIBLE
            ll_button.visibility = View.VISIBLE

            tv_clear.setOnClickListener {
                // Clearing sets the category to "0", deselects building and floor, empties the
                // floor list, restores the default label and reloads from page 1.
                room_category_id = "0"
                builderAdapter?.setChoose(-1)
                floorAdapter?.setChoose(-1)
                floorList!!.clear()
                notifyFloorAdapter()
                chooseGroupName = defaultGroupName
                tv_f_group.text = defaultGroupName
                refreshAndGetDeviceList()
            }

            // Confirms the building or floor already stored by the list click listeners; the
            // reload uses the current room_category_id.
            tv_sure.setOnClickListener {
                tv_f_group.text = chooseGroupName
                refreshAndGetDeviceList()
            }

            // Both category lists are fetched again every time the panel opens, each as page 1
            // with a size of 1000.
            presenter4.parentCategoryList(uid, 1, 1000)
            presenter4.categoryList(uid, 1, 1000)
        }

        // Sort choices take effect as soon as they are tapped (see notifyTabAdapter), so the group
        // lists and the confirm buttons are hidden.
        fl_f_sort.setOnClickListener {
            fl_groupList.visibility = View.VISIBLE
            tab_recycler.visibility = View.VISIBLE
            ll_group.visibility = View.GONE
            ll_button.visibility = View.GONE
            isOrderNotType = true
            tabList!!.clear()
            // The order of these five entries must match the position switch in notifyTabAdapter:
            // positions 0 and 1 sort by note, 2 and 3 by create_time, and 4 by quantity.
            tabList!!.add(getString(R.string.a_z))
            tabList!!.add(getString(R.string.z_a))
            tabList!!.add(getString(R.string._0))
            tabList!!.add(getString(R.string._02))
            tabList!!.add(getString(R.string.battery_level))
            notifyTabAdapter()
            // Restores the highlighted sort row from tabChoose1, because tabAdapter is shared with
            // the type menu.
            tabAdapter?.apply {
                setChoose(tabChoose1)
                notifyDataSetChanged()
            }
        }
        // Tapping the grey overlay closes the panel without applying anything.
        v_grey.setOnClickListener {
            fl_groupList.visibility = View.GONE
        }

        // Opens the type menu; a tap there only records big_lock_type, and the list reloads on
        // sure or clear.
        fl_s_group.setOnClickListener {
            fl_groupList.visibility = View.VISIBLE
            tab_recycler.visibility = View.VISIBLE
            ll_group.visibility = View.GONE
            ll_button.visibility = View.VISIBLE
            tv_clear.setOnClickListener {
                // A big_lock_type of 0 means no type filter, and a tabChoose2 of -1 means no
                // highlighted row.
                big_lock_type = 0
                chooseTypeName = defaultTypeName
                tabChoose2 = -1
                tabAdapter?.setChoose(-1)
                tv_s_group.text = defaultTypeName
                refreshAndGetDeviceList()
            }

            tv_sure.setOnClickListener {
                tv_s_group.text = chooseTypeName
                refreshAndGetDeviceList()
            }

            isOrderNotType = false
            tabList!!.clear()
            // This order must match the big_lock_type mapping in notifyTabAdapter; for example the
            // fourth entry (position 3) sends 12.
            tabList!!.add(getString(R.string.locks))
            tabList!!.add(getString(R.string.portals))
            tabList!!.add(getString(R.string.elevators))
            tabList!!.add(getString(R.string.gateway2))
            tabList!!.add(getString(R.string.lora))
            tabList!!.add(getString(R.string.cardsender))

            notifyTabAdapter()
            tabAdapter?.apply {
                setChoose(tabChoose2)
                notifyDataSetChanged()
            }
        }

        exploreView(naviView)
        exploreView(naviView2)

        deviceRecyclerView.layoutManager = GridLayoutManager(requireActivity(), 2)

        iv_search.setOnClickListener {
            goPage(DeviceSearchActivity::class.java)
        }

        smartRefresh.setRefreshHeader(MyClassicsHeader(activity))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(
            MyClassicsFooter(requireActivity()).setSpinnerStyle(
                SpinnerStyle.Scale
            )
        )


        // The header is closed after a fixed 1000 ms, whenever the reload actually answers.
        smartRefresh.setOnRefreshListener {
            refreshAndGetDeviceList()
            it.finishRefresh(1000)
        }
        // Incrementing page first makes showDeviceList add the next page onto deviceList. The
        // footer is closed right away, and the results arrive later.
        smartRefresh.setOnLoadMoreListener {
            page++
            getDeviceList_2()
            it.finishLoadMore()
        }

        // The hotel info arrives in showHotelInfo.
        presenter2.getInfo(uid)

        LogUtil.i(
            "api",
            "offset === ${AndroidCheckUtils.timeOffset}  zone == ${AndroidCheckUtils.timeZone} time == ${AndroidCheckUtils.timestap}"
        )
        refreshAndGetDeviceList()
    }

    /**
     * Confirmation dialog for the long-pressed device; the action depends on data_type and, for
     * locks, on is_admin.
     */
    private fun showDeleteDialog(position: Int) {
        val delDevice = deviceList[position]
        val dialog = Dialog(requireActivity(), R.style.TransparentDialog)
        val layout = LayoutInflater.from(requireActivity())
            .inflate(R.layout.layout_dialog_delete_lock, null)

        val tv_content = layout.findViewById<TextView>(R.id.tv_content)
        val cancel = layout.findViewById<TextView>(R.id.tv_cancel)
        val remove = layout.findViewById<TextView>(R.id.tv_update)

        // Picks the label: note if set; otherwise title for card senders (data_type 1), or the
        // Bluetooth name for anything else.
        val deviceName = if (Util.isEmpty(delDevice.note)) {
            if (delDevice.data_type == 1)
                delDevice.title
            else
                delDevice.bluetooth
        } else {
            delDevice.note
        }

        tv_content.text = "是否将“${deviceName}”删除/恢复出厂？"

        remove.setOnClickListener {
            dialog.dismiss()
            // data_type 0 is a lock. Admins factory-reset it over Bluetooth; other users go
            // through presenter.deleteDevice with lock_id and manage_id.
            if (delDevice.data_type == 0) {
                if (delDevice.is_admin == 1) {
                    mac_id = delDevice.mac_id
                    bluetooth = delDevice.bluetooth
                    // Any FALSE segment in mac_id is replaced with 00 to build the address used
                    // for the Bluetooth connection.
                    mac = mac_id.replace("FALSE", "00")

                    // COS locks report the MAC in reversed byte order
                    if (bluetooth!!.contains("COS")) {
                        val list = mac.split(":")
                        val reversedMac = StringBuffer()
                        list.reversed().forEach {
                            reversedMac.append(it)
                            reversedMac.append(":")
                        }
                        // Drops the colon added after the last group; for example AA:BB:CC becomes
                        // CC:BB:AA.
                        mac = reversedMac.substring(0, reversedMac.length - 1)
                    }

                    // The server replies through resetLock with the packets to write. mac must
                    // already be set at that point, because resetLock connects to it.
                    presenter1.resetLock(uid, delDevice.mac_id)
                    showProgressDialog(getString(R.string.reset_lock))
                } else {
                    // The empty progress dialog closes in showDeviceList after deleteSuccess
                    // reloads, or in showError.
                    showProgressDialog("")

                    presenter.deleteDevice(
                        uid,
                        delDevice.lock_id,
                        delDevice.manage_id
                    )
                }
            } else {
                // Card senders are deleted by mac_id. data_type 2 (gateway) and 3 (LoRa, as routed
                // in goOpen) are deleted through presenter5 by gateway_id. No progress dialog is
                // shown for these types.
                if (delDevice.data_type == 1) {
                    presenter.deleteCardSender(
                        uid,
                        delDevice.mac_id
                    )
                }
                if (delDevice.data_type == 2) {
                    presenter5.deleteLock2(
                        uid,
                        delDevice.gateway_id
                    )
                }
                if (delDevice.data_type == 3) {
                    presenter5.deleteLock(
                        uid,
                        delDevice.gateway_id
                    )
                }
            }
        }

        cancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    /**
     * Shows the server message and reloads from page 1; the list is cleared and the adapter
     * notified before the new request.
     */
    override fun deleteSuccess(data: String) {
        page = 1
        Toast.makeText(requireActivity(), data, Toast.LENGTH_SHORT).show()
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        getDeviceList_2()
    }

    /**
     * The current filter and sort sent with every page request; the defaults sort by note
     * ascending with no type filter.
     */
    var big_lock_type = 0
    var sort_field = "note"
    var sort_type = "asc"

    /**
     * Fetches one page with the current filters and clears nothing, so callers set page and
     * deviceList back first when they want a fresh list.
     */
    private fun getDeviceList_2() {
        presenter.getDeviceList(
            uid,
            page,
            pageSize,
            room_category_id,
            Constants.XYYD_F,
            sort_field,
            sort_type,
            big_lock_type,
            1
        )


    }

    /**
     * Also empties groupList, then requests page 1 with the current filters.
     */
    private fun refreshAndGetDeviceList() {
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        groupList.clear()
        page = 1
        getDeviceList_2()
    }

    /**
     * Also hides the filter panel, since every filter change ends in a reload that lands here.
     */
    override fun showDeviceList(list: BaseList<Device>) {
        cancelProgressDialog()
        fl_groupList.visibility = View.GONE
        // On the last page: if page 1 has data (e.g. 7 devices with last_page 1), the footer shows
        // no more data; an empty first page turns load-more off; later pages show no more data.
        // Otherwise load-more is turned back on, undoing an earlier disable.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    smartRefresh.setNoMoreData(true)
                } else {
                    smartRefresh.setEnableLoadMore(false)
                }
            } else {
                smartRefresh.setNoMoreData(true)
            }
        } else {
            smartRefresh.setNoMoreData(false)
            smartRefresh.setEnableLoadMore(true)
        }

        deviceList.addAll(list.data)

        if (deviceList.size > 0) {
            iv_list_empty.visibility = View.GONE
            deviceRecyclerView.visibility = View.VISIBLE
            // The adapter is built once per view; onDestroyView sets it to null, so the next view
            // builds a new one and binds it to deviceRecyclerView.
            if (adapter == null) {
                adapter = DeviceListAdapter(requireActivity(), deviceList).apply {
                    deviceRecyclerView.adapter = this
                    setOnItemClickListener(object : DeviceListAdapter.OnItemClickLisenter {
                        override fun setOnItemClickLisenter(view: View, position: Int) {
                            // The position is stored in openPosition so goOpen can read the tapped
                            // device.
                            openPosition = position
                            goOpen()
                        }

                        override fun setOnLongClickListener(position: Int) {
                            showDeleteDialog(position)
                        }
                    })
                }
            } else {
                adapter?.notifyDataSetChanged()
            }
        } else {
            deviceRecyclerView.visibility = View.GONE
            iv_list_empty.visibility = View.VISIBLE
        }
    }

    /**
     * Routes by data_type: 1 to the card sender, 2 to the gateway and 3 to LoRa info. Anything
     * else is a lock, routed by is_admin, manageStatus and is_face.
     */
    private fun goOpen() {
        if (openPosition == -1) return
        val device = deviceList[openPosition]

        this.device = device

        if (device.data_type == 1) {
            val bundle = Bundle()
            bundle.putString("mac",device.mac_id)
            bundle.putString("name",device.title)
            bundle.putString("note",device.note)
            bundle.putString("n",device.name)
            bundle.putString("pwd",device.password)
            bundle.putInt("on",device.isOnline)
            goPage(CardSenderActivity::class.java,bundle)
            // Leaving for the card sender drops any EventBus subscription started by a reset.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
            return
        }

        if (device.data_type == 2) {
            val bundle = Bundle()
            bundle.putInt("id",device.gateway_id)
            goPage(GatewayInfoActivity ::class.java,bundle)
            return
        }

        if (device.data_type == 3) {
            val bundle = Bundle()
            bundle.putInt("id",device.gateway_id)
            bundle.putInt("count",device.lock_count)
            goPage(LoraInfoActivity::class.java,bundle)
            return
        }

        val admin = device.is_admin
        val bundle = Bundle()
        bundle.putSerializable("device", device)

        if (admin == 1) {
            goPage(BluetoothActivity::class.java, bundle)
        } else {
            // Status 1, 2 or 5 goes on to the open screens; any other value, e.g. 3, goes to
            // ResultActivity with that value as result.
            if (device.manageStatus == 1 || device.manageStatus == 2 || device.manageStatus == 5) {
                // Face locks need ISAUTH 1. Otherwise the bundle gets result 1 and goes to
                // IdCardActivity with the stored mobile when the phone has NFC, or to
                // IdentityAuthenActivity when it does not.
                if (device.is_face == 1) {
                    if (UserPreference.getInt(UserPreference.ISAUTH, 0) == 1) {
                        MyApp.instance!!.setFaceConfig()
                        goPage(UserFaceOpenDoorActivty::class.java, bundle)
                    } else {
                        bundle.putInt("result", 1)
                        if (NfcUtil.hasNfc(requireActivity())) {
                            bundle.putString(
                                "phone",
                                UserPreference.getString(
                                    UserPreference.MOBILE,
                                    ""
                                )
                            )
                            goPage(IdCardActivity::class.java, bundle)
                        } else {
                            MyApp.instance!!.setFaceConfig()
                            goPage(IdentityAuthenActivity::class.java, bundle)
                        }
                    }
                } else {
                    goPage(BluetoothActivity::class.java, bundle)
                }
            } else {

                bundle.putInt("result", device.manageStatus)
                goPage(ResultActivity::class.java, bundle)
            }
        }
    }

    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        MyApp.instance!!.setFaceConfig()
        goPage(UserFaceOpenDoorActivty::class.java, bundle!!)
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        Toast.makeText(requireActivity(), "拒绝权限，将导致无法进行开锁!", Toast.LENGTH_LONG).show()
    }

    /**
     * Receives the profile from presenter.userInfo in onResume. It binds the JPush registration ID
     * again when the server's value is empty or different, but only if the device already has an
     * ID, then stores the profile in preferences.
     */
    override fun refreshUserInfo(userInfo: UserInfo) {
        val id = JPushInterface.getRegistrationID(requireActivity())
        LogUtil.i("api", "id === $id")
        if (Util.isEmpty(userInfo.registrationId) || userInfo.registrationId != id) {
            if (!Util.isEmpty(id)) {
                presenter3.bindJg(uid, id)
            }
        }
        // Integer.parseInt throws NumberFormatException if uid is not numeric.
        UserPreference.putInt(UserPreference.USERID, Integer.parseInt(userInfo.uid))
        UserPreference.putString(UserPreference.MOBILE, userInfo.mobile)
        UserPreference.putString(UserPreference.OPENID, userInfo.open_id)
        // KEY is the MD5 of open_id, four underscores and uid; for example open_id x and uid 5
        // hash the text x____5.
        val key = Util.encodeMd5(userInfo.open_id + "____" + userInfo.uid)
        UserPreference.putString(UserPreference.KEY, key)
        UserPreference.putString(UserPreference.NICKNAME, userInfo.nickname)
        UserPreference.putString(UserPreference.AVATAR, userInfo.avatar)
        UserPreference.putInt(UserPreference.ISAUTH, userInfo.is_auth)
        UserPreference.putString(UserPreference.CASH, userInfo.cash_money)
        if (!Util.isEmpty(userInfo.union_id)) {
            UserPreference.putInt(UserPreference.WX, 1)
        }
        if (!Util.isEmpty(userInfo.oa_open_id)) {
        }
        // BIND is set to 1 on every refresh, whichever fields were present.
        UserPreference.putInt(UserPreference.BIND, 1)
    }

    /**
     * True from onDestroyView until the next onResume; showError skips its toast during that time.
     */
    var isDestoryed = false

    /**
     * Shared error callback for all six presenters; it always closes the progress dialog.
     */
    override fun showError(msg: String) {
        cancelProgressDialog()
        if (!isDestoryed) {
            Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isDestoryed = true
        // The adapters belong to the views just destroyed; a new view gets new ones.
        adapter = null
        tabAdapter = null
        builderAdapter = null
        floorAdapter = null

    }

    /**
     * Generic success callback: reloads from page 1.
     */
    override fun showSuccess(msg: String) {
        page = 1
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        getDeviceList_2()
    }

    /**
     * Packets from resetLock waiting to be written to the lock. A BLE_CONNECT_SUC event writes
     * them when the direct attempt in resetLock did not.
     */
    var infos: ArrayList<LockInfo>? = arrayListOf()

    /**
     * Receives events only while registered. Registration happens in resetLock and is dropped in
     * onPause, onDestroy and goOpen's card sender branch, so in practice these branches drive the
     * reset sequence.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            Constants.BLE_ADMIN_SERVER_SUC -> {
                deviceList.clear()
                getDeviceList_2()
            }

            Constants.BLE_SPPORT -> {
                // Starts a scan for mac, passing the host activity's class name along.
                MyApp.instance!!.startScanBle(mac, requireActivity().localClassName)
            }

            Constants.BLE_UNSPPORTS -> {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.bluetooth_not_support),
                    Toast.LENGTH_SHORT
                ).show()
                cancelProgressDialog()
            }

            Constants.BLE_SCAN_FAIL -> {
                cancelProgressDialog()

            }

            Constants.BLE_SCAN_SUCCESS -> {
                // Once the lock is found, scanning stops and a connection to notify.device is
                // made.
                MyApp.instance!!.cancelScanBle()
                MyApp.instance!!.connectBle(notify.device!!, requireActivity().localClassName)
            }

            Constants.BLE_CONNECT_SUC -> {
                // Writes the reset packets; BLE_RESET_SUC and BLE_RESET_FAIL are the event types
                // the write reports with.
                if (infos!!.isNotEmpty()) {
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        infos!!,
                        Constants.BLE_RESET_SUC,
                        Constants.BLE_RESET_FAIL
                    )
                }
            }

            Constants.BLE_CONNECT_FAIL -> {
                cancelProgressDialog()
            }

            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }

            // Once the last packet is written, the server is told of the reset by mac_id, after
            // which resetSucceed reloads the list and disconnects.
            Constants.BLE_RESET_SUC -> {
                // Events arrive per packet; with 3 packets, only the event whose currentPro 3
                // equals totalPro 3 triggers the callback.
                if (notify.currentPro == notify.totalPro) {
                    presenter1.resetCallback(uid, mac_id)
                    cancelProgressDialog()
                }
            }

            Constants.BLE_RESET_FAIL -> {
                cancelProgressDialog()
            }

            Constants.BLE_NOTIFY_DATA -> {
            }
        }
    }


    /**
     * Server reply to presenter1.resetLock. It copies the packets, sets a 15-second fallback that
     * closes the progress dialog, registers for Bluetooth events, and writes at once if
     * globalConnect reports a connection; otherwise acceptEvent writes on BLE_CONNECT_SUC.
     */
    override fun resetLock(list: List<LockInfo>) {
        infos!!.apply {
            clear()
            addAll(list)
        }

        // fl_groupList only supplies the handler for the delayed call.
        fl_groupList.postDelayed({
            cancelProgressDialog()
        }, 15000)

        // Registering before globalConnect means connect and scan events posted during that call
        // already reach acceptEvent.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val connect = MyApp.instance!!.globalConnect(mac, requireActivity().localClassName)
        if (connect) {
            if (infos!!.isNotEmpty()) {
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infos!!,
                    Constants.BLE_RESET_SUC,
                    Constants.BLE_RESET_FAIL
                )
            }
        }
    }


    /**
     * Runs after resetCallback is confirmed: reloads from page 1, then drops the Bluetooth
     * connection.
     */
    override fun resetSucceed() {
        page = 1
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        getDeviceList_2()

        MyApp.instance!!.disConnectBle()
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * Unregistering here means a reset still in progress stops receiving Bluetooth events once the
     * fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Refreshes user info and clears isDestoryed. The shared MyApp.isDeviceRemove flag triggers
     * one reload and is reset, so it fires only once.
     */
    override fun onResume() {
        super.onResume()
        if (uid != 0) {
            presenter.userInfo(uid)
        }
        this.isDestoryed = false
        if (MyApp.isDeviceRemove) {
            MyApp.isDeviceRemove = false
            refreshAndGetDeviceList()
        }
    }

    /**
     * Stores all categories and empties the floor list until a building is chosen.
     */
    override fun showCategoryList(list: List<Category>) {
        allFloorList!!.clear()
        allFloorList!!.addAll(list)
        floorList!!.clear()
        notifyFloorAdapter()
    }

    /**
     * Turns each building into a TabHolder keyed by its room_category_id.
     */
    override fun showBuildList(list: List<Category>) {
        buildList!!.clear()
        list.forEach {
            buildList!!.add(TabHolder(it.name, it.room_category_id))
        }
        notifyBuilderAdapter()
    }

    /**
     * Creates tabAdapter once over tabList and binds it to tab_recycler; later calls only notify
     * it after callers have refilled tabList.
     */
    private fun notifyTabAdapter() {
        if (tabAdapter == null) {
            tabAdapter = GroupAdapter(requireActivity(), tabList!!,false)
            tabAdapter?.apply {
                setListener(object : GroupAdapter.GroupTouchListener {
                    override fun onClick(position: Int) {

                        // In sort mode a tap sets sort_field and sort_type and reloads at once.
                        if (isOrderNotType) {
                            tabChoose1 = position
                            when (position) {
                                0 -> {
                                    sort_field = "note"
                                    sort_type = "asc"
                                }
                                1 -> {
                                    sort_field = "note"
                                    sort_type = "desc"
                                }
                                2 -> {
                                    sort_field = "create_time"
                                    sort_type = "asc"
                                }
                                3 -> {
                                    sort_field = "create_time"
                                    sort_type = "desc"
                                }
                                else -> {
                                    sort_field = "quantity"
                                    sort_type = "asc"
                                }
                            }
                            tv_f_sort.text = tabList!![position]
                            refreshAndGetDeviceList()
                        } else {
                            // In type mode a tap records the row and maps its position to
                            // big_lock_type, e.g. position 3 sends 12 and any position above 5
                            // sends 0; nothing reloads until sure.
                            tabChoose2 = position
                            chooseTypeName = tabList!![position]
                            big_lock_type = when (position) {
                                0 -> 1
                                1 -> 2
                                2 -> 5
                                3 -> 12
                                4 -> 13
                                5 -> 11
                                else -> 0
                            }
                            tv_s_group.text = chooseTypeName
                        }

                    }
                })
            }
            tab_recycler.apply {
                adapter = tabAdapter
                layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
            }
        } else {
            tabAdapter?.notifyDataSetChanged()
        }
    }

    var tabAdapter: GroupAdapter? = null
    var builderAdapter: GroupAdapter? = null
    var floorAdapter: GroupAdapter? = null

    /**
     * Rebuilds the btabList labels from buildList on every call; the adapter is created once and
     * bound to tab_recycler1.
     */
    private fun notifyBuilderAdapter() {
        btabList!!.clear()
        buildList!!.forEach {
            btabList!!.add(it.tabName)
        }
        if (builderAdapter == null) {
            builderAdapter = GroupAdapter(requireActivity(), btabList!!,false)
            builderAdapter?.apply {
                setListener(object : GroupAdapter.GroupTouchListener {
                    override fun onClick(position: Int) {
                        // Choosing a building sets it as the filter, clears the floor choice and
                        // fills floorList with its child categories from allFloorList; the list
                        // reloads only on sure.
                        buildId = buildList!![position].tabId
                        floorAdapter?.setChoose(-1)
                        chooseGroupName = buildList!![position].tabName
                        room_category_id = buildList!![position].tabId.toString()
                        tv_f_group.text = buildList!![position].tabName
                        floorList!!.clear()
                        allFloorList!!.forEach {
                            // For example, building id 4 keeps each category whose parent_id is 4
                            // and skips those with a null parent_id.
                            if (it.parent_id != null && it.parent_id == buildId) {
                                floorList!!.add(TabHolder(it.name, it.room_category_id))
                            }
                        }
                        notifyFloorAdapter()
                    }
                })
            }
            tab_recycler1.apply {
                adapter = builderAdapter
                layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
            }
        } else {
            builderAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Same pattern as notifyBuilderAdapter, using ftabList and tab_recycler2; only this adapter is
     * built with true as its third argument.
     */
    private fun notifyFloorAdapter() {
        ftabList!!.clear()
        floorList!!.forEach {
            ftabList!!.add(it.tabName)
        }
        if (floorAdapter == null) {
            floorAdapter = GroupAdapter(requireActivity(), ftabList!!,true)
            floorAdapter?.apply {
                setListener(object : GroupAdapter.GroupTouchListener {
                    override fun onClick(position: Int) {
                        // A floor choice replaces the building in room_category_id and in the tab
                        // label.
                        chooseGroupName = floorList!![position].tabName
                        room_category_id = floorList!![position].tabId.toString()
                        tv_f_group.text = floorList!![position].tabName
                    }
                })
            }
            tab_recycler2.apply {
                adapter = floorAdapter
                layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
            }
        } else {
            floorAdapter?.notifyDataSetChanged()
        }
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun showGateList(list: BaseList<GateBean>) {
        TODO("Not yet implemented")
    }

    override fun showInfo(info: GateBean) {
        TODO("Not yet implemented")
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    /**
     * Highlighted rows of the sort and type menus, restored each time a panel opens; sort starts
     * at 0 (note ascending), matching the defaults, and type at -1 for none.
     */
    var tabChoose1 = 0
    var tabChoose2 = -1


}
