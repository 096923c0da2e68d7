/*
 * Shows a lock's passwords in two tabs: a paged list loaded by GetPwdListPresenter, and a second
 * list loaded by GPresenter's getPassList when the admin tab is chosen. A swipe menu on each
 * ordinary row deletes the password or toggles its coercion flag. A delete follows the route held
 * in the base class's syncWay: the server is asked first, then showSuccess decides whether to
 * reload, sync through the gateway, or push data to the lock over BLE. BLE work is event driven:
 * the activity registers on EventBus, asks MyApp to connect by the derived mac string, and
 * acceptEvent runs the remaining steps as Notify events arrive, including writing queued LockInfo
 * records one by one. The swipe click sets deleteId, deletePosition, isDeletePwdIsCustom and
 * isLimitPwdCreateOver24, and the later callbacks read them, so those fields must be set before
 * any delete callback runs.
 */
package com.rennovo.xyyd.activity

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.clj.fastble.BleManager
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.GAdapter
import com.rennovo.xyyd.adapter.PasswordAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.GBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.PassWordBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.GPresenter
import com.rennovo.xyyd.mvp.presenter.GetPwdListPresenter
import com.rennovo.xyyd.mvp.presenter.PasswordCallbackPresenter
import com.rennovo.xyyd.mvp.presenter.RecordPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.GView
import com.rennovo.xyyd.mvp.view.GetPwdListView
import com.rennovo.xyyd.mvp.view.PasswordCallView
import com.rennovo.xyyd.mvp.view.RecordView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/*
 * 密码管理
 */
class PinManageActivity : BaseActivity(), GetPwdListView.View,
    PasswordCallView.View, GView.View, SyncView.View, RecordView.View {

    /**
     * Created on the first showPwdList over mList; later pages reuse it through
     * notifyDataSetChanged.
     */
    var adapter: PasswordAdapter?=null
    /**
     * Created on the first showPass over gList and swapped into the same recycler when the tab
     * changes.
     */
    var gAdapter: GAdapter? = null
    var uid:Int? =0
    /**
     * Copied from the device in initView. When it is 0, the admin tab click does nothing and the
     * add button opens AddPinAdmianActivity instead of LimitPswdActivity.
     */
    var is_admin:Int?=0
    /**
     * Sent as the second argument of getPassList when the admin tab loads.
     */
    var manage_id:Int?=0
    var device:Device?=null
    val presenter:GetPwdListPresenter by lazy { GetPwdListPresenter() }
    val presenter1:PasswordCallbackPresenter by lazy { PasswordCallbackPresenter() }
    val presenter2:GPresenter by lazy { GPresenter() }
    val presenter3:SyncPresenter by lazy { SyncPresenter() }//同步相关接口
    val presenter4:RecordPresenter by lazy { RecordPresenter() }
    /**
     * Any value other than "0" is treated as a gateway lock: deletes skip the sync dialog and
     * remoteConnect uses the "5_" prefix. A missing extra leaves null here, which also differs
     * from "0".
     */
    var lora_id:String? =""
    /**
     * Raw lock address sent with every server call; the BLE address used for connecting is kept
     * separately in mac.
     */
    var mac_id: String?=null
    var notice:String?=""
    var group:String?=""
    var is_show:Int=0
    private var paramaer:String=""
    private var infos: ArrayList<LockInfo> =ArrayList()
    /**
     * Every full reload resets page to 1 and pageSize to 15; only load-more advances page.
     */
    var page=1
    var pageSize=15
    /**
     * BLE address passed to globalConnect and startScanBle, derived from mac_id in initView.
     */
    var mac:String=""
    private var password_id:Int? =0
    /**
     * Pages are appended in showPwdList, so every path that requests page 1 clears this list first
     * to avoid duplicate rows.
     */
    var mList:MutableList<PassWordBean>? =ArrayList()
    var gList:MutableList<GBean>? =ArrayList()
    var isGateway =0
    var isWifi =0
    var isAccessControl = 0
    /**
     * Tab currently shown (0 ordinary, 1 admin), unlike is_admin, which is the user's right. The
     * swipe menu, refresh and load-more listeners branch on it.
     */
    var isAdmin = 0
    var lock_id = 0
    /**
     * Tab index used to ignore taps on the tab that is already shown, so it is not reloaded.
     */
    var nowShowPosition = 0
    var isSingleNoteSync = false//单条同步时，使用通知来告知锁
    private var s:String?=""
    private var e:String?=""
    var deleteId = 0//删除密码的id

    /**
     * Missing int extras default to 0; missing string extras come back null, including s and e,
     * which are later forwarded to the add screen.
     */
    override fun initIntentData(intent: Intent) {
        is_show = intent.getIntExtra("show",0)
        group=intent.getStringExtra("group")
        notice=intent.getStringExtra("notice")
        manage_id=intent.getIntExtra("id",0)
        lora_id=intent.getStringExtra("lora")
        isGateway = intent.getIntExtra("gateway",0)
        isWifi = intent.getIntExtra("isWifi",0)
        isAccessControl = intent.getIntExtra("isAccessControl",0)
        LogUtil.i("api","gggg2 ==== $isGateway")
        lock_id = intent.getIntExtra("lock_id",0)
        s=intent.getStringExtra("s")
        e=intent.getStringExtra("e")
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_pin_manage
    }

    //通过网关同步，之后进行界面的更新
    fun gatewaySync(){
        showProgressDialog("")
        // Wi-Fi locks use type 0 and all others type 1; isWifi is also passed on its own as the
        // last argument.
        val type = if (isWifi == 1){
            0
        }else{
            1
        }
        presenter3.syncPwdAndCard(uid!!,lock_id,type,0,isWifi)
    }

    //同步之后调用接口
    fun syncByBle(){
        showProgressDialog("")//同步中
        presenter3.syncManager(uid!!,lock_id.toString())
    }

    /**
     * Presenters are attached before the first request, the BLE address is derived, the tab, swipe
     * and refresh listeners are installed, and page 1 is requested at the end.
     */
    override fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_tittle).text=getString(R.string.pin)
        extendView(findViewById(R.id.naviView))

        // Each presenter reports back into this activity's view callbacks, so all five must be
        // attached before getPwdList below or any swipe action.
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)

        // The device extra, its mac_id and its bluetooth name are all dereferenced with !!, so the
        // caller must supply them.
        device =intent.getSerializableExtra("device") as Device?
        mac_id=device!!.mac_id
        // Each "FALSE" in the stored address becomes "00" before it is used for BLE.
        mac=mac_id!!.replace("FALSE","00")

        //看一下device 里面的bluetooth 是否存在COS这个字段
        if(device!!.bluetooth!!.contains("COS")){
            // Example: "AA:BB:CC" splits into AA, BB, CC; reversed and joined with a trailing
            // colon it becomes "CC:BB:AA:".
            val split = mac.split(":")
            val stringBuffer = StringBuffer()
            split.reversed().forEach {
                stringBuffer.append(it).append(":")
            }
            val lastStr = stringBuffer.toString()
            // Drops the trailing colon, giving "CC:BB:AA" in the example.
            mac = lastStr.substring(0,lastStr.length-1)
        }
        is_admin =device!!.is_admin
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        // The admin tab opens only for admin users and only when not already shown.
        // isNeedRecyclerChangeAdapter makes the next showPass put gAdapter back on the recycler.
        findViewById<LinearLayout>(R.id.ll_admin).setOnClickListener {
            if (is_admin==0) {//说明普通用户不能进入管理员界面

            }
            else{
                if(nowShowPosition!=1){
                    isNeedRecyclerChangeAdapter = true
                    nowShowPosition=1
                    showAdmin()
                }
            }
        }
        // Switching back sets the same flag so showPwdList reattaches the ordinary adapter.
        findViewById<LinearLayout>(R.id.ll_normal).setOnClickListener {
            if(nowShowPosition!=0){
                nowShowPosition = 0
                isNeedRecyclerChangeAdapter = true
                showNormal()
            }
        }

        //蓝牙处于关闭状态时请求打开
        if(BluetoothAdapter.getDefaultAdapter().state == BluetoothAdapter.STATE_OFF) setBleOn()

        // Chooses the server delete call from syncWay. Wi-Fi with the delay route uses the
        // access-control delete, the gateway route picks the limited or custom gateway delete, and
        // any other route uses the plain delete. Only the first and last branches show a progress
        // dialog.
        syncListener = (object :SyncListener{
            override fun onChoose() {
                if (isWifi == 1 && syncWay == SYNC_DELAY){
                    showProgressDialog("")
                    presenter.deletePasswordInAccessControl(uid!!,mac_id!!,deleteId)
                }else if(syncWay == SYNC_BY_GATEWAY){
                    if (!isDeletePwdIsCustom){//删除的不是自定义密码，就是有时限的密码
                        // Last argument 1 here, while the swipe path for lora-added limited
                        // passwords passes 0.
                        presenter.deleteLimitPasswordInGateway(uid!!,mac_id!!,deleteId,1)
                    }else{
                        presenter.deletePasswordInGateway(uid!!,mac_id!!,deleteId)
                    }
                }else{
                    showProgressDialog("")
                    presenter.deletePassword(uid!!,mac_id!!,deleteId)
                }
            }

        })
        // Menu items are added only while the ordinary tab is shown, so admin rows have no swipe
        // menu. The delete item is added first and the coercion item second, and the click
        // listener relies on that order (position 0 and 1).
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).setSwipeMenuCreator { _, swipeRightMenu, viewType ->

            if ( isAdmin  ==0 ) {
                //生成右边的菜单
                val width = AndroidSizeUtil.dp2px(this,80f)
                val height = AndroidSizeUtil.dp2px(this,94f)
                val deleteItem = SwipeMenuItem(this)
                    .setBackground(R.color.red)
                    .setText(getString(R.string.reset))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(width)
                    .setHeight(height)
                swipeRightMenu.addMenuItem(deleteItem)
                // The label is replaced after the item is added; the delete item shows "delete",
                // not "reset".
                deleteItem.setText(getString(R.string.delete))


                val coercionItem = SwipeMenuItem(this)
                    .setBackground(R.color.colorPrimary)
                    .setText(getString(R.string.reset))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(AndroidSizeUtil.dp2px(this,140f))
                    .setHeight(height)
                swipeRightMenu.addMenuItem(coercionItem)
                // The row's view type sets the label: 0 offers setting coercion, any other value
                // offers cancelling it.
                coercionItem.setText(if (viewType == 0) getString(R.string.set_as_coercion) else getString(R.string.cancel_coercive_mode))
            }

        }

        // Ignores clicks when the list is empty or the position is past its end. Otherwise it
        // records the row's id and position, which the delete callbacks and useRefreshApi read
        // later.
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).setSwipeMenuItemClickListener {
            val adapterPosition = it.adapterPosition
            if (mList!!.isEmpty()){
                return@setSwipeMenuItemClickListener
            }
            if (adapterPosition >= mList!!.size){
                return@setSwipeMenuItemClickListener
            }
            val pswdBean = mList!![adapterPosition]
            deleteId = pswdBean.password_id
            deletePosition = adapterPosition
            val position =   it.position
            // Position 0 is the delete item; every other position is the coercion toggle.
            if (position == 0){
                LogUtil.i("api","uid = $uid  card = ${pswdBean.password_id}")
                //判断密码的类型是否是自定义密码
                isDeletePwdIsCustom = pswdBean.is_custom != 0
                // Only limited passwords (is_custom 0) get a 24-hour age check; custom passwords
                // keep the previous value of isLimitPwdCreateOver24.
                if (pswdBean.is_custom == 0){//只有限时密码才需要判断这个
                    if (pswdBean.start_time != 0L) {
                        // start_time is in seconds. Example: start_time 1,000,000 gives
                        // 1,000,000,000 ms; at a current time of 1,086,400,000 ms the difference
                        // is exactly 86,400,000 ms, so the flag is true.
                        isLimitPwdCreateOver24 = System.currentTimeMillis() - pswdBean.start_time * 1000L >= 86400000L
                    } else {
                        // With no start_time, update_time is parsed by Util.String2Integer and
                        // compared the same way.
                        isLimitPwdCreateOver24 = System.currentTimeMillis() - Util.String2Integer(pswdBean.update_time,1) * 1000L >= 86400000L
                    }
                }
                // A limited password on a lock whose lora_id is not "0" is deleted through the
                // gateway at once with flag 0, with no dialog.
                if (pswdBean.is_custom == 0 &&  lora_id!="0"){   //该限时密码是通过lora的方式新增的
                    presenter.deleteLimitPasswordInGateway(uid!!, mac_id!!,pswdBean.password_id,0)
                }else{
                    showDialogOrUseLora()
                }
            }else{
                // Sends the opposite of the row's current flag; the row changes only when
                // setCoercionStatusSuccess returns with this position.
                val is_coercion = if (pswdBean.is_coercion ==0) 1 else 0
                presenter4.setCoercionStatus(uid!!,0,deleteId,0,0,is_coercion,adapterPosition)
            }
            // it －－－> SwipeMenuBridge ,就是当前展开的右边的那个菜单的信息
            it.closeMenu()
        }

        presenter.getPwdList(uid!!, mac_id!!,page,pageSize)
        findViewById<ImageView>(R.id.iv_add).visibility=View.GONE
        findViewById<TextView>(R.id.tv_add).text = if (Util.isChinese(this)) "生成密码" else getString(R.string.add)
        // The add screen takes isWifi from device.AccessControlOnline rather than from this
        // activity's isWifi field. s and e are force-unwrapped here.
        findViewById<TextView>(R.id.tv_add).setOnClickListener {
            val b = Bundle()
            b.putInt("isAdmin",is_admin!!)
            b.putString("lora",lora_id)
            b.putInt("gateway",isGateway)
            b.putInt("isWifi",device!!.AccessControlOnline)
            b.putInt("isAccessControl",isAccessControl)
            b.putInt("lock_id",lock_id)
            b.putString("lock_name",device!!.note)
            b.putString("mac_id",mac_id)
            b.putString("group",group)
            b.putString("notice",notice)
            b.putString("bluetooth",device!!.bluetooth)
            b.putInt("show",is_show)
            b.putString("s",s!!)
            b.putString("e",e!!)
            // Non-admin users go to AddPinAdmianActivity and admin users to LimitPswdActivity.
            if (is_admin ==0){
                goPage(AddPinAdmianActivity::class.java,b)
            }else{
                goPage(LimitPswdActivity::class.java,b)
            }

        }

        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(
            MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // The refresh animation is closed after 1000 ms whether or not the request has returned.
        // The ordinary tab reloads page 1; the admin tab refetches through refresh.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener {
            it.finishRefresh(1000)
            if(isAdmin==0) {
                mList!!.clear()
                page=1
                pageSize=15
                presenter.getPwdList(uid!!,mac_id!!,page,pageSize)
            }else{
                refresh()
            }

        }

        // page advances before the request. On the admin tab, showPass turns load-more off, so
        // only the ordinary list pages.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            page++
            if (isAdmin ==0) {
                presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
            }
            it.finishLoadMore()
        }
    }

    var isDeletePwdIsCustom = true//删除的密码是否是自定义密码,自定义密码就是无限制密码
    var isLimitPwdCreateOver24 = false//是否限时密码创建超过24小时
    /**
     * Set by the tab clicks and cleared by the next showPwdList or showPass, so the recycler swaps
     * adapters only after a tab change.
     */
    var isNeedRecyclerChangeAdapter = false//是否需要recyclerView切换adapter

    /**
     * A lock with lora_id other than "0" goes straight to the access-control delete with flag 1;
     * otherwise the base class sync dialog is shown with the lock's gateway, access-control, Wi-Fi
     * and show flags.
     */
    private fun showDialogOrUseLora() {
        if (lora_id!="0"){
            showProgressDialog("")
            presenter.deletePasswordInAccessControl(uid!!,mac_id!!,deleteId,1)
        }else{
            showSyncDialog(SYNC_DELETE,isGateway,isAccessControl,isWifi,is_show)
        }
    }


    //再次请求一下最新数据
    fun refresh(){
        // showPass clears and refills this list again when the reply arrives.
        gList!!.clear()
        presenter2.getPassList(uid!!, manage_id!!,1)
    }

    //显示普通用户的数据
    fun showNormal(){
        showProgressDialog("")
        isAdmin=0
        findViewById<TextView>(R.id.tv_normal).textSize =16F
        findViewById<TextView>(R.id.tv_admin).textSize =14F
        findViewById<TextView>(R.id.tv_normal).typeface =Typeface.DEFAULT_BOLD
        findViewById<TextView>(R.id.tv_admin).typeface =Typeface.DEFAULT
        findViewById<View>(R.id.v_normal).visibility=View.VISIBLE
        findViewById<View>(R.id.v_admin).visibility=View.INVISIBLE
        // Same reset as every full reload: page 1, size 15 and an empty mList before the request.
        page = 1
        pageSize = 15
        mList!!.clear()
        presenter.getPwdList(uid!!, mac_id!!,page,pageSize)

    }

    //显示管理员权限下的数据
    fun showAdmin() {
        showProgressDialog("")
        isAdmin = 1
        findViewById<TextView>(R.id.tv_normal).textSize =14F
        findViewById<TextView>(R.id.tv_admin).textSize =16F
        findViewById<TextView>(R.id.tv_normal).typeface =Typeface.DEFAULT
        findViewById<TextView>(R.id.tv_admin).typeface =Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_normal).visibility=View.INVISIBLE
        findViewById<View>(R.id.v_admin).visibility=View.VISIBLE
        refresh()
    }

    //显示普通密码列表
    override fun showPwdList(list: BaseList<PassWordBean>) {
        cancelProgressDialog()
        // When the reply's current page has reached the last page, load-more is marked finished.
        // Example: current_page 2 and last_page 2 stop paging, while 1 of 2 keeps it enabled.
        if (list.current_page >= list.last_page){
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
        }else{
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        // Appends rather than replaces, which is why callers clear mList before asking for page 1.
        mList!!.addAll(list.data)
        if (mList!!.isEmpty()){
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.GONE
        }
        LogUtil.i("api", "-----${mList!!.size}----------")
        // The first reply builds the adapter and layout manager; later replies reuse them.
        if (adapter ==null) {
            adapter = PasswordAdapter(this, mList!!)
            adapter!!.setListener(object : PasswordAdapter.ChildButtonClickListener{
                override fun onUpdate(pin: PassWordBean) {

                }

            })
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).adapter = adapter
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }else{
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            // The adapter is reassigned only after a tab change; otherwise a data-change notice is
            // enough.
            if (isNeedRecyclerChangeAdapter){
                isNeedRecyclerChangeAdapter = false
                findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).adapter = adapter
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun addPassword(value: String, id: Int) {

    }

    /**
     * For any route except BLE, the server is told at once that the password was removed. For BLE,
     * the returned records are kept in info for the lock, and the path depends on the password
     * type and age.
     */
    override fun deletePasswordFinish(list: MutableList<LockInfo>, id: Int) {
        if (syncWay != SYNC_BY_BLE){
            presenter1.passwordCallback(uid!!,
                device!!.mac_id,id,"remove")
            return
        }
        //通知锁
        info!!.clear()
        info!!.addAll(list)
        // A limited password younger than 24 hours is confirmed to the server directly. Older
        // ones, like custom passwords, are sent to the lock through notifyData, and the
        // confirmation waits for the lock's reply in acceptEvent.
        if (!isDeletePwdIsCustom){//删除的密码是有时限的密码
            if (!isLimitPwdCreateOver24){//创建的密码不超过24小时，直接回调删除
                presenter1.passwordCallback(uid!!,
                    device!!.mac_id,id,"remove")
            }else{
                isSingleNoteSync = true
                // Registration must come before connecting so the Notify events reach acceptEvent;
                // onPause unregisters. When globalConnect returns true the notify is sent here;
                // otherwise the BLE_CONNECT_SUC branch sends it because isSingleNoteSync is set.
                if (!EventBus.getDefault().isRegistered(this)){
                    EventBus.getDefault().register(this)
                }
                if (MyApp.instance!!.globalConnect(mac,this.localClassName)){
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                }
            }
        }else{//无限制密码，使用通知来更新锁里面的密码
            isSingleNoteSync = true
            if (!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this)
            }
            if (MyApp.instance!!.globalConnect(mac,this.localClassName)){
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
        }

    }

    //远程检查
    override fun remoteCheck() {
        showProgressDialog("")
        remoteCheckByTcp()
    }

    //显示管理员权限下的密码列表
    override fun showPass(list: List<GBean>) {
        cancelProgressDialog()
        gList!!.clear()
        gList!!.addAll(list)
        if (gList!!.isEmpty()){
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.GONE
        }
        // This list is loaded in one request, so paging is turned off while it is shown.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(false)
        if (gAdapter ==null) {
            gAdapter = GAdapter(this, gList!!)
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).adapter = gAdapter
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }else{
            if (isNeedRecyclerChangeAdapter){
                isNeedRecyclerChangeAdapter = false
                findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).adapter = gAdapter
            }
            // A new layout manager is set on every reply after the first, as well as when the
            // adapter is first created.
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            gAdapter!!.notifyDataSetChanged()
        }
    }

    override fun update(updateData: BaseData<LockInfo>) {

    }

    /**
     * Acts only when is_update is 1. It queues all sendLockData records in overLengthList, puts
     * the first one in info and writes it to the lock. The rest are written one per success event
     * in acceptEvent.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        if (updateData.is_update == 1){
            isSingleNoteSync = false
            overLengthList!!.clear()
            // order counts records already handed to the lock; it starts at 1 because element 0 is
            // written here.
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)
            info!!.clear()
            info!!.add(updateData.sendLockData[0])
            if (MyApp.instance!!.globalConnect(mac,this.localClassName)){
                if (info!!.isNotEmpty()){
                    // Blocks the calling thread for 300 ms before the first write.
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info!!,Constants.BLE_SYNC_MANAGER_SUC,Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }

    }

    //存放的是需要一条一条的分批次发送的密码列表
    var overLengthList:ArrayList<LockInfo>? = ArrayList()

    /**
     * isRemoteSuccess is cleared first so the 30-second timer in remoteFail can tell whether a
     * reply arrived. The client and its Handler are built once and reused; the no-argument Handler
     * binds to the looper of the calling thread.
     */
    private fun remoteCheckByTcp(){
        isRemoteSuccess = false
        if (mTcpClient2 == null){
            mTcpClient2 = TcpClient2(Config.TCP_HOST,Config.TCP_PORT,object :Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Only what 1001 counts as a reply. obj "1" is success and refreshes after 2
                    // s; "3", "4" and "5" map to gateway, lock and channel errors; anything else
                    // is a general failure.
                    if (msg.what == 1001){
                        isRemoteSuccess = true
                        LogUtil.i("api","data ==== ${msg.obj}")
                        when (msg.obj) {
                            "1" -> {
                                findViewById<SwipeMenuRecyclerView>(R.id.recyclerview).postDelayed({
                                    useRefreshApi()
                                },2000)
                            }
                            "3" -> {
                                releaseAndToast(getString(R.string.gateway_disconnection))
                            }
                            "4" -> {
                                releaseAndToast(this@PinManageActivity.getString(R.string.the_door_lock_is_disconnected))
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
     * Closes the dialog and releases the TCP client before showing the message.
     */
    private fun releaseAndToast(msg:String){
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this@PinManageActivity,msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * -1 means no pending row; the swipe click sets it and useRefreshApi resets it.
     */
    var deletePosition = -1
    fun useRefreshApi(){
        // If the deleted row is still in range, it is removed locally without a server call.
        // Example: position 3 in a 10-row list removes row 3 and resets the field to -1. Otherwise
        // page 1 is reloaded.
        if (deletePosition != -1 && deletePosition < mList!!.size){
            mList!!.removeAt(deletePosition)
            adapter?.notifyItemRemoved(deletePosition)
            deletePosition = -1
        }else{
            page=1
            pageSize=15
            mList!!.clear()
            presenter.getPwdList(uid!!,mac_id!!,page,pageSize)
        }
        cancelProgressDialog()
    }

    override fun sync() {
        remoteCheckByTcp()
    }

    //连接远程服务并发送指令
    fun remoteConnect(){
        LogUtil.i("TcpClient2","isconnect == ${mTcpClient2!!.connectStatus}")
        // The command is a prefix plus lock_id: "4_" for a Wi-Fi lock on the delay route,
        // otherwise "3_", and always "5_" when lora_id is not "0". For example, lock_id 27 with a
        // gateway sends "5_27".
        var str = if (isWifi == 1 && syncWay == SYNC_DELAY){
            "4_"
        }else{
            "3_"
        }
        if (lora_id !="0"){//有网关
            str = "5_"
        }
        // Connects first when the client is not connected; otherwise sends over the open
        // connection.
        if (!mTcpClient2!!.connectStatus){
            mTcpClient2!!.connectServerAndSendData(str+lock_id)
        }else{
            mTcpClient2!!.sendData(str+ lock_id)
        }
        // Each call posts its own 30000 ms timer; remoteFail does nothing if a reply already set
        // isRemoteSuccess or the activity is gone.
        findViewById<TextView>(R.id.tv_tittle).postDelayed({
            remoteFail()
        },30000)
    }

    //远程检查时间过长，告知用户远程操作失败
    fun remoteFail(){
        // On timeout, the TCP client is released and page 1 is reloaded before the failure
        // message.
        if (!isRemoteSuccess && isAlive){
            cancelProgressDialog()
            mTcpClient2!!.release()
            page=1
            pageSize=15
            mList!!.clear()
            presenter.getPwdList(uid!!,mac_id!!,page,pageSize)
            Toast.makeText(this,getString(R.string.operation_failed),Toast.LENGTH_SHORT).show()
        }
    }

    override fun showSuccess(msg: String) {
        // With the gateway route, or the delay route on a Wi-Fi lock, a gateway sync is run. With
        // BLE, only a young limited password needs syncByBle. Every other case just reloads page
        // 1.
        if (syncWay == SYNC_BY_GATEWAY){
            gatewaySync()
        }else if (syncWay == SYNC_BY_BLE){
            if (isDeletePwdIsCustom|| isLimitPwdCreateOver24){//自定义密码,或者创建密码时间超过24小时，删除直接刷新
                refreshAndGetList()
            }else{//需要通知锁删除本地密码
                syncByBle()
            }
        }
        else if (syncWay == SYNC_DELAY){
            if (isWifi == 1) gatewaySync() else refreshAndGetList()//同步之后来调远程接口来拿到最新的数据
        }
        else{
            refreshAndGetList()
        }
    }

    /**
     * Same reload as the other paths: first page, fixed size, list cleared so showPwdList does not
     * append to stale rows.
     */
    private fun refreshAndGetList() {
        page=1
        pageSize=15
        mList!!.clear()
        presenter.getPwdList(uid!!,mac_id!!,page,pageSize)
    }

    override fun notifySuccess() {
        //同步之后重新请求一下最新数据
        page=1
        pageSize=15
        mList!!.clear()
        presenter.getPwdList(uid!!, mac_id!!,page,pageSize)
    }

    override fun deleteSuccess(id: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Flips the local flag instead of refetching; this matches the inverse value sent in the swipe
     * handler.
     */
    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        mList!![position].is_coercion = if (mList!![position].is_coercion==0) 1 else 0
        adapter!!.notifyItemChanged(position)
    }



    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }


    //设置手机蓝牙
    fun setBleOn(){
        try {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            this.startActivityForResult(intent, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Cleared in onDestroy so the delayed remoteFail does not touch the released client or the
     * views.
     */
    var isAlive = true//activity 是否还存活

    var result: String = ""

    /**
     * Records handed to writeIntoDevice: the full delete list on the single-notify path, or one
     * queued record at a time on the batch path.
     */
    var info: ArrayList<LockInfo>? = ArrayList()

    /**
     * Index into overLengthList; see the success branch of acceptEvent for how it advances.
     */
    var order = 0//当前的下标

    /**
     * Set only by a what 1001 reply from the TCP handler.
     */
    var isRemoteSuccess = false//是否收到远程返回的消息

    private var isDelete = false

    /**
     * Created on first use in remoteCheckByTcp and released on destroy or after an error reply.
     */
    var mTcpClient2: TcpClient2? = null//远程调用
    var dataLength = 0
    override fun onDestroy() {
        super.onDestroy()
        // Stops pending remote timers from acting once the screen is gone.
        isAlive = false
        adapter?.recycleListener()
        if (mTcpClient2!=null){
            mTcpClient2!!.release()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The flag is cleared before reloading, so one data change causes one reload of whichever
        // tab is shown.
        if (MyApp.isDataChangeNeedUpdateList){//List的数据发生更新，需要重新去拉取数据
            MyApp.isDataChangeNeedUpdateList = false
            showProgressDialog("")
            if (isAdmin==0) {
                mList!!.clear()
                page = 1
                pageSize = 15
                presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
            }
            else{
                refresh()
            }
        }
    }


    /**
     *
     * 关于蓝牙所需的代码
     *
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Runs on the main thread. Scan and connect failures, unsupported BLE and a failed write
        // all show the BLE error dialog; a disconnect only closes the progress dialog.
        when (notify.type) {
            Constants.BLE_SPPORT -> MyApp.instance!!.startScanBle(mac, this.localClassName)
            Constants.BLE_UNSPPORTS -> showBleWorngDialog(false) ///打开蓝牙
            Constants.BLE_SCAN_FAIL -> showBleWorngDialog(false)
            Constants.BLE_SCAN_SUCCESS ->{
            }

            Constants.BLE_CONNECT_SUC -> {

                // After connecting, single-notify mode sends the notify and batch mode writes
                // info. An empty info shows the error dialog. The 200 ms sleep blocks the main
                // thread.
                if (info!!.isNotEmpty()) {
                    Thread.sleep(200)
                    if (isSingleNoteSync){
                        MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                    }else{
                        MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice,
                            info!!,
                            Constants.BLE_SYNC_MANAGER_SUC,
                            Constants.BLE_SYNC_MANAGER_FAIL
                        )
                    }
                } else {
                    showBleWorngDialog(false)
                }
            }

            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }

            Constants.BLE_SYNC_MANAGER_SUC -> {

                showProgressDialog("添加中")
                // Only the event for the last packet of a write moves the queue on.
                if (notify.currentPro == notify.totalPro) {

                    if (notify.currentPro == notify.totalPro){

                        if (order == overLengthList!!.size) {
                            presenter3.syncNotify(uid!!,lock_id.toString())//同步完成后告知服务器
                        }

                        // Example with 3 queued records: the sync call wrote element 0 with order
                        // 1. Successes move order to 2 and 3, writing elements 1 and 2. The third
                        // success finds order equal to 3, notifies the server and bumps order to
                        // 4, after which later events do nothing.
                        if(overLengthList!!.size > 0 && order < overLengthList!!.size){
                            order += 1
                            info!!.clear()
                            info!!.add(overLengthList!![order - 1])
                            Thread.sleep(1000)//延时1秒
                            MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice,
                                info!!,
                                Constants.BLE_SYNC_MANAGER_SUC,
                                Constants.BLE_SYNC_MANAGER_FAIL
                            )
                        }else{
                            order += 1
                        }
                    }
                }
            }
            Constants.BLE_SYNC_MANAGER_FAIL -> showBleWorngDialog(false)//配置错误
            Constants.BLE_NOTIFY_FAIL  -> {
                cancelProgressDialog()
            }
            // Once the notify succeeds, info is written with the add-password result codes.
            Constants.BLE_NOTIFY_SUC -> {
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    info!!,
                    Constants.BLE_ADD_PSWD_SUC,
                    Constants.BLE_ADD_PSWD_FAIL
                )
            }

            Constants.BLE_ADD_PSWD_SUC -> {

            }
            Constants.BLE_ADD_PSWD_FAIL -> {

                showBleWorngDialog(false)
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_DATA -> {
                // Only used in single-notify mode: the reply bytes are turned into hex and
                // compared with two fixed strings. A match confirms the removal to the server with
                // an extra flag 1; any other reply shows the error dialog.
                if (isSingleNoteSync){//锁里面返回一个指令，确认后回调删除
                    val byteData = notify.byteData
                    val data =  ByteTool.bytesToHex(byteData!!)
                    LogUtil.i("api","data == $data")
                    if (data == "4c000b020a0103020067a9" || data == "4c000b020a010302062ea8"){
                        cancelProgressDialog()
                        presenter1.passwordCallback(uid!!,device!!.mac_id,deleteId,"remove",1)
                    }else{
                        showBleWorngDialog(false)
                    }

                }
            }
        }
    }




    override fun onPause() {
        super.onPause()
        // Leaving the foreground drops the BLE link and the EventBus registration, so pending BLE
        // steps stop; deletePasswordFinish and sync register again when needed.
        if(BleManager.getInstance().isBlueEnable){
            MyApp.instance!!.disConnectBle()
        }
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)//手动解绑
    }

}
