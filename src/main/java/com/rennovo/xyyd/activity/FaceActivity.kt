/*
 * Shows a paged list of face records for one lock and deletes a record when the user swipes it, by
 * one of several routes. getList asks the presenter for a page, and showFaceList appends the
 * result to fList, which the adapter shares. A swipe stores the target's ids, row position and
 * is_remote flag in fields. The delete then goes straight through the gateway when lora_id is not
 * "0"; otherwise a dialog offers Bluetooth, gateway or server-only deletion. Presenter callbacks,
 * EventBus Bluetooth events and TCP handler messages all read the flags isBleWay,
 * isDeleteByGateWay and isDeleteRemote to pick their branch, so these must be set before the
 * request goes out.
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
import com.rennovo.xyyd.adapter.LockFaceAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants.Companion.BLE_CONNECT_DISCON
import com.rennovo.xyyd.constants.Constants.Companion.BLE_CONNECT_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_CONNECT_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_DELETE_FIN_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_DELETE_FIN_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_DELETE_PSWD_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_DELETE_PSWD_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_NOTIFY_DATA
import com.rennovo.xyyd.constants.Constants.Companion.BLE_NOTIFY_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_NOTIFY_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_SCAN_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_SCAN_SUCCESS
import com.rennovo.xyyd.constants.Constants.Companion.BLE_SPPORT
import com.rennovo.xyyd.constants.Constants.Companion.BLE_UNSPPORTS
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.FacePresenter
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem

import kotlinx.android.synthetic.main.activity_face.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FaceActivity : BaseActivity(),FaceView.View {
    var adapter: LockFaceAdapter? = null
    /**
     * Created on first use; initView attaches this view before the first getList call, so
     * presenter replies have a target.
     */
    val presenter by lazy { FacePresenter() }
    var  mac :String?= ""//蓝牙MAC
    var  feature_version :Int= 0//版本
    var uid:Int?=0
    /**
     * The first load uses page 1 with pageSize 50; every later reload sets pageSize to 15, so
     * after a pull-to-refresh page 2 means items 16 to 30.
     */
    var page:Int=1//默认第一页
    var pageSize:Int=50
    var lock_id:Int?=0
    /**
     * Missing int extras become 0. Missing string extras leave mac, lora_id or bluetooth null, and
     * a null lora_id is not equal to "0" in the checks below.
     */
    override fun initIntentData(intent: Intent) {
        mac = intent.getStringExtra("mac")
        lock_id = intent.getIntExtra("id",0)
        feature_version = intent.getIntExtra("version",0)
        lora_id = intent.getStringExtra("lora")
        isGatewayType = intent.getIntExtra("isGate",0)
        manage_id=intent.getIntExtra("manage_id",0)
        bluetooth=intent.getStringExtra("bluetooth")
        is_show=intent.getIntExtra("show",0)
    }
    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        tv_title.text = getString(R.string.face_manage)
        iv_back.setOnClickListener {
            finish()
        }
        iv_add.visibility=View.GONE
        // Passes the same lock extras on to the add screen; lock_id and manage_id are never null
        // here because getIntExtra always returns a value.
        tv_add.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("id", lock_id!!)
            bundle.putInt("version", feature_version)
            bundle.putString("lora", lora_id)
            bundle.putInt("isGate", isGatewayType)
            bundle.putString("mac", mac)
            bundle.putString("bluetooth", bluetooth)
            bundle.putInt("manage_id", manage_id!!)
            bundle.putInt("show", is_show)
            goPage(AddFaceByBlueActivity::class.java,bundle)
        }
        uid = UserPreference.getInt(UserPreference.USERID , 0)
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white) //全局设置主题颜色
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))//经典加载
        // Clears fList before asking for page 1 because showFaceList only appends; the header is
        // closed after 1 s whether or not the reply has arrived.
        smartRefresh.setOnRefreshListener {
            page=1
            pageSize=15
            fList!!.clear()
            adapter?.notifyDataSetChanged()
            getList()
            it.finishRefresh(1000)
        }
       // Asks for the next page; showFaceList appends it and updates the load-more state.
       smartRefresh.setOnLoadMoreListener {
            page += 1
           getList()
            it.finishLoadMore()
        }
        // Builds one red item per row, 80 dp wide and 82 dp high; its text is replaced with the
        // delete label after the item is added to the menu.
        recyclerView.setSwipeMenuCreator { _, menu, position ->
            val context = this
            val deleteItem =
                SwipeMenuItem(context)
                    .setBackground(R.color.red)
                    .setText(getString(R.string.reset))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(AndroidSizeUtil.dp2px(context, 80f))
                    .setHeight(AndroidSizeUtil.dp2px(context, 82f))
            menu.addMenuItem(deleteItem)
            deleteItem.setText(getString(R.string.delete))
        }
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            val adapterPosition = menuBridge!!.adapterPosition
            // Skips clicks whose position no longer fits the list, for example after a reload has
            // emptied it.
            if (fList!!.isNotEmpty() && adapterPosition < fList!!.size) {
                menuBridge.closeMenu()
                val bean = fList!![adapterPosition]
                // A nonzero is_remote sends the Bluetooth route through syncByBle instead of
                // deleteFaceByBlue, and makes acceptEvent use the password-delete write codes.
                isDeleteRemote = bean.is_remote != 0
                deleteFaceId = bean.face_id
                deletePosition = adapterPosition
                // The lock has a gateway, so the delete goes through it with no dialog;
                // showSuccess then opens the TCP check with the "5_" prefix.
                if (lora_id != "0") {//如果门锁绑定了网关，直接网关操作
                    presenter.deleteEmFaceByGateway(
                        uid!!,
                        bean.id
                    )
                    showProgressDialog("")
                } else {
                    // deleteId is set only on this branch; the gateway branch above passes bean.id
                    // directly.
                    deleteId = bean.id
                    showSyncDialog(fList!![adapterPosition])
                }
            }

        }
        getList()
    }
    var dataLength=0

    var deleteFaceId=0
    var isRemoteSuccess=false
    var order=0
    var isBleWay = false
    var isDeleteRemote = false
    var deleteBean: FaceBean? = null
    var deleteId = 0

    var lora_id: String? = ""
    /**
     * This same instance is handed to the adapter, so every clear, addAll or removeAt on it must
     * be followed by a notify call.
     */
    var fList: ArrayList<FaceBean>? = arrayListOf<FaceBean>()
    //获取人脸列表
    fun getList() {
        // Requests the list by manage_id, not lock_id, using the current page and pageSize.
        presenter.lockFaceList(uid!!,manage_id!!,page,pageSize)
    }
    var isGatewayType=0//是否绑定了网关
    var manage_id: Int? = 0
    var bluetooth: String? = ""
    var deletePosition=-1
    var is_show:Int=0
    var isAlive = true
    var result: String = ""
    /**
     * Shows the route dialog; onChoose then branches on syncWay and starts the chosen delete.
     */
    fun showSyncDialog(bean:FaceBean) {
        showFaceSyncDialog(isGatewayType,true,is_show)
        syncListener = object : SyncListener {
            override fun onChoose() {
                LogUtil.i("api", "suc ==== $syncWay")
                if (syncWay == BaseActivity.SYNC_BY_BLE) {
                    // acceptEvent only gets Bluetooth events while registered, and onPause
                    // unregisters, so each Bluetooth attempt registers again.
                    if (!EventBus.getDefault().isRegistered(this@FaceActivity)) {
                        EventBus.getDefault().register(this@FaceActivity)
                    }
                    isBleWay = true
                    deleteBean = bean
                    showProgressDialog("")
                    if(isDeleteRemote){
                        syncByBle()
                    }else {
                        presenter.deleteFaceByBlue(uid!!, mac!! ,deleteFaceId)
                    }
                    showProgressDialog("")
                } else if (syncWay == BaseActivity.SYNC_BY_GATEWAY) {
                    // isDeleteByGateWay makes showSuccess start the TCP check and makes
                    // remoteConnect send the "3_" prefix.
                    isBleWay = false
                    isDeleteByGateWay = true
                    showProgressDialog("")
                    presenter.deleteFaceByGateWay(uid!!,deleteId,deleteFaceId)
                } else {
                    // Server-only delete; when it succeeds, showSuccess takes its last branch and
                    // removes the row locally.
                    presenter.deleteEmFace(uid!!, deleteId)
                    showProgressDialog("")
                }
            }
        }
    }
    //显示人脸列表
    override fun showFaceList(list: BaseList<FaceBean>) {
        // On the last page, a first page with items marks no more data, while an empty first page
        // turns load-more off. Any earlier page turns load-more back on.
        if(list.current_page>=list.last_page){
            if(page==1){
                if (list.data.isNotEmpty()) {
                    smartRefresh.setNoMoreData(true)
                }else{
                    smartRefresh.setEnableLoadMore(false);
                }
            }else {
                smartRefresh.setNoMoreData(true)
            }
        }else{
            smartRefresh.setEnableLoadMore(true);
        }
        fList!!.addAll(list.data)
        val layoutManager = LinearLayoutManager(this)
        if (fList!!.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        // The adapter is created once around fList; later pages only notify it.
        if (adapter == null) {
            adapter = LockFaceAdapter(this, fList!!)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = layoutManager
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }
    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }
    override fun showBleInfoList(list: MutableList<FaceBleBean>) {
        TODO("Not yet implemented")
    }
    //添加flag
    override fun showAddFaceId(id: Int) {

    }

    //通知添加密码
    override fun addFace(list: MutableList<LockInfo>, face_id:Int) {
        // Copies the returned commands into info so that acceptEvent can write them if the
        // connection is only made later.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        info!!.clear()
        info!!.addAll(list)
        var connect =
            MyApp.instance!!.globalConnect(mac!!,localClassName)
        // When globalConnect returns true, notifications are enabled and, after a 200 ms pause,
        // the commands are written with the face-delete codes. Progress then comes back as
        // BLE_DELETE_FIN_SUC or BLE_DELETE_FIN_FAIL events.
        if (connect) {
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            if (info!!.isNotEmpty()) {
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    info,
                    BLE_DELETE_FIN_SUC,
                    BLE_DELETE_FIN_FAIL
                )
            } else {
                cancelProgressDialog()
            }
        }
    }
    //密码解密
    override fun showDecryptResult(result: String) {
        TODO("Not yet implemented")
    }

    /**
     * Command buffer shared between addFace, addOrDeletePwd and the BLE_CONNECT_SUC handler; each
     * writer clears it before refilling it.
     */
    var info: ArrayList<LockInfo>? = arrayListOf<LockInfo>()
    //通知删除密码
    override fun addOrDeletePwd(list: MutableList<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        info!!.clear()
        info!!.addAll(list)
        val connect = MyApp.instance!!.globalConnect(mac!!,localClassName)
        if (connect) {
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            if (info!!.isNotEmpty()) {
                Thread.sleep(300)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    info!!,
                    BLE_DELETE_PSWD_SUC,
                    BLE_DELETE_PSWD_FAIL
                )
            }
        }
    }

    var overLengthList: ArrayList<LockInfo>? = ArrayList()
    /**
     * Route for records with is_remote set: asks the presenter for the delete commands of
     * deleteId.
     */
    fun syncByBle() {
        showProgressDialog("")
        presenter.deleteFacePwd(uid!!,deleteId)
    }
    //远程连接
    fun remoteConnect(){
        // The request is the prefix plus the lock id; with lock_id 27, a gateway-chosen delete
        // sends "3_27" and the direct gateway path sends "5_27".
        val send = if(isDeleteByGateWay)"3_" else "5_"
        // Connects first if the client is not connected; otherwise it reuses the open socket.
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(send + lock_id)
        } else {
            mTcpClient2!!.sendData(send+ lock_id)
        }
        // Schedules the timeout 31 s after the request, in place of an earlier attempt's. remoteFail
        // itself checks whether a reply came in or the screen has gone.
        tv_add.removeCallbacks(timeout)
        tv_add.postDelayed(timeout, 31 * 1000.toLong())

    }
    val timeout = Runnable { remoteFail() }
    //远程失败
    fun remoteFail(){
        // isRemoteSuccess becomes true on any 1001 message, whatever its content, and isAlive is
        // false after onDestroy; either one stops the failure handling.
        if(!isRemoteSuccess && isAlive){
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText( this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
        }
    }
    var mTcpClient2: TcpClient2? = null
    /**
     * Clears the reply flag before each attempt. The client and its handler are built only once
     * and then reused.
     */
    fun remoteCheckByTcp() {
        isRemoteSuccess=false
        if(mTcpClient2 == null) {
            // Handler() binds to the looper of the thread that first calls this method, and
            // replies are handled there.
            mTcpClient2 = TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Only what 1001 is read; obj "1" means success and each other value maps to
                    // its own message.
                    if (msg.what == 1001) {
                        isRemoteSuccess=true
                        LogUtil.i("api", "data ==== ${msg.obj}")
                        when (msg.obj) {
                            "1" -> {
                                // For a gateway-chosen delete, the lock-side confirmation is
                                // followed by the server delete. Its showSuccess then finds both
                                // flags false and takes the local-removal branch.
                                if (isDeleteByGateWay){
                                    presenter.deleteEmFace(uid!!,deleteId)
                                    isDeleteByGateWay=false
                                }else{
                                    // On the direct gateway path, waits 2 s and then removes the
                                    // row, or reloads from page 1 if the stored position is -1 or
                                    // past the end.
                                    tv_title.postDelayed({
                                        //删除成功后隐藏进度条 并且清空数据
                                        cancelProgressDialog()
                                        if (deletePosition != -1 && deletePosition < fList!!.size) {
                                            fList!!.removeAt(deletePosition)
                                            adapter!!.notifyItemRemoved(deletePosition)
                                            deletePosition = -1
                                        } else {
                                            page = 1
                                            pageSize = 15
                                            fList!!.clear()
                                            adapter?.notifyDataSetChanged()
                                            getList()
                                        }
                                    }, 2000.toLong())
                                }

                            }
                            "3" -> {
                                releaseAndToast(getString(R.string.gateway_disconnection))
                            }
                            "4" -> {
                                releaseAndToast(getString(R.string.the_door_lock_is_disconnected))
                            }
                            "5" -> {
                                releaseAndToast(getString(R.string.the_channel_is_occupied))
                            }
                            else -> {
                                releaseAndToast(getString(R.string.operation_failed))
                            }
                        }
                    }
                }
            })
            remoteConnect()
        }else{
            remoteConnect()
        }
    }
    /**
     * A global flag asks for a fresh first page when the user comes back to this screen; the flag
     * is cleared first so that the reload happens only once.
     */
    override fun onRestart() {
        super.onRestart()
        if(MyApp.isDataChangeNeedUpdateList){
            MyApp.isDataChangeNeedUpdateList=false
            page = 1
            pageSize = 15
            fList!!.clear()
            adapter?.notifyDataSetChanged()
            getList()
        }

    }
    /**
     * Delivered on the main thread, and only while registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            // Bluetooth is available, so a scan for the lock's mac starts; the connect result
            // comes back as a later event.
            BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac!!, localClassName)
            }
            BLE_UNSPPORTS -> {
                showBleWorngDialog(false)
            }
            BLE_SCAN_FAIL -> {
                showBleWorngDialog(false)
            }
            BLE_SCAN_SUCCESS -> {
            }
            // Does the same write that addFace and addOrDeletePwd do when already connected.
            // isDeleteRemote picks the face-delete or password-delete codes, and an empty info
            // shows the error dialog.
            BLE_CONNECT_SUC -> {
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                if (info!!.isNotEmpty()) {
                    Thread.sleep(200)
                    if (!isDeleteRemote) {
                        MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice,
                            info,
                                BLE_DELETE_FIN_SUC,
                                BLE_DELETE_FIN_FAIL,
                        )
                    } else {
                        MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice,
                            info!!,
                            BLE_DELETE_PSWD_SUC,
                            BLE_DELETE_PSWD_FAIL,
                        )
                    }
                } else {
                    showBleWorngDialog(false)
                }
            }
            BLE_CONNECT_FAIL -> {
                showBleWorngDialog(false)
            }
            BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            // Progress events; when currentPro reaches totalPro only a log line is written,
            // because the result comes from BLE_NOTIFY_DATA.
            BLE_DELETE_FIN_SUC -> {
                if (notify.currentPro == notify.totalPro) {
                    LogUtil.i("device", "success1")
                }
            }
            BLE_DELETE_FIN_FAIL -> {
                cancelProgressDialog()
            }
            BLE_NOTIFY_SUC -> {
                cancelProgressDialog()
                LogUtil.i("device", "success2")
            }
            BLE_DELETE_PSWD_SUC -> {
                if (notify.currentPro == notify.totalPro) {
                }
            }
            BLE_DELETE_PSWD_FAIL -> {
                showBleWorngDialog(false)
            }
            // The lock's reply is turned into a hex string and compared with fixed strings. Face
            // deletes accept either of two replies, while remote records accept only the first.
            BLE_NOTIFY_DATA -> {
                val data = notify.byteData
                val receiveTxt = ByteTool.bytesToHex(data!!)
                LogUtil.i("api", "data == $receiveTxt")
                //获取到返回的ble值 4c000b020a0103020067a9
                //解析指令判断当前操作
                if (!isDeleteRemote) {
                    if(receiveTxt=="4c000b020a0103020067a9"||receiveTxt=="4c000b020a010302062ea8"){
                        // A matching reply tells the server that the face was removed;
                        // notifySuccess then reloads the list.
                        presenter.deleteFaceByBlueNotify(uid!!,deleteFaceId,"remove")
                    }else{
                        cancelProgressDialog()
                    }

                } else {
                    if(receiveTxt=="4c000b020a0103020067a9"){
                        presenter.deleteEmFace(uid!!,deleteId)
                    }else{
                        cancelProgressDialog()
                    }
                }

            }
            BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }

        }
    }
    /**
     * Ends a failed TCP attempt by closing the dialog, releasing the client and showing msg.
     */
    private fun releaseAndToast(msg:String){
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
    var isDeleteByGateWay = false
    //删除成功
    override fun showSuccess(msg:String) {
        LogUtil.i("api", "is ==== $isBleWay")
        if (isBleWay) {
            isBleWay = false
            cancelProgressDialog()
            // Removes only the stored row when its position is still valid; otherwise it reloads
            // from page 1 with pageSize 15.
            if (deletePosition != -1 && deletePosition < fList!!.size) {
                fList!!.removeAt(deletePosition)
                adapter!!.notifyItemRemoved(deletePosition)
                deletePosition = -1
            } else {
                page = 1
                pageSize = 15
                fList!!.clear()
                adapter?.notifyDataSetChanged()
                getList()
            }
        }else if (lora_id != "0") {
            remoteCheckByTcp()
        } else if (isDeleteByGateWay) {
            remoteCheckByTcp()
        } else {
            cancelProgressDialog()
            if (deletePosition != -1 && deletePosition < fList!!.size) {
                fList!!.removeAt(deletePosition)
                adapter!!.notifyItemRemoved(deletePosition)
                deletePosition = -1
            } else {
                page = 1
                pageSize = 15
                fList!!.clear()
                adapter?.notifyDataSetChanged()
                getList()
            }

        }
    }
    /**
     * Marks the screen as gone so that a pending timeout does nothing, and releases the TCP client
     * if one was made.
     */
    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        mTcpClient2?.release()
    }
    /**
     * Stops Bluetooth events while the screen is not in front; the delete routes register again
     * when needed.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
    //删除成功
    override fun notifySuccess() {
        cancelProgressDialog()
        deleteFaceId=0
        page = 1
        pageSize = 15
        fList!!.clear()
        adapter?.notifyDataSetChanged()
        getList()
    }
    //显示错误
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }
    override fun getLayoutId() = R.layout.activity_face


}
