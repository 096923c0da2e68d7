/*
 * Shows a paged list of palm entries for one lock and lets the user delete an entry or toggle its
 * coercion flag from a swipe menu. HandPresenter loads pages that showHandList appends to hList,
 * and RecordPresenter toggles coercion. A delete goes to the gateway or to Bluetooth. showSuccess
 * starts a TCP check whose reply code decides the outcome. addHand connects over Bluetooth, writes
 * the LockInfo list it receives, and EventBus events drive the later steps. After a confirmed
 * delete, refreshAndGetList removes only the row at deletePosition; otherwise it reloads from page
 * 1. Both presenters are attached in initView before the first request.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.HandAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.HandPresenter
import com.rennovo.xyyd.mvp.presenter.RecordPresenter
import com.rennovo.xyyd.mvp.view.HandView
import com.rennovo.xyyd.mvp.view.RecordView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HandActivity :BaseActivity() , HandView.View, RecordView.View {

    override fun getLayoutId(): Int {
        return R.layout.activity_hand
    }

    /**
     * palm_id of the row last chosen in the swipe menu; used by both delete paths, by
     * deleteHandByBlueNotify and by the coercion request.
     */
    var deleteId=0
    private var mac_id: String? = ""
    private var lock_id = 0
    private var uid = 0
    /**
     * Page numbers start at 1; load-more increments this, and refreshAndGetList resets it to 1.
     */
    private var page = 1
    var adapter: HandAdapter? = null
    var is_show = 0
    private val pageSize=15
    private var manage_id = 0
    private val presenter by lazy { HandPresenter() }
    private val presenter2 by lazy { RecordPresenter() }
    /**
     * Only the exact value "0" leads to the sync dialog; any other value, including null when the
     * "lora" extra is absent, deletes straight through the gateway.
     */
    private var isLora: String? = "0"
    var isDeleteSuccess = false
    /**
     * Cleared at the start of each TCP check and set when a 1001 message arrives; remoteFail acts
     * only while it is false.
     */
    var isRemoteSuccess = false//标识是否通过远程删除成功

    /**
     * Selects the "3_" command prefix in remoteConnect; it is reset to false only after a "1"
     * reply.
     */
    var isDeleteByGateWay = false //是否是网关删除
    var isGatewayType=0//网关支持类型

    /**
     * Missing int extras fall back to 0, so lock_id, manage_id and isGatewayType may be 0.
     */
    override fun initIntentData(intent: Intent) {
        is_show = intent.getIntExtra("show", 0)
        mac_id = intent.getStringExtra("mac")
        manage_id = intent.getIntExtra("manage_id", 0)
        isLora = intent.getStringExtra("lora")

        lock_id = intent.getIntExtra("id",0)

        isGatewayType=intent.getIntExtra("isGate",0)
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.hand_manage)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        extendView(findViewById(R.id.naviView))

        // Attaching before getList matters, because getList calls the presenter right away.
        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<ImageView>(R.id.iv_add).visibility=View.GONE
        findViewById<TextView>(R.id.tv_add)
            .setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("mac", mac_id)
                    bundle.putInt("id", manage_id)
                    goPage(AddHandActivity::class.java, bundle)

            }
        // The first page is requested before the adapter exists; showHandList creates the adapter
        // when the page arrives.
        getList()
        initSmart()
        initRecycler()

            LogUtil.i("api","lc == "+localClassName +" isTrue == "+(localClassName == "activity.HandActivity"))

    }
    /**
     * -1 means no row is waiting for removal; refreshAndGetList reads this value and then resets
     * it.
     */
    var deletePosition = -1

    /**
     * Holds the last list passed to addHand, so the BLE_CONNECT_SUC branch can write it once a
     * delayed connection completes.
     */
    val infoList=ArrayList<LockInfo>()
    private fun initRecycler() {
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
            .setSwipeMenuCreator { _, menu, viewType ->
                val width = AndroidSizeUtil.dp2px(this, 80f)
                val width2 = AndroidSizeUtil.dp2px(this, 140F)
                var height = AndroidSizeUtil.dp2px(this, 82f)
                val item = SwipeMenuItem(this).setBackground(R.color.red)
                    .setText(getString(R.string.reset))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(width)
                    .setHeight(height)
                menu.addMenuItem(item)
                item.setText(getString(R.string.delete))

                val item2 = SwipeMenuItem(this).setBackground(R.color.colorPrimary)
                    .setText(getString(R.string.reset))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(width2)
                    .setHeight(height)
                menu.addMenuItem(item2)
                // The label follows viewType, not the row's current is_coercion value.
                item2.setText(if(viewType==0)getString(R.string.set_as_coercion) else getString(R.string.cancel_coercive_mode))
            }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
            .setSwipeMenuItemClickListener { menuBridge ->
                val adapterPosition = menuBridge.adapterPosition
                // Guards against a position that is no longer valid, for example after a refresh
                // has cleared hList while the menu was open.
                if (hList.isNotEmpty() && adapterPosition < hList.size) {
                    menuBridge.closeMenu()
                    val faceBean = hList[adapterPosition]
                    // Both actions record the row's position and palm_id; for the coercion request
                    // the position is sent along and comes back in setCoercionStatusSuccess.
                    deletePosition = adapterPosition
                    deleteId = faceBean.palm_id
                    if (menuBridge.position == 0) {//删除
                        isDeleteSuccess = false
                        // With lora "1", deleteHandByGateway(uid, id, 0, 1) runs at once under a
                        // progress dialog; with "0", the sync dialog lets the user pick the route
                        // first.
                        if (isLora != "0") {
                            showProgressDialog("")
                            presenter.deleteHandByGateway(uid, deleteId,0,1)
                        } else {
                            initDialogListener()
                            showSyncDialog(SYNC_DELETE,isGatewayType,0,0,0,1)
                        }
                    } else {//设置胁迫
                        // Sends the opposite of the current flag: 0 requests 1, and any non-zero
                        // value requests 0.
                        val isCoercion = if (hList[adapterPosition].is_coercion == 0) 1 else 0
                        presenter2.setCoercionStatus(uid,0,0,deleteId, 0,isCoercion,adapterPosition)
                    }
                }
            }
    }

    private fun initDialogListener() {
        // Runs after the user confirms in the sync dialog; choosing SYNC_BY_GATEWAY sets
        // isDeleteByGateWay so the later TCP check sends the "3_" command.
        syncListener = object : SyncListener {
            override fun onChoose() {
                showProgressDialog("")
                if(syncWay== SYNC_BY_GATEWAY){
                    isDeleteByGateWay=true
                    presenter.deleteHandByGateway(uid, deleteId,1,0)
                }else{
                    //无网关
                    presenter.deleteHandByBlue(uid,mac_id!!,deleteId)
                }
            }
        }
    }

    //初始化上拉下拉加载控件
    private fun initSmart() {
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))

        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setOnRefreshListener {
                // Clearing the flag first makes a manual refresh always reload from page 1 instead
                // of removing a single row.
                isDeleteSuccess=false
                refreshAndGetList()
                // The header closes after a fixed 1000 ms, whether or not the list request has
                // finished.
                it.finishRefresh(1000)
            }

        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setOnLoadMoreListener {
                // The footer closes immediately; the new page is appended when showHandList runs.
                page++
                getList()
                it.finishLoadMore()
            }
    }

    override fun onRestart() {
        super.onRestart()
        // The flag is cleared before reloading, so one data change causes only one reload.
        if (MyApp.isDataChangeNeedUpdateList){
            MyApp.isDataChangeNeedUpdateList=false
            isDeleteSuccess=false
            refreshAndGetList()
        }
    }


    /**
     * Events arrive only while registered; registration happens in addHand and is removed in
     * onStop, so Bluetooth events are handled only after addHand until the screen stops.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        val type = notify.type
        when (type) {
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(
                    mac_id!!,
                    localClassName
                )
            }
            Constants.BLE_UNSPPORTS,Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_SCAN_SUCCESS -> {
            }
            Constants.BLE_CONNECT_SUC -> {//连接成功
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                // Waits 200 ms on the main thread after enabling notifications, then writes
                // infoList; an empty list shows the Bluetooth error dialog instead.
                if(infoList.isNotEmpty()){
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        infoList, Constants.BLE_DELETE_PSWD_SUC, Constants.BLE_DELETE_PSWD_FAIL
                    )
                }else{
                    showBleWorngDialog(false)
                }
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_SUC -> {
                cancelProgressDialog()
                LogUtil.i("device", "success2")
            }
            Constants.BLE_NOTIFY_DATA -> {
                val data = ByteTool.bytesToHex(notify.byteData!!)
                LogUtil.i("api", "data == $data")
                // Only this exact reply leads to the server-side removal through
                // deleteHandByBlueNotify; any other notification just closes the progress dialog.
                if (data == "4c000b020a0103020067a9") {
                    presenter.deleteHandByBlueNotify(uid, deleteId, "remove")
                } else {
                    cancelProgressDialog()
                }
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }

            Constants.BLE_DELETE_PSWD_SUC -> {
            }
            Constants.BLE_DELETE_PSWD_FAIL -> {
                showBleWorngDialog(false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Registration exists only if addHand has run, hence the check before unregistering.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // With isAlive false, a timeout that is still pending does nothing in remoteFail.
        isAlive = false
        mTcpClient2?.release()
    }

    override fun addHand(list: MutableList<LockInfo>,palm_id:Int) {
        infoList.clear()
        infoList.addAll(list)
        //需要蓝牙
        if (!EventBus.getDefault().isRegistered(this)) {//注册事件
            EventBus.getDefault().register(this)
        }
        // If globalConnect returns true, notifications are enabled and the list is written here
        // after a 300 ms pause; otherwise the write waits for the BLE_CONNECT_SUC event.
        if (MyApp.instance!!.globalConnect(
                mac_id!!,
                localClassName
            )){
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            if(infoList.isNotEmpty()){
                Thread.sleep(300)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infoList, Constants.BLE_DELETE_PSWD_SUC, Constants.BLE_DELETE_PSWD_FAIL
                )
            }
        }


    }

    override fun showHandList(list: BaseList<FaceBean>) {
        cancelProgressDialog()

        // Examples: page 1 empty on the last page disables load-more; page 1 with data on the last
        // page, or page 2 of 2, marks no more data; an earlier page re-enables load-more.
        if(list.current_page>=list.last_page){
            if (page==1){
                if (list.data.isNotEmpty()){
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh)
                        .setNoMoreData(true)
                }else{
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh)
                        .setEnableLoadMore(false)
                }
            }else{
                findViewById<SmartRefreshLayout>(R.id.smartRefresh)
                    .setNoMoreData(true)
            }

        }else{
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        // Pages are appended; a reload starts from an empty list because refreshAndGetList clears
        // hList before requesting page 1.
        hList.addAll(list.data)
        if (hList.isEmpty()) {
            findViewById<ImageView>(R.id.iv_list_empty).visibility=View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.iv_list_empty).visibility=View.GONE
        }
        // The adapter is created once and shares the hList instance, so later changes only need a
        // notify call.
        if (adapter==null){
            adapter=HandAdapter(this,hList)
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter=adapter
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
                .layoutManager=
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        }else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun deleteSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    override fun notifySuccess() {
        // Setting the flag makes refreshAndGetList remove just the row at deletePosition instead
        // of reloading.
        isDeleteSuccess=true
        refreshAndGetList()
        //删除成功 从列表里去掉该条数据
    }

    override fun showSuccess(msg: String) {
        //通用的查询成功返回的接口方法
        remoteCheckByTcp()
    }

    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        // Flips the flag locally after the server accepts the change, without reloading the list.
        hList[position].is_coercion=if(hList[position].is_coercion==0) 1 else 0
        adapter!!.notifyItemChanged(position)
    }

    private fun refreshAndGetList(){
        //刷新并获取列表
        if (isDeleteSuccess && deletePosition!=-1 && deletePosition<hList.size){
            isDeleteSuccess=false
            hList.removeAt(deletePosition)
            adapter?.notifyItemRemoved(deletePosition)

            deletePosition = -1
        }else{
            page=1
            hList.clear()
            adapter?.notifyDataSetChanged()
            getList()
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Every error closes the progress dialog, so any pending request counts as finished.
        cancelProgressDialog()
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    val hList = mutableListOf<FaceBean>()

    var isAlive = true
    private fun getList() {
        showProgressDialog("")
        presenter.handList(uid,manage_id,page, pageSize)
    }


    var mTcpClient2: TcpClient2?=null

    /**
     * Builds the command from the prefix and lock_id, for example "3_12" through the gateway or
     * "5_12" otherwise; it connects first if the client reports no connection. It relies on
     * mTcpClient2 having been created by remoteCheckByTcp.
     */
    fun remoteConnect(){
        var command = ""
        if(isDeleteByGateWay){
            command="3_"
        }else
            command="5_"
            if(!mTcpClient2!!.getConnectStatus()){
               mTcpClient2!!.connectServerAndSendData(command+lock_id)
            }else{
               mTcpClient2!!.sendData(command+lock_id)
            }
            // If no 1001 message arrives within 31 s, remoteFail drops the connection and reports
            // failure; a late reply after that is ignored because isRemoteSuccess stays false. An
            // earlier check's timeout is dropped first.
            findViewById<TextView>(R.id.tv_add).removeCallbacks(timeout)
            // Posting on a view ties the timeout to the main thread; removing the earlier post
            // first keeps only one timeout pending.
            findViewById<TextView>(R.id.tv_add).postDelayed(timeout, 31000)

    }
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel the earlier post.
     */
    val timeout = Runnable { remoteFail() }
    fun remoteFail(){
        // Does nothing once a 1001 reply has arrived or the activity has been destroyed.
        if(!isRemoteSuccess && isAlive){
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText(this,getString(R.string.operation_failed),Toast.LENGTH_SHORT).show()
        }
    }


    fun remoteCheckByTcp(){
        isRemoteSuccess=false
        // The client is created once and reused; its Handler is made here, so it uses the looper
        // of the calling thread, which is the main thread in this activity.
        if(mTcpClient2 == null){
            mTcpClient2= TcpClient2(
                Config.TCP_HOST, Config.TCP_PORT, object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        when (msg.what) {
                            1001 -> {
                                isRemoteSuccess = true
                                LogUtil.i("api", "data ==== " + msg.obj)
                                //1表示远程删除成功(实际是否删除成功需要获取最新数据后本地校验),3表示网关断网，4表示门锁断网，5表示通道被占用
                                val obj = msg.obj
                                if (obj == "1") {
                                    isDeleteByGateWay=false
                                    // After a "1" reply, waits 2 s and then removes the row
                                    // through the isDeleteSuccess path; the client is not released
                                    // here, so the next check may reuse an open connection.
                                    findViewById<TextView>(R.id.tv_title).postDelayed({
                                        cancelProgressDialog()
                                        isDeleteSuccess = true
                                        refreshAndGetList()
                                    }, 2000)
                                } else if (obj == "3") {
                                    releaseAndToast(getString(R.string.gateway_disconnection))
                                } else if (obj == "4") {
                                    releaseAndToast(getString(R.string.the_door_lock_is_disconnected))
                                } else if (obj == "5") {
                                    releaseAndToast(getString(R.string.the_channel_is_occupied))
                                } else {
                                    releaseAndToast(getString(R.string.operation_failed))
                                }
                            }
                        }
                    }
                }
            )
            remoteConnect()
        }else{
            remoteConnect()
        }



    }
    /**
     * Closes the dialog, drops the TCP connection and shows the reason; the next remoteConnect
     * checks getConnectStatus to decide whether to reconnect or just send.
     */
    private fun releaseAndToast(msg:String){
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }
}
