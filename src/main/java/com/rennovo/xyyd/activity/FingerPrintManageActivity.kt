/*
 * Shows a lock's fingerprints page by page and lets the user delete one or flip its coercion flag
 * from a swipe menu. The two presenters answer through the view callbacks here, and those
 * callbacks edit the shared `list` and notify the adapter. A fingerprint with is_remote 1 is
 * deleted through the presenter, and remoteCheck then asks the server over TCP whether the delete
 * took effect. Any other fingerprint opens a sync dialog that sends the delete either to the
 * gateway or over Bluetooth, where deleteFingerprint registers for EventBus and acceptEvent
 * handles the scan, connect, write and reply events. deletePosition holds the row being removed
 * across these asynchronous steps.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.FingerPrintAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.ManagerFingerprintPresenter
import com.rennovo.xyyd.mvp.presenter.RecordPresenter
import com.rennovo.xyyd.mvp.view.ManagerFingerprintView
import com.rennovo.xyyd.mvp.view.RecordView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.view.WrapContentLinearLayoutManager
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_finger_print_manage.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FingerPrintManageActivity : BaseActivity(),
    ManagerFingerprintView.View, RecordView.View {

    var adapter: FingerPrintAdapter? = null
    /**
     * fingerprint_id of the row picked for a non-remote delete, read later by the sync listener
     * once the user picks a route.
     */
    var deleteFingerId = 0
    /**
     * Set by deleteFingerprint and sent with removeFingerCallBack when the lock's Bluetooth reply
     * matches.
     */
    var fingerprint_id = 0
    var isGate = 0
    /**
     * Reset at the start of each TCP check and set true by any 1001 reply; remoteFail reads it 30
     * seconds later.
     */
    var isRemoteSuccess = false
    var lock_id = 0
    /**
     * Created on the first remote check and reused afterwards; released in onDestroy and in
     * releaseAndToast.
     */
    var mTcpClient2: TcpClient2? = null
    /**
     * The same instance is handed to FingerPrintAdapter, so clearing or adding here and then
     * calling notify keeps the rows in step.
     */
    var list: MutableList<FingerPrintInfo>? = ArrayList()

    var uid: Int? = 0
    var mac_id: String? = "0"
    var manage_id: Int? = 0
    var is_admin: Int? = 0
    /**
     * A refresh sets page back to 1 and load-more increments it; pageSize is always reset to 15.
     */
    var page = 1
    var pageSize = 15
    var bluetooth: String? = ""
    /**
     * Address used for the Bluetooth scan and connect, derived from mac_id in initIntentData.
     */
    var mac = ""
    val presenter by lazy { ManagerFingerprintPresenter() }
    val presenter2 by lazy { RecordPresenter() }
    /**
     * Lock data from the presenter that is written to the device; cleared and refilled on each
     * delete.
     */
    var infos: ArrayList<LockInfo>? = arrayListOf()
    /**
     * -1 means no row is waiting to be removed.
     */
    var deletePosition = -1
    /**
     * Cleared in onDestroy so a pending remoteFail does nothing after the screen is gone.
     */
    var isAlive = true

    override fun initIntentData(intent: Intent) {

        mac_id = intent.getStringExtra("mac_id")
        manage_id = intent.getIntExtra("manage_id", 0)
        is_admin = intent.getIntExtra("isAdmin", 0)
        bluetooth = intent.getStringExtra("bluetooth")
        // mac_id must be present, or `!!` throws; for example "AA:FALSE:CC" becomes "AA:00:CC".
        mac = mac_id!!.replace("FALSE", "00")

        lock_id = intent.getIntExtra("lock_id", 0)
        isGate = intent.getIntExtra("isGate", 0)


        // COS locks expect the MAC address in reversed byte order
        if (bluetooth!!.contains("COS")) {
            // Example: "AA:BB:CC" is joined in reverse as "CC:BB:AA:", and the trailing colon is
            // then cut to give "CC:BB:AA".
            val parts = mac.split(":")
            val sb = StringBuffer()
            for (part in parts.reversed()) {
                sb.append(part)
                sb.append(":")
            }

            val joined = sb.toString()
            mac = joined.substring(0, joined.length - 1)
        }
    }

    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        val view = findViewById<View>(R.id.naviView)
        extendView(view)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.finger_manage)
        iv_add.visibility = View.GONE
        tv_add.setOnClickListener {
            var extras = Bundle()
            extras.putString("mac_id", mac_id)
            extras.putInt("manage_id", manage_id!!)
            extras.putInt("isAdmin", is_admin!!)
            extras.putString("bluetooth", bluetooth)
            // The add page is opened without this screen listening for Bluetooth events;
            // deleteFingerprint registers again when needed.
            if (EventBus.getDefault().isRegistered(this)) {
                LogUtil.i("api", "rere---------4444")
                EventBus.getDefault().unregister(this)
            }
            goPage(AddFingerPrintManagerActivity::class.java, extras)
        }
        // First page is requested; its rows are appended to `list` in showFingerprintList.
        presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
        adapter = FingerPrintAdapter(this, list!!)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false
        )

        // Each row gets two right-side items: index 0 deletes, and the other toggles coercion,
        // labelled by viewType (0 offers to set coercion, anything else offers to cancel it).
        recyclerView.setSwipeMenuCreator { _, rightMenu, viewType ->
            val width = AndroidSizeUtil.dp2px(this, 80f)
            val height = AndroidSizeUtil.dp2px(this, 94f)
            var deleteItem = SwipeMenuItem(this).apply {
                setBackground(R.color.red)
                setText(getString(R.string.reset))
                setTextColor(Color.WHITE) // 文字颜色。
                setTextSize(18) // 文字大小。
                setWidth(width) // 宽度。
                setHeight(height) // 高度。
            }

            rightMenu.addMenuItem(deleteItem)

            deleteItem.setText(getString(R.string.delete))


            var showItem = SwipeMenuItem(this).apply {
                setBackground(R.color.colorPrimary)
                setText(getString(R.string.reset))
                setTextColor(Color.WHITE) // 文字颜色。
                setTextSize(18) // 文字大小。
                setWidth(AndroidSizeUtil.dp2px(this@FingerPrintManageActivity, 140f)) // 宽度。
                setHeight(height) // 高度。
            }
            rightMenu.addMenuItem(showItem)
            showItem.setText(
                if (viewType == 0) getString(R.string.set_as_coercion) else getString(
                    R.string.cancel_coercive_mode
                )
            )
        }
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            var adapterPosition = menuBridge.adapterPosition
            // Guards against taps on a stale position after a refresh has cleared or shortened the
            // list.
            if (list!!.isEmpty()) return@setSwipeMenuItemClickListener
            if (adapterPosition >= list!!.size) return@setSwipeMenuItemClickListener
            val fingerPrintInfo = list!![adapterPosition]
            LogUtil.i(
                "api",
                "uid = ${uid}  card = ${fingerPrintInfo.fingerprint_id} "
            )
            menuBridge.closeMenu()
            // Menu position 0 is the delete item added first in the menu creator.
            if (menuBridge.position == 0) {
                // Remembered so deleteSuccess or the TCP reply can remove this row later.
                deletePosition = adapterPosition
                // Non-remote fingerprints go through the sync dialog; the listener from
                // initSyncListener runs only when the user chooses, by which time deleteFingerId
                // is set.
                if (fingerPrintInfo.is_remote != 1) {
                    showSyncDialog(SYNC_DELETE, isGate, 0, 0, 0, 1)
                    deleteFingerId = fingerPrintInfo.fingerprint_id
                    initSyncListener()

                } else {
                    showProgressDialog("")
                    presenter.deleteRemoteFinger(uid!!, fingerPrintInfo.id)
                }
            } else {
                // Sends the flipped flag (0 becomes 1, any other value becomes 0) and the row
                // position, which comes back in setCoercionStatusSuccess.
                presenter2.setCoercionStatus(
                    uid!!, fingerPrintInfo.fingerprint_id, 0, 0, 0,
                    if (fingerPrintInfo.is_coercion == 0) 1 else 0, adapterPosition
                )
            }
        }
        recyclerView.adapter = adapter
        smartRefresh.setRefreshHeader(ClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)

        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(
            ClassicsFooter(this)
                .setSpinnerStyle(SpinnerStyle.Scale)
        )
        smartRefresh.setOnRefreshListener {

            // Cleared first because showFingerprintList appends rather than replaces.
            list!!.clear()
            page = 1
            pageSize = 15
            presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
            // The header closes after one second whether or not the request has answered.
            it.finishRefresh(1000)

        }

        smartRefresh.setOnLoadMoreListener {
            page++
            presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
            it.finishLoadMore()
        }
    }

    fun initSyncListener() {
        // syncWay is the route chosen in the BaseActivity sync dialog: gateway deletion, or
        // presenter.deleteFingerprint for the Bluetooth route.
        syncListener = object : BaseActivity.SyncListener {
            override fun onChoose() {
                showProgressDialog("")
                if (syncWay == SYNC_BY_GATEWAY) {//网关删除
                    presenter.deleteRemoteFingerGateway(uid!!, deleteFingerId)
                } else {
                    presenter.deleteFingerprint(uid!!, deleteFingerId)
                }
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_finger_print_manage
    }

    override fun showFingerprintList(list: BaseList<FingerPrintInfo>) {
        // For example, current_page 2 with last_page 2 shows the no-more-data footer; earlier
        // pages keep load-more enabled.
        if (list.current_page >= list.last_page) {
            smartRefresh.setNoMoreData(true)
        } else smartRefresh.setEnableLoadMore(true)
        cancelProgressDialog()
        // Appends to the existing rows, so page 2 follows page 1; refresh paths clear the list
        // beforehand.
        this.list!!.addAll(list.data)
        if (this.list!!.isEmpty()) {

            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE

        }
        adapter!!.notifyDataSetChanged()

    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Registers before connecting so that Bluetooth notifications posted during the delete reach
     * acceptEvent.
     */
    override fun deleteFingerprint(list: List<LockInfo>, fingerprint_id: Int) {
        if (!EventBus.getDefault().isRegistered(this)) {
            LogUtil.i("api", "rere---------")
            EventBus.getDefault().register(this)
        }
        // Replaces the previous payload so that a retry from BLE_CONNECT_SUC writes only this
        // fingerprint's data.
        infos!!.clear()
        infos!!.addAll(list)
        // When globalConnect returns true the data are written at once; the same write is also
        // made in acceptEvent on BLE_CONNECT_SUC.
        if (MyApp.instance!!.globalConnect(mac, localClassName)) {
            if (infos!!.isNotEmpty()) {
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice, infos, Constants.BLE_DELETE_FIN_SUC,
                    Constants.BLE_DELETE_FIN_FAIL
                )
            } else {
                cancelProgressDialog()

            }
        }
        // The dialog stays up until a device reply, a disconnect or an error event closes it.
        showProgressDialog(getString(R.string.delete_in))
        this.fingerprint_id = fingerprint_id
    }

    override fun deleteSuccess() {
        // Removes the row only while the stored position is still within the list, then clears the
        // marker.
        if (deletePosition != -1 && deletePosition < list!!.size) {
            list!!.removeAt(deletePosition)
            adapter!!.notifyItemRemoved(deletePosition)
            deletePosition = -1
            cancelProgressDialog()
        }
    }

    override fun remoteCheck() {
        showProgressDialog("")
        remoteCheckByTcp()
    }

    private fun remoteCheckByTcp() {
        // A fresh check starts unconfirmed, so a reply left over from an earlier check cannot
        // count for this one.
        isRemoteSuccess = false
        if (mTcpClient2 == null) {
            mTcpClient2 =
                TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        // Only what == 1001 is handled: "1" removes the pending row after two
                        // seconds, "3", "4" and "5" show specific errors, and any other payload
                        // shows a generic failure.
                        if (msg.what == 1001) {
                            isRemoteSuccess = true
                            val data = msg.obj
                            LogUtil.i("api", "data ==== $data")
                            if (data == "1") {
                                tv_title.postDelayed({


                                    if (deletePosition != -1 && deletePosition < list!!.size) {
                                        list!!.removeAt(deletePosition)
                                        adapter!!.notifyItemRemoved(deletePosition)
                                        deletePosition = -1
                                    }
                                    cancelProgressDialog()

                                }, 2000)

                            } else if (data == "3") {
                                releaseAndToast(getString(R.string.gateway_disconnection))
                            } else if (data == "4") {
                                releaseAndToast(getString(R.string.the_door_lock_is_disconnected))
                            } else if (data == "5") {
                                releaseAndToast(getString(R.string.the_channel_is_occupied))
                            } else {
                                releaseAndToast(getString(R.string.operation_failed))
                            }
                        }
                    }
                })
            // A new client and an existing one both go through remoteConnect.
            remoteConnect()
        } else {
            remoteConnect()
        }

    }

    fun remoteConnect() {
        // Connects and sends if the client is not connected, otherwise only sends; for lock_id 12
        // the message is "3_12".
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData("3_$lock_id")
        } else {
            mTcpClient2!!.sendData("3_$lock_id")
        }
        // Timeout: after 30 seconds remoteFail checks whether any reply arrived.
        tv_tittle.postDelayed({ remoteFail() }, 30000)
    }

    fun remoteFail() {
        LogUtil.i("api", "isRemoteSuccess == $isRemoteSuccess ---- isAlive == $isAlive")
        // With no reply on a live screen, the list is reloaded from page 1 so that it matches the
        // server, and a failure toast is shown.
        if (!isRemoteSuccess && isAlive) {
            list!!.clear()
            page = 1
            pageSize = 15
            presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
            Toast.makeText(
                this,
                getString(R.string.operation_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun releaseAndToast(msg: String) {

        cancelProgressDialog()
        // Each error reply closes the dialog and releases the TCP client before the toast.
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun deleteSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Flips is_coercion locally with the same rule as the request, so only the changed row is
     * redrawn.
     */
    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        list!![position].is_coercion = if (list!![position].is_coercion == 0) 1 else 0
        adapter!!.notifyItemChanged(position)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the delayed remoteFail from reloading or toasting after the screen is gone.
        isAlive = false
        mTcpClient2?.release()
        if (EventBus.getDefault().isRegistered(this)) {
            LogUtil.i("api", "rere---------2222")
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Bluetooth events are received only while the screen is in the foreground; deleteFingerprint
     * registers again for the next delete.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            LogUtil.i("api", "rere---------1111")
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The flag is cleared before reloading page 1, so the list is refreshed once per change.
        if (MyApp.isDataChangeNeedUpdateList) {
            MyApp.isDataChangeNeedUpdateList = false
            page = 1
            pageSize = 15
            list!!.clear()
            presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
            showProgressDialog("")
        }
    }

    /**
     * Runs on the main thread, so the dialogs and adapter calls below are made from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            // Normal order: supported, then a scan for `mac`, scan success, cancel the scan and
            // connect, connect success, write `infos`, and finally the device reply in
            // BLE_NOTIFY_DATA.
            Constants.BLE_SPPORT -> {//支持
                MyApp.instance!!.startScanBle(mac, localClassName)
            }
            Constants.BLE_UNSPPORTS -> { //不支持
                showBleWorngDialog2(false)
            }

            Constants.BLE_SCAN_FAIL -> { //搜索不到就弹框
                showBleWorngDialog2(false)
            }

            Constants.BLE_SCAN_SUCCESS -> { //搜索到就直接连
                MyApp.instance!!.cancelScanBle()
                MyApp.instance!!
                    .connectBle(notify.device!!, localClassName)
            }
            Constants.BLE_CONNECT_SUC -> { //连接成功，就直接接收
                // Notifications are enabled before the write so that the lock's reply is delivered
                // as BLE_NOTIFY_DATA.
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                if (infos!!.isNotEmpty()) {
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice, infos, Constants.BLE_DELETE_FIN_SUC,
                        Constants.BLE_DELETE_FIN_FAIL
                    )
                } else {
                    cancelProgressDialog()

                }
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_DELETE_FIN_SUC -> { //删除成功
                // Only the last packet (currentPro equal to totalPro) is logged; the result is
                // judged from the notification data.
                if (notify.currentPro == notify.totalPro) {
                    LogUtil.i("device", "success1")
                }
            }

            Constants.BLE_DELETE_FIN_FAIL -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_CONNECT_DISCON -> { //断开
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_FAIL -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_NOTIFY_DATA -> { //接收
                val bytes = notify.byteData
                val result = ByteTool.bytesToHex(bytes!!)
                LogUtil.i("api", "data == $result")
                // Only these two exact replies lead to the server callback that records the
                // removal with the stored fingerprint_id; any other reply only closes the dialog.
                if (result == "4c000b020a0103020067a9" || result == "4c000b020a010302062ea8") { //接收结果解析
                    presenter.removeFingerCallBack(uid!!, fingerprint_id.toString(), "remove", 0)

                } else {
                    cancelProgressDialog()
                }
            }
            Constants.BLE_NOTIFY_SUC -> { //通知成功
                LogUtil.i("device", "success2")
            }
        }
    }

    /**
     * Left empty, so success messages from the presenters show nothing on this screen.
     */
    override fun showSuccess(msg: String) {
    }
}
