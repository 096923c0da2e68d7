/*
 * Shows one lock's open history as a paged list with date headers, lets admins delete entries by
 * swiping, and lets them tap a user to open the authority page. Sync pulls logs from the lock
 * through a gateway or over BLE. Over BLE, getInfo connects and writes commands, and acceptEvent
 * joins the notify packets into a hex frame and uploads its "1a" field. openLockList, page and the
 * header markers are shared by refresh, load-more, sync and delete, and each reset clears them
 * together. EventBus is registered only in getInfo and is released in onDestroy.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.LockRecordAdapter2
import com.rennovo.xyyd.adapter.LockRecordAdapter2.HistoryHolder
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.GatewaySyncPresenter
import com.rennovo.xyyd.mvp.presenter.OpenLockListPresenter
import com.rennovo.xyyd.mvp.presenter.RecordPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateUserPresenter
import com.rennovo.xyyd.mvp.view.GatewaySyncView
import com.rennovo.xyyd.mvp.view.OpenLockListView
import com.rennovo.xyyd.mvp.view.RecordView
import com.rennovo.xyyd.mvp.view.UpdateUserView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Each of the four implemented view interfaces receives callbacks from the matching lazily built
 * presenter below.
 */
class LockRecordActivity : BaseActivity(), OpenLockListView.View, UpdateUserView.View, RecordView.View, GatewaySyncView.View {
    /**
     * Starts at 1. Pull-to-refresh, showSuccess and the isContinue == 2 branch of getInfo reset it
     * to 1, and load-more increments it.
     */
    private var page: Int = 1
    /**
     * Begins at 20, but the reload branch in getInfo sets it to 15, and every later request keeps
     * that value.
     */
    private var pageSize: Int = 20
    private var lock_id: Int = 0
    private var bluetooth: String? = ""
    private var mac_id: String? = ""
    private var isAdmin: Int = 0
    private var isAccessControl: Int = 0
    private var isLadder: Int = 0
    private var uid: Int = 0
    private var manage_id: Int = 0
    private var gate = 0
    /**
     * isTodayAdd and newAddDay record which date header was added last, so records spread across
     * pages don't repeat a header. refreshAddMarkStatus must run each time openLockList is
     * cleared.
     */
    var isTodayAdd = false
    private var p = 0
    private var f = 0
    private var c = 0
    private var isFirst = true
    /**
     * Holds the command list from getInfo until a BLE connection exists. Both the getInfo path and
     * the BLE_CONNECT_SUC event write it to the device.
     */
    private var info: ArrayList<LockInfo>? = arrayListOf()
    /**
     * A converted form of mac_id that is used only for BLE scan and connect. The raw mac_id is
     * what goes to the server calls.
     */
    private var mac: String = ""
    var newAddDay = ""
    private var coonect = false
    private val presenter: OpenLockListPresenter by lazy {
        OpenLockListPresenter()
    }
    private val presenter2: UpdateUserPresenter by lazy {
        UpdateUserPresenter()
    }
    private val presenter3: RecordPresenter by lazy {
        RecordPresenter()
    }
    private val presenter4: GatewaySyncPresenter by lazy {
        GatewaySyncPresenter()
    }
    private var adapter: LockRecordAdapter2? = null
    /**
     * Mixes header rows (true, date label, null bean) with record rows (false, "", bean). Indices
     * here match adapter positions, which swipe delete and deleteSuccess depend on.
     */
    private var openLockList = mutableListOf<HistoryHolder>()

    override fun getLayoutId(): Int {
        return R.layout.activity_openlock_record
    }

    /**
     * mac_id and bluetooth are dereferenced with !!, so the starting intent must supply both
     * extras.
     */
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock_id", 0)
        mac_id = intent.getStringExtra("mac_id")
        bluetooth = intent.getStringExtra("bluetooth")
        isAccessControl=intent.getIntExtra("isAccessControl",0)
        this.p=intent.getIntExtra("p",0)
        this.f=intent.getIntExtra("f",0)
        this.c=intent.getIntExtra("c",0)
        isAdmin = intent.getIntExtra("admin", 0)
        // Reads "isLadder" first, falls back to "isLdder", and uses 0 if neither is present.
        isLadder = intent.getIntExtra("isLadder", intent.getIntExtra("isLdder", 0))
        // For example, "AA:BB:FALSE" becomes "AA:BB:00".
        mac = mac_id!!.replace("FALSE","00")
        gate = intent.getIntExtra("gate", 0)
        if (bluetooth!!.contains("COS")) {
            // COS locks report the MAC bytes in reverse order

            var arr = mac.split(":").reversed()
            var result = StringBuffer()
            for (item in arr) {
                result.append(item).append(":")
            }
            var tempMac = result.toString()
            mac = tempMac.substring(0, tempMac.length - 1)
        }
    }

    override fun showPay(bean: WXPayBean) {

    }

    /**
     * All four presenters are attached before any request is sent, so their callbacks always have
     * a view to reach.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        extendView(findViewById(R.id.naviView))
        findViewById<TextView>(R.id.tv_title).text = resources!!.getString(R.string.pin_record)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<ImageView>(R.id.iv_add).apply {
            setImageResource(R.mipmap.icon_sync)
        }
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            // With a gateway, the dialog sets syncWay. SYNC_BY_GATEWAY asks presenter4 for the
            // log, and any other choice takes the same getOpenLog path used when there is no
            // gateway.
            if (gate != 0) {
                showSelectDialog(SELECT_TYPE_READ, SELECT_WAY_GATE)
                syncListener = (object : SyncListener {
                    override fun onChoose() {
                        showProgressDialog("")
                        if (syncWay == SYNC_BY_GATEWAY) {
                            presenter4.gatewayGetLog(uid, mac_id!!)
                        } else {
                            showProgressDialog("")
                            presenter.getOpenLog(uid, mac_id!!)
                        }
                    }

                })
            } else {
                showProgressDialog("")
                presenter.getOpenLog(uid, mac_id!!)
            }
        }

        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Swipe delete is set up only for isAdmin == 1, and only rows whose adapter view type is 1
        // receive the delete item.
        if (isAdmin == 1) {
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
                val swipeRightMenu = SwipeMenuItem(this)
                        .setBackground(R.color.red)
                        .setText(getString(R.string.delete))
                        .setTextColor(Color.WHITE)
                        .setTextSize(18)
                        .setWidth(AndroidSizeUtil.dp2px(this, 80f))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                swipeRightMenu.setText(getString(R.string.delete))
                if (viewType == 1) {
                    rightMenu!!.addMenuItem(swipeRightMenu)
                }
            }
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener { menuBridge: SwipeMenuBridge ->
                menuBridge.closeMenu()
                val adapterPosition: Int = menuBridge.adapterPosition // RecyclerView的Item的position。
                // The bounds check protects against the list having shrunk since the row was
                // drawn. Header rows carry no bean, so they send no delete request.
                if (openLockList.isNotEmpty()) {
                    if (adapterPosition < openLockList.size) {
                        var item = openLockList[adapterPosition]
                        showProgressDialog("")
                        if (item.bean != null) {
                            // The adapter position travels with the request, so deleteSuccess
                            // removes the same index from openLockList.
                            presenter3.deleteHistory(uid, item.bean!!.history_id, adapterPosition)
                        }
                    }
                }
            }
        }
        val smartRefresh = findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setEnableRefresh(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Clears the rows and the header markers before asking for page 1, so headers are rebuilt
        // from scratch. The spinner stops at once, and the progress dialog covers the wait.
        smartRefresh.setOnRefreshListener {
            page = 1
            openLockList.clear()
            adapter?.notifyDataSetChanged()
            refreshAddMarkStatus()
            presenter.getOpenLockList(uid, lock_id, page, pageSize)
            showProgressDialog("")
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
        }
        // The next page's records are appended to openLockList by showOpenLockList. The list is
        // not cleared here.
        smartRefresh.setOnLoadMoreListener {
            page++
            presenter.getOpenLockList(uid, lock_id, page, pageSize)
            it!!.finishLoadMore()
        }
        showProgressDialog("")
        presenter.getOpenLockList(uid, lock_id, page, pageSize)
    }

    /**
     * Compares only the date part, meaning the text before the first space, of create_time with
     * the date part of Util.getFormatDate for the current time.
     */
    private fun isToday(time: String): Boolean {
        var date = Date()
        var days = Util.getFormatDate(date, 1)
        var today = days.split(" ")[0]
        return time.split(" ")[0] == today
    }

    /**
     * Returns true only when the record's date equals the last non-today header. An empty
     * newAddDay always returns false, which forces a header.
     */
    private fun isNewDay(time: String): Boolean {
        if (newAddDay == "") return false
        return time.split(" ")[0] == newAddDay
    }

    private fun refreshAddMarkStatus() {
        isTodayAdd = false
        newAddDay = ""
    }

    override fun showOpenLockList(list: BaseList<OpenLockHistory>) {
        cancelProgressDialog()
        // Loading more stops once the current page reaches the last page, and starts again when a
        // reload has more pages.
        if (list.current_page >= list.last_page) {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(false)
        }
        if (list.data.isNotEmpty()) {
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.GONE
            // Today's records share a single "today" header. Any other record adds a header
            // whenever its date differs from the last non-today header's date, then the record row
            // follows.
            for (item in list.data) {
                if (isToday(item.create_time)) {
                    if (!isTodayAdd) {
                        isTodayAdd = true
                        openLockList.add(HistoryHolder(true, getString(R.string.today), null))
                    }
                } else {
                    if (!isNewDay(item.create_time)) {
                        newAddDay = item.create_time.split(" ")[0]
                        // The header label swaps dashes for slashes, so "a-b-c" is shown as
                        // "a/b/c".
                        openLockList.add(HistoryHolder(true, newAddDay.replace("-", "/"), null))
                    }
                }
                openLockList.add(HistoryHolder(false, "", item))
            }
            if (openLockList.isNotEmpty()) {
                findViewById<View>(R.id.space).visibility = View.GONE
            }
            // The adapter is created on the first non-empty page and reused afterwards. Taps fetch
            // user info only when isAdmin != 0, and showUserInfo handles the result.
            if (adapter == null) {
                adapter = LockRecordAdapter2(this, openLockList)
                adapter!!.setListener(object : LockRecordAdapter2.UserClick {
                    override fun onClick(id: Int, bid: Int) {
                        if (isAdmin != 0) {
                            manage_id = id
                            presenter2.getUserInfo(uid,manage_id)
                        }
                    }
                })
                findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setAdapter(adapter)
            } else {
                adapter!!.notifyDataSetChanged()
            }
        } else {
            // The empty image is shown whenever a page returns no data, even if rows from earlier
            // pages are still listed.
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.VISIBLE
        }
    }

    /**
     * Registration happens only in getInfo, so the activity checks that it is registered before
     * unregistering.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Handles BLE status events from MyApp on the main thread. Only the branches below do any
     * work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        var type = notify.type

        if (type == Constants.BLE_SPPORT) {
            // Scanning uses the converted mac from initIntentData, not the raw mac_id.
            MyApp.instance!!.startScanBle(mac, localClassName)
        } else if (type == Constants.BLE_UNSPPORTS) {
            Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT)
                    .show()
        } else if (type == Constants.BLE_SCAN_FAIL) {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
            showFailAndRetry(false)
        } else if (type == Constants.BLE_SCAN_SUCCESS) {
        } else if (type == Constants.BLE_CONNECT_SUC) {
            // After connecting, notifications are enabled, and after a 200 ms pause the queued
            // commands are written. The write reports through the REQUEST_DATA success and failure
            // event types.
            coonect = true
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            if (info!!.isNotEmpty()) {
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice, info!!, Constants.BLE_REQUEST_DATA_SUC, Constants.BLE_REQUEST_DATA_FAIL)
            }
        } else if (type == Constants.BLE_CONNECT_FAIL || type == Constants.BLE_CONNECT_FAIL) {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
        } else if (type == Constants.BLE_CONNECT_DISCON) {
            coonect = false
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
        } else if (type == Constants.BLE_REQUEST_DATA_SUC) {
        } else if (type == Constants.BLE_REQUEST_DATA_FAIL) {
        } else if (type == Constants.BLE_NOTIFY_FAIL) {
            cancelProgressDialog()
        } else if (type == Constants.BLE_NOTIFY_DATA) {
            // Hex strings have two characters per byte. After BLE_NOTIFY_SUC sets dataLength to
            // 40, two 20-byte packets build an 80-character buffer. A 6-byte packet (12 chars) is
            // then appended, and the 92-character frame is parsed.
            var byteData = notify.byteData
            var data = ByteTool.bytesToHex(byteData!!)
            LogUtil.i("api", "data === $data")
            // a packet shorter than the first one ends the frame
            if (data.length < dataLength) {
                result += (ByteTool.bytesToHex(byteData))
                LogUtil.i("api", "result === $result")
                var string16toObject = ProtocalUtils.parse16ToObject(result)
                LogUtil.i("api", "isBleEnd === ${string16toObject.isBleEnd}")

                // The buffer is cleared before the parsed value is used, so the next frame starts
                // empty.
                result = ""
                // Only the "1a" entry of the parsed frame is uploaded, and other keys are ignored.
                if (string16toObject.mapStr!!["1a"] != null) {
                    val value: String = string16toObject.mapStr!!["1a"]!!
                    LogUtil.i("api", "value === $value")
                    presenter.syncOpenLog(uid, mac_id!!, value)
                }
            } else {
                // A packet at least as long as dataLength is buffered, and its length becomes the
                // new threshold for detecting the final packet.
                dataLength = data.length
                Log.i("api", "datalength = $dataLength ")
                result += ByteTool.bytesToHex(byteData)
            }
        } else if (type == Constants.BLE_NOTIFY_SUC) {
            Log.i("api", "i =7 ")
            // A successful notify subscription resets the frame buffer and sets the first-packet
            // threshold to 40 hex characters.
            result = ""
            dataLength = 40
        }
    }

    /**
     * Reassembly state shared across BLE_NOTIFY_DATA events. It is reset by BLE_NOTIFY_SUC and
     * after each parsed frame.
     */
    private var dataLength = 0
    private var result: String = ""

    /**
     * info is emptied on every call. Any isContinue other than 2 stores the list and connects over
     * BLE to write it. A value of 2 reloads page 1 with pageSize 15 and disconnects.
     */
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
        info!!.clear()
        Log.i("api", "is = $isContinue")
        if (isContinue != 2) {
            info!!.addAll(list)
            // BLE events reach this activity only after the first getInfo call has registered it.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            // When globalConnect returns true, the same notify-and-write steps as BLE_CONNECT_SUC
            // run right away. Otherwise the write waits for that event.
            if (MyApp.instance!!.globalConnect(mac, this.localClassName)) {
                coonect = true
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                if (info!!.isNotEmpty()) {
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice, info!!, Constants.BLE_REQUEST_DATA_SUC, Constants.BLE_REQUEST_DATA_FAIL)
                }
            }
        } else {
            page = 1
            pageSize = 15
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
            refreshAddMarkStatus()
            openLockList.clear()
            adapter?.notifyDataSetChanged()
            presenter.getOpenLockList(uid, lock_id, page, pageSize)
            MyApp.instance!!.disConnectBle()
        }
    }

    override fun showUserInfo(info: UserBean) {
        // Level 1 admins always open the authority page. Level 2 admins open it only for users
        // whose is_admin is 0, and every other case does nothing.
        if (isAdmin == 1 || (isAdmin == 2 && info.is_admin == 0)) {
            val bundle = Bundle()
            bundle.putInt("id", lock_id)
            bundle.putInt("mId", manage_id)
            bundle.putInt("p", p)
            bundle.putInt("c", c)
            bundle.putInt("f", f)
            bundle.putInt("mobile_password_power", info.mobile_password_power)
            bundle.putInt("isAccessControl", isAccessControl)
            bundle.putInt("isLadder", isLadder)
            bundle.putInt("admin", isAdmin)
            goPage(AuthorityManageActivity::class.java, bundle)
        }
    }

    /**
     * Only the tapped record row is removed. Its date header stays even if it no longer has any
     * records under it.
     */
    override fun deleteSuccess(position: Int) {
        cancelProgressDialog()
        openLockList.removeAt(position)
        adapter!!.notifyDataSetChanged()
    }

    override fun setCoercionStatusSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Routes through showSuccess, so the list reloads from page 1.
     */
    override fun remoteCheck() {
        showSuccess("")
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                .show()
    }

    /**
     * The msg is ignored. Resets paging, the rows and the header markers, then reloads page 1 as
     * pull-to-refresh does, but without finishing the refresh spinner.
     */
    override fun showSuccess(msg: String) {
        page = 1
        openLockList.clear()
        adapter?.notifyDataSetChanged()
        refreshAddMarkStatus()
        presenter.getOpenLockList(uid, lock_id, page, pageSize)
        showProgressDialog("")
    }
}
