/*
 * Shows a lock's room cards in two tabs: a paged normal list loaded through CardManagePresenter
 * and an unpaged authorised list loaded through GPresenter, with a swipe menu on normal rows to
 * delete a card or toggle its coercion flag. A delete takes one of several routes, picked from the
 * launching intent's flags and the chosen sync way: presenting and rewriting the physical NFC
 * card, writing LockInfo records to the lock over Bluetooth and waiting for EventBus
 * notifications, or a server or gateway request followed by a TCP request whose reply is awaited
 * for 30 seconds. Fields such as deletePosition, deleteCardId, deleteNum, infos, info and
 * overLengthList carry state between the user action, presenter callbacks and Bluetooth events, so
 * each must be set before the callback that reads it. EventBus is registered only when a Bluetooth
 * delete or batch sync starts, and it is unregistered in onPause.
 */
package com.rennovo.xyyd.activity

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.CardAdapter
import com.rennovo.xyyd.adapter.GCAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.BaseNfcActivity
import com.rennovo.xyyd.bean.CardInfo
import com.rennovo.xyyd.bean.GBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.NfcWriteBean
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.CardManagePresenter
import com.rennovo.xyyd.mvp.presenter.GPresenter
import com.rennovo.xyyd.mvp.presenter.NfcPresenter
import com.rennovo.xyyd.mvp.presenter.ReadCardPresenter
import com.rennovo.xyyd.mvp.presenter.RecordPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.CardManageView
import com.rennovo.xyyd.mvp.view.GView
import com.rennovo.xyyd.mvp.view.NfcView
import com.rennovo.xyyd.mvp.view.ReadCardView
import com.rennovo.xyyd.mvp.view.RecordView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.NfcUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.rennovo.xyyd.view.WrapContentLinearLayoutManager
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem

import java.math.BigInteger
import java.util.Locale

import kotlinx.android.synthetic.main.activity_card_manager.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements six presenter view contracts, so every presenter attached in initView delivers its
 * results to the callbacks below.
 */
class CardManagerActivity : BaseNfcActivity(), CardManageView.View, GView.View, ReadCardView.View, SyncView.View, NfcView.View, RecordView.View {
    var adapter: CardAdapter? = null
    var gAdapter: GCAdapter? = null
    /**
     * Used only to ignore taps on the tab that is already selected; isAdmin decides which list,
     * paging and swipe menu apply.
     */
    var nowShowPosition: Int = 0//当前展示的是普通钥匙还是授权钥匙，0普通钥匙，1授权钥匙
    var is_admin: Int = 0//是否可查看授权钥匙，1可查看，0不可查看
    var is_show: Int = 0//是否可设置0否，1是
    var uid: Int? = 0//用户id
    var manage_id: Int? = 0//管理员id
    var mac_id: String? = ""//mac_id
    var isWifi: Int = 0//isWifi:是否有wifi功能 0否 1是
    var lora_id: String? = ""//lora_id
    var bluetooth: String? = ""//蓝牙鉴权
    var isAccessControl : Int = 0//门口机
    var isLadder : Int? = 0//是否有梯控
    /**
     * Set on a tab switch so that the next list delivery attaches its adapter to the recycler view
     * again; cleared once that is done.
     */
    var isNeedRecyclerChangeAdapter: Boolean = false//判断是否需要改变adapter
    /**
     * Every reload resets this to 1 and pageSize to 15, and load-more increments it.
     */
    var page = 1//普通钥匙页码
    var pageSize = 15//分页的条数
    /**
     * Set by showNormal (0) and showAdmin (1); 0 enables paging, the swipe menu and the refresh
     * path through getCardList.
     */
    var isAdmin: Int = 0//展示的是普通钥匙还是授权钥匙
    /**
     * Holds every normal page loaded so far; showCardList appends to it, so callers clear it
     * before asking for page 1.
     */
    var list: MutableList<CardInfo> = ArrayList()
    var dataLength: Int = 0
    var mTcpClient2: TcpClient2? = null
    var lock_id: Int = 0//锁id
    var manage_uid: Int = 0//锁的主人userId
    var isGate : Int = 0//isGate:是否有门禁功能 0无 1有
    var mac = ""//mac地址
    /**
     * -1 means no row is waiting to be removed; every removal checks the index against list.size
     * and resets it to -1 afterwards.
     */
    var deletePosition: Int = -1//删除的position
    var cardId: Int = 0//cardId
    /**
     * s and e are only passed on to AddCardActivity, where the !! requires both extras to be
     * present.
     */
    private var s : String? = ""//休眠时间开始
    private var e : String? = ""//休眠时间结束
    var isDelete = false
    var isStart = false

    fun useRefreshApi() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_card_manager
    }

    /**
     * mac_id and bluetooth must be present in the intent, because the !! below throws if they are
     * null.
     */
    override fun initIntentData(intent: Intent) {
        is_show = intent.getIntExtra("show", 0)//0 不可以设置 1可以设置
        manage_id = intent.getIntExtra("manage_id", 0)//管理员id
        mac_id = intent.getStringExtra("mac_id")//mac_id
        bluetooth = intent.getStringExtra("bluetooth")//蓝牙
        is_admin = intent.getIntExtra("is_admin", 0)//是否可查看授权钥匙，1可查看，0不可查看
        lock_id = intent.getIntExtra("lock_id",0)//锁id
        manage_uid = intent.getIntExtra("manage_uid",0)//锁的主人id
        isWifi = intent.getIntExtra("isWifi",0)//是否有wifi模块
        lora_id = intent.getStringExtra("lora")//loraId
        isAccessControl = intent.getIntExtra("isAccessControl",0)
        isLadder = intent.getIntExtra("isLadder",0)
        mac = mac_id!!.replace("FALSE", "00")//mac地址
        isGate = intent.getIntExtra("isGate",0)//是否有门禁功能
        s = intent.getStringExtra("s")//休眠时间
        e = intent.getStringExtra("e")//休眠时间结束
        //对COS的mac地址的修改
        if (bluetooth!!.contains("COS")){
            // Reverses the colon-separated groups: "AA:BB:CC" becomes "CC:BB:AA:" in the buffer,
            // and the substring drops the trailing colon. An empty mac gives ":" and then "".
            val splitStr = mac.split(":")
            val stringBuffer = StringBuffer()
            splitStr.reversed().forEach {
                stringBuffer.append(it)
                stringBuffer.append(":")
            }
            var str = stringBuffer.toString()
            str = str.substring(0,str.length-1)
            mac = str
        }
    }

    /**
     * Lazily created; initView attaches every presenter before any request is made.
     */
    val presenter: CardManagePresenter by lazy { CardManagePresenter() }
    val presenter2: GPresenter by lazy { GPresenter() }
    val presenter3: ReadCardPresenter by lazy { ReadCardPresenter() }
    val presenter4: SyncPresenter by lazy { SyncPresenter() }
    val presenter5: NfcPresenter by lazy { NfcPresenter() }
    val presenter6: RecordPresenter by lazy { RecordPresenter() }

    var isNfcOn = false
    var deleteNum = ""//删除的物理单元

    override fun initView() {
        extendView(naviView)
        //P 层绑定 V 层
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        presenter6.attachView(this)
        //普通钥匙与授权钥匙切换
        ll_admin.setOnClickListener {
            // Users without view permission (is_admin 0) cannot open the authorised tab.
            if (is_admin == 0) return@setOnClickListener
            if (nowShowPosition != 1) {
                isNeedRecyclerChangeAdapter = true
                nowShowPosition = 1
                showAdmin()
            }
        }
        ll_normal.setOnClickListener {
            if (nowShowPosition != 0) {
                nowShowPosition = 0
                isNeedRecyclerChangeAdapter = true
                showNormal()
            }
        }
        //设置删除时候对应的逻辑判断
        syncListener = object:BaseActivity.SyncListener{
            override fun onChoose() {
                if (isWifi == 1&& syncWay == SYNC_DELAY){
                    showProgressDialog("")
                    presenter.deleteCardInAccessControl(uid!!, deleteCardId)
                }else{
                    if (syncWay == SYNC_BY_GATEWAY){
                        //用网关同步
                        presenter.deleteCardInGateway(uid!!, deleteCardId)
                    }else{//用蓝牙同步
                        showProgressDialog("")
                        presenter.deleteCard(uid!!, deleteCardId)
                    }
                }
            }
        }
        // If Bluetooth is off, asks the system to turn it on before any Bluetooth sync is
        // attempted.
        if(BluetoothAdapter.getDefaultAdapter().state == BluetoothAdapter.STATE_OFF){
            setBleOn()
        }
        // Every presenter call below uses this id with !!; when nothing is stored it is 0.
        uid = UserPreference.getInt(UserPreference.USERID,0)
        iv_back.setOnClickListener { finish() }
        tv_tittle.text = getString(R.string.room_card)
        //隐藏添加按钮
        iv_add.visibility = View.GONE
        //布置添加按钮
        tv_add.setOnClickListener {
            // Forwards the whole lock context to AddCardActivity unchanged; s and e use !!, so
            // both intent extras must have been supplied.
            val bundle = Bundle()
            bundle.putInt("manage_id", manage_id!!)
            bundle.putString("mac_id", mac_id!!)
            bundle.putString("bluetooth", bluetooth)
            bundle.putInt("is_admin", is_admin)
            bundle.putInt("lock_id", lock_id)
            bundle.putInt("manage_uid", manage_uid)
            bundle.putString("lora",lora_id)
            bundle.putInt("isGate",isGate)
            bundle.putInt("isWifi",isWifi)
            bundle.putInt("isAccessControl",isAccessControl)
            bundle.putInt("isLadder",isLadder!!)
            bundle.putInt("show",is_show)
            bundle.putString("s",s!!)
            bundle.putString("e",e!!)
            goPage(AddCardActivity::class.java, bundle)
        }
        //设置recyclerview
        recyclerView.layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Builds a menu only on the normal tab. Item 0 deletes and item 1 toggles coercion, and
        // the click listener below relies on this order through menuBridge.position. A viewType of
        // 0 labels item 1 as setting coercion and any other value as cancelling it.
        recyclerView.setSwipeMenuCreator { _, swipeRightMenu, viewType ->
            if (isAdmin == 0) {
                val width = AndroidSizeUtil.dp2px(this, 80F)
                val height = AndroidSizeUtil.dp2px(this, 94F)
                val deleteItem = SwipeMenuItem(this)
                        .setBackground(R.color.red)
                        .setText(getString(R.string.reset))
                        .setTextColor(Color.WHITE)
                        .setTextSize(18)
                        .setWidth(width)
                        .setHeight(height)
                swipeRightMenu!!.addMenuItem(deleteItem)
                deleteItem.text = getString(R.string.delete)
                //胁迫钥匙
                val width2 = AndroidSizeUtil.dp2px(this, 140F)
                val coercion = SwipeMenuItem(this)
                        .setBackground(R.color.colorPrimary)
                        .setText(getString(R.string.reset))
                        .setTextColor(Color.WHITE)
                        .setTextSize(18)
                        .setWidth(width2)
                        .setHeight(AndroidSizeUtil.dp2px(this, 94F))
                swipeRightMenu.addMenuItem(coercion)
                coercion.text = if (viewType == 0) getString(R.string.set_as_coercion) else getString(R.string.cancel_coercive_mode)
            }
        }
        //左右菜单点击
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            val adapterPosition = menuBridge!!.adapterPosition
            // A stale swipe can report a position after a refresh has emptied or shortened the
            // list, so such clicks are dropped.
            if (list.isEmpty() || adapterPosition >= list.size) return@setSwipeMenuItemClickListener
            val cardInfo = list[adapterPosition]
            LogUtil.i("api", "uid = $uid  card = ${cardInfo.card_id}")
            menuBridge.closeMenu()
            if (menuBridge.position == 0) {
                deletePosition = adapterPosition
                // NFC cards are deleted through the card itself: the number is kept in deleteNum,
                // reading starts, and isNfcOn lets onResume restart reading. The flow continues in
                // idGet once a card is presented.
                if (cardInfo.is_nfc == 1) {
                    deleteNum = cardInfo.card_num
                    initNfc()
                    isNfcOn = true
                    initListener()
                    showNfcDialog()
                } else {
                    deleteCardId = cardInfo.card_id
                    // Cards on a lock with a LoRa id skip the sync-way dialog and go straight to
                    // the access-control delete. A null lora_id also differs from "0" and takes
                    // this route.
                    if (lora_id != "0"){
                        showProgressDialog("")
                        presenter.deleteCardInAccessControl(uid!!,deleteCardId,1)
                    }else{
                        showSyncDialog(SYNC_DELETE,isGate,isAccessControl,isWifi,is_show)
                    }
                }
            } else {//胁迫钥匙
                // Sends the opposite of the current flag, so is_coercion 1 sends 0 and anything
                // other than 0 sends 0. The adapter position comes back in
                // setCoercionStatusSuccess.
                val status = if (cardInfo.is_coercion == 0) 1 else 0//0非胁迫钥匙  1胁迫钥匙
                presenter6.setCoercionStatus(uid!!, 0, 0, 0, cardInfo.card_id, status, adapterPosition)
            }

        }
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // The refresh animation is finished at once; the progress shows through the list being
        // cleared and reloaded from page 1 on the normal tab, or through refresh() on the
        // authorised tab.
        smartRefresh.setOnRefreshListener {
            it.finishRefresh()
            if (isAdmin == 0) {//普通锁
                page = 1
                pageSize = 15
                list.clear()
                adapter?.notifyDataSetChanged()
                presenter.getCardList(uid!!, manage_id!!, page, pageSize)
            } else {//授权
                refresh()
            }
        }
        smartRefresh.setOnLoadMoreListener {
            // page also rises on the authorised tab, where no request is sent; showNormal resets
            // it to 1 before the normal list is loaded again.
            page++
            if (isAdmin == 0) {//普通锁
                presenter.getCardList(uid!!, manage_id!!, page, pageSize)
            }
            it.finishLoadMore()
        }
        //发起请求
        presenter.getCardList(uid!!, manage_id!!, page, pageSize)
    }

    /**
     * When an NFC delete was waiting, reading restarts after the activity comes back to the front,
     * and the flag is cleared so this happens once.
     */
    override fun onResume() {
        super.onResume()
        if (isNfcOn) {
            isNfcOn = false
            initNfc()
        }
    }

    /**
     * The dialog is built once and reused; its cancel button also clears isNfcOn, so onResume no
     * longer restarts reading.
     */
    fun showNfcDialog() {
        if (dialog == null) {
            dialog = Dialog(this, R.style.TransparentDialog)
            val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_nfc, null)
            view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                dialog!!.dismiss()
                isNfcOn = false
            }
            dialog!!.setContentView(view)
            dialog!!.show()
        } else {
            dialog!!.show()
        }

    }

    /**
     * NFC callbacks run in this order: idGet checks the card and asks the server for write data,
     * write() prepares cardInfo and starts a read, readNum fills in the sync data and writes, and
     * nfcFinish completes the delete.
     */
    fun initListener() {
        setListener(object : NfcListener {
            override fun onEncode(isFinish: Boolean) {

            }

            override fun nfcOn() {

            }

            override fun idGet(id: String) {
                // The comparison ignores case, so "a1b2" matches "A1B2"; when deleteNum is empty
                // every card is rejected.
                if (!Util.isEmpty(deleteNum) && id.toUpperCase(Locale.ROOT) == deleteNum.toUpperCase(Locale.ROOT)) {
                    presenter3.quitCardDecode(uid!!)
                } else {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.card_wrong), Toast.LENGTH_SHORT).show()
                }
            }

            // Non-ladder locks first report syncDataAfterAdd through updateCheckData and finish in
            // updateSuccess; ladder locks finish here directly.
            override fun nfcFinish() {
                if (isLadder == null || isLadder != 1){
                    presenter5.updateCheckData(uid!!,deleteNum,syncDataAfterAdd)
                }else{
                    presenter3.quitCardDecodeSyntony(uid!!, deleteNum)
                    deleteNum = ""
                    if (dialog != null) {
                        isNfcOn = false
                        dialog!!.dismiss()
                    }
                }
            }

            override fun readNum(number: String) {
                LogUtil.i("api", "number == $number")
                // Parses the number as hex, adds one and prints it back as upper-case hex: "0F"
                // becomes "10", and "FF" becomes "100". A non-hex string throws.
                val finalCardNum = (number.toBigInteger(16) + BigInteger.ONE).toString(16).toUpperCase(Locale.ROOT)
                // cardInfo is filled by write(); without it there is nothing to write, and entry 0
                // is the one that receives the new sync data.
                if (cardInfo.isEmpty()) return
                syncDataAfterAdd = NfcUtil.dataRepair(finalCardNum)//同步数据
                cardInfo[0].syncdata = syncDataAfterAdd
                writeDataInSameSectionAndSetSkip(key,cardInfo,0)
            }

            // Each known NFC error code maps to its own message, and any other code shows the
            // generic error.
            override fun onError(code: Int) {
                if (code == NFC_NOT_SUPPORT) {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.nfc_not_support), Toast.LENGTH_SHORT).show()
                } else if (code == NFC_KEY_WRONG) {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.nfc_card_read_fail), Toast.LENGTH_SHORT).show()
                } else if (code == NFC_CARD_WRONG) {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.not_your_card), Toast.LENGTH_SHORT).show()
                } else if (code == NFC_CARD_TYPE_WRONG) {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.non_m1_card), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Clears both lists so no rows from either tab remain, then requests the authorised list with
     * argument 3.
     */
    fun refresh() {
        gList.clear()
        list.clear()
        adapter?.notifyDataSetChanged()
        gAdapter?.notifyDataSetChanged()
        presenter2.getPassList(uid!!, manage_id!!, 3)
    }


    /**
     * Resets paging and clears both lists before loading page 1; the progress dialog is closed by
     * showCardList or showError.
     */
    fun showNormal() {
        showProgressDialog("")
        isAdmin = 0
        tv_normal.textSize = 16F
        tv_admin.textSize = 14F
        tv_normal.typeface = Typeface.DEFAULT_BOLD
        tv_admin.typeface = Typeface.DEFAULT
        v_normal.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        page = 1
        pageSize = 15
        list.clear()
        gList.clear()
        adapter?.notifyDataSetChanged()
        gAdapter?.notifyDataSetChanged()
        presenter.getCardList(uid!!, manage_id!!, page, pageSize)
    }

    fun showAdmin() {
        showProgressDialog("")
        isAdmin = 1
        tv_normal.textSize = 14F
        tv_admin.textSize = 16F
        tv_normal.typeface = Typeface.DEFAULT
        tv_admin.typeface = Typeface.DEFAULT_BOLD
        v_normal.visibility = View.INVISIBLE
        v_admin.visibility = View.VISIBLE
        refresh()
    }

    override fun showCheckDataStatus(status: Int) {
    }


    /**
     * Load-more stays on only while pages remain: for current_page 2 and last_page 2 it is turned
     * off. The empty image depends on all rows gathered so far, not just this page.
     */
    override fun showCardList(list: BaseList<CardInfo>) {
        cancelProgressDialog()
        if (list.current_page >= list.last_page) {
            smartRefresh.setEnableLoadMore(false)
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        this.list.addAll(list.data)
        if (this.list.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        if (adapter == null) {
            adapter = CardAdapter(this, this.list)
            recyclerView.adapter = adapter
        } else {
            if (isNeedRecyclerChangeAdapter) {
                isNeedRecyclerChangeAdapter = false
                recyclerView.adapter = adapter
            }
            adapter!!.notifyDataSetChanged()
        }
        // A delivery keeps the wrap-content layout manager set in initView (and its scroll
        // position); only after the authorised tab replaced it is one set again.
        if (recyclerView.layoutManager !is WrapContentLinearLayoutManager)
            recyclerView.layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun showInfo(list: List<UserInfo>) {

    }

    /**
     * Routes other than Bluetooth only confirm the delete with the server. Over Bluetooth the
     * records are kept in infos, and isSingleNotSync makes the connect and notify events treat
     * them as a single delete. When globalConnect returns true notifyData is called at once;
     * otherwise the BLE_CONNECT_SUC event picks up infos.
     */
    override fun deleteCard(info: List<LockInfo>, card_id: Int) {
        if (syncWay != SYNC_BY_BLE){
            presenter.deleteCallback(uid!!,deleteCardId,"remove")
        }else{
            infos.clear()
            infos.addAll(info)
            cardId = card_id
            //开始同步
            isSingleNotSync = true
            showProgressDialog("")
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
        }
    }

    /**
     * Writes the records with the add-password result codes after a 200 ms pause when
     * globalConnect returns true; with no records the progress dialog is closed instead.
     */
    override fun syncCard(info: List<LockInfo>) {
        infos.clear()
        infos.addAll(info) //插入要同步的管理员
        if (MyApp.instance!!.globalConnect(mac, localClassName)){
            if (infos.isNotEmpty()){
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,infos,Constants.BLE_ADD_PSWD_SUC,
                        Constants.BLE_ADD_PSWD_FAIL)
            }else{
                cancelProgressDialog()
            }
        }
        isStart = true
        isDelete = false
        if (infos.isNotEmpty()) showProgressDialog(getString(R.string.sync_in))
    }

    override fun remoteCheck() {
        showProgressDialog("")
        remoteCheckByTcp()
    }

    /**
     * The authorised list replaces gList as a whole and has no paging, so load-more is turned off.
     * Its plain layout manager is swapped back by the next showCardList.
     */
    override fun showPass(list: List<GBean>) {
        cancelProgressDialog()
        gList.clear()
        gList.addAll(list)
        if (gList.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        smartRefresh.setEnableLoadMore(false)
        if (gAdapter == null) {
            gAdapter = GCAdapter(this, gList)
            recyclerView.adapter = gAdapter
        } else {
            if (isNeedRecyclerChangeAdapter) {
                isNeedRecyclerChangeAdapter = false
                recyclerView.adapter = gAdapter
            }
            gAdapter!!.notifyDataSetChanged()
        }
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        gAdapter!!.notifyDataSetChanged()
    }


    val gList: MutableList<GBean> = ArrayList()

    /**
     * Non-ladder locks get two entries, the server's section with its sync data and 54 with a zero
     * string, and a read is started first so that readNum can fill in entry 0. Ladder locks get
     * only the 60 entry and write it at once with argument 2.
     */
    override fun write(bean: NfcBean) {
        if (isLadder == null || isLadder != 1){
            cardInfo.clear()
            cardInfo.add(NfcWriteBean(bean.section!!, bean.syncdata!!))
            cardInfo.add(NfcWriteBean(54, "00000000000000000000000000000000"))
            key = bean.key!!
            readData(bean.key!!, bean.section!!)
        }else{
            cardInfo.clear()
            cardInfo.add(NfcWriteBean(60, "00000000000000000000000000000000"))
            key = bean.key!!
            writeDataInSameSectionAndSetSkip(key,cardInfo,2)
        }
    }

    override fun writeData(bean: NfcBean, order: Int) {
        TODO("Not yet implemented")
    }

    override fun cardType(isOut: String) {
        TODO("Not yet implemented")
    }

    override fun showOrder(order: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Called after updateCheckData succeeds. Clearing deleteNum makes any later scan fail the
     * idGet check until a new NFC delete begins.
     */
    override fun updateSuccess() {
        presenter3.quitCardDecodeSyntony(uid!!, deleteNum)
        deleteNum = ""
        if (dialog != null) {
            isNfcOn = false
            dialog!!.dismiss()
        }
    }

    override fun deleteSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    var dialog: Dialog? = null

    /**
     * Flips the local flag the same way the request did and redraws only that row, at the position
     * passed on from the swipe handler.
     */
    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        list[position].is_coercion = if (list[position].is_coercion == 0) 1 else 0
        adapter!!.notifyItemChanged(position)
    }

    /**
     * true for a single delete, false for a batch sync; BLE_CONNECT_SUC and BLE_NOTIFY_DATA decide
     * on it.
     */
    var isSingleNotSync = false//单个钥匙添加判断
    /**
     * 1-based count of batch entries sent so far; sync() sets it to 1 once the first entry is
     * queued.
     */
    var order = 0//同步优先级
    var overLengthList : ArrayList<LockInfo> = ArrayList()//批量同步钥匙

    /**
     * Any presenter error closes the progress dialog, so a failed request does not leave it open.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


    /**
     * Gateway, and Wi-Fi with delayed sync, continue with gatewaySync; every other way removes the
     * pending row at once.
     */
    override fun showSuccess(msg: String) {
        if (syncWay == SYNC_BY_GATEWAY) {//用网关同步
            gatewaySync()
        } else if (syncWay == SYNC_BY_BLE){
            if (deletePosition != -1 && deletePosition < list.size) {
                list.removeAt(deletePosition)
                adapter!!.notifyItemRemoved(deletePosition)
                deletePosition = -1
            }
            cancelProgressDialog()
        }else if (syncWay == SYNC_DELAY){
            if (isWifi == 1){//wifi同步
                gatewaySync()
            }else{
                if (deletePosition != -1 && deletePosition < list.size) {
                    list.removeAt(deletePosition)
                    adapter!!.notifyItemRemoved(deletePosition)
                    deletePosition = -1
                }
                cancelProgressDialog()
            }
        } else {
            if (deletePosition != -1 && deletePosition < list.size) {
                list.removeAt(deletePosition)
                adapter!!.notifyItemRemoved(deletePosition)
                deletePosition = -1
            }
            cancelProgressDialog()
        }
    }

    /**
     * Records for a single delete; BLE_NOTIFY_SUC clears them after writing so that a repeated
     * notification does not send them twice.
     */
    var infos : ArrayList<LockInfo> = ArrayList()//同步的钥匙
    /**
     * Holds one batch entry at a time, taken from overLengthList.
     */
    var info : ArrayList<LockInfo> = ArrayList()//插入节点同步的钥匙

    var deleteCardId :Int = -1//删除的id
    var syncDataAfterAdd = ""
    /**
     * The third argument is 0 for Wi-Fi locks and 1 otherwise.
     */
    fun gatewaySync() {
        showProgressDialog("")
        presenter4.syncPwdAndCard(uid!!, lock_id , if (isWifi == 1) 0 else 1,0,isWifi)
    }

    fun syncByBle(){
        showProgressDialog("")
        presenter4.syncManager(uid!!,lock_id.toString())
    }

    /**
     * The shared flag is cleared before reloading, so one change triggers just one reload.
     */
    override fun onRestart() {
        super.onRestart()
        if (MyApp.isDataChangeNeedUpdateList) {
            MyApp.isDataChangeNeedUpdateList = false
            showProgressDialog("")
            if (isAdmin == 0) {//普通锁
                page = 1
                pageSize = 15
                list.clear()
                adapter?.notifyDataSetChanged()
                presenter.getCardList(uid!!, manage_id!!, page, pageSize)
            } else {//授权
                refresh()
            }
        }
    }

    /**
     * Registration is redone by deleteCard and sync(updateData) the next time a Bluetooth
     * operation starts.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }


    var cardInfo = ArrayList<NfcWriteBean>()
    var key = ""

    /**
     * Handles Bluetooth events on the main thread. Which branch acts depends on isSingleNotSync
     * and on which pending list (info or infos) holds records.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        when (notify.type) {
            Constants.BLE_SPPORT -> {//蓝牙开启
                MyApp.instance!!.startScanBle(mac, localClassName)//搜索设备
            }
            Constants.BLE_UNSPPORTS -> {//手机不支持蓝牙
                showBleWorngDialog(false)
            }
            Constants.BLE_SCAN_FAIL -> {//搜索失败
                showBleWorngDialog(false)
            }
            Constants.BLE_SCAN_SUCCESS -> {//搜索成功
            }
            // isSingleNotSync picks which pending list a connection serves: the batch (info) or a
            // single delete (infos), so a batch list left over from an earlier sync does not block
            // a single delete. If the list it picks is empty, the connection is treated as an error.
            Constants.BLE_CONNECT_SUC -> {
                LogUtil.i("api","is info isEmpty == ${info.isEmpty()} is infos isEmpty == ${infos.isEmpty()} isSingleNoteSync == $isSingleNotSync")
                if (info.isNotEmpty() && !isSingleNotSync){
                    if (!isSingleNotSync){
                        Thread.sleep(200)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info,
                                Constants.BLE_SYNC_MANAGER_SUC,Constants.BLE_SYNC_MANAGER_FAIL)
                    }
                }else if (infos.isNotEmpty()){
                    if (isSingleNotSync){
                        Thread.sleep(200)
                        MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                    }
                }else{
                    showBleWorngDialog(false)
                }
            }
            Constants.BLE_CONNECT_FAIL -> {//蓝牙连接失败
                showBleWorngDialog(false)
            }
            Constants.BLE_CONNECT_DISCON ->{
                cancelProgressDialog()
            }
            // Acts only when a write is complete (currentPro equals totalPro). With 3 entries and
            // order 1: send entry 1, order 2; send entry 2, order 3; then order equals 3, so
            // syncNotify runs and order becomes 4, and later events neither send nor notify again.
            Constants.BLE_SYNC_MANAGER_SUC ->{
                showProgressDialog("添加中")
                if (notify.currentPro == notify.totalPro && notify.currentPro == notify.totalPro){
                    if (order == overLengthList.size){
                        presenter4.syncNotify(uid!!,lock_id.toString())
                    }
                    if (overLengthList.size > 0 && order < overLengthList.size){
                        order ++
                        info.clear()
                        info.add(overLengthList[order -1])
                        Thread.sleep(1000)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info,
                                Constants.BLE_SYNC_MANAGER_SUC,Constants.BLE_SYNC_MANAGER_FAIL)
                    }else{
                        order ++
                    }
                }
            }
            Constants.BLE_SYNC_MANAGER_FAIL -> {//同步失败
                showBleWorngDialog(false)
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
            // Once notifications are on, the single-delete records are written and then cleared.
            Constants.BLE_NOTIFY_SUC -> {//开启通知
                if (infos.isNotEmpty()){
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,infos,
                            Constants.BLE_ADD_PSWD_SUC,Constants.BLE_ADD_PSWD_FAIL)
                    infos.clear()
                }
            }
            Constants.BLE_ADD_PSWD_SUC -> {//添加密码成功
            }
            Constants.BLE_ADD_PSWD_FAIL -> {//添加密码失败
                showBleWorngDialog(false)
                cancelProgressDialog()
            }
            // Only single deletes read replies here. The reply bytes as hex are compared with two
            // fixed strings: a match confirms the delete with the server, and any other reply
            // shows the Bluetooth error dialog.
            Constants.BLE_NOTIFY_DATA ->{//开启通知数据传输
                if (isSingleNotSync){
                    val hexData = ByteTool.bytesToHex(notify.byteData!!)
                    LogUtil.i("api","data == $hexData")
                    if (hexData == "4c000b020a0103020067a9" || hexData == "4c000b020a010302062ea8") {//删除成功
                        cancelProgressDialog()
                        presenter.deleteCallback(uid!!,deleteCardId,"remove",1)
                    }else{
                        showBleWorngDialog(false)
                    }
                }
            }
        }
    }

    /**
     * Removes the pending row only if its index is still inside the list.
     */
    override fun showDeleteSuccess() {
        if (deletePosition != -1 && deletePosition < list.size) {
            list.removeAt(deletePosition)
            adapter!!.notifyItemRemoved(deletePosition)
            deletePosition = -1
        }
    }



    /**
     * Request code 1; if the request cannot be started, the exception is printed and nothing else
     * happens.
     */
    fun setBleOn() {
        try {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intent, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun update(updateData: BaseData<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * Starts a batch sync only when is_update is 1: the full list goes into overLengthList and the
     * first entry into info, with order set to 1. The remaining entries are sent from
     * BLE_SYNC_MANAGER_SUC, and if globalConnect returns false, BLE_CONNECT_SUC sends info.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        if (updateData.is_update == 1){//添加
            isSingleNotSync = false
            overLengthList.clear()
            order = 1
            overLengthList.addAll(updateData.sendLockData)
            info.clear()
            info.add(updateData.sendLockData[0])//插入节点同步的钥匙
            if (MyApp.instance!!.globalConnect(mac,localClassName)){
                if (info.isNotEmpty()){
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info,Constants.BLE_SYNC_MANAGER_SUC,
                            Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }
    }

    var isRemoteSuccess = false

    override fun sync() {//远程同步
        remoteCheckByTcp()
    }



    /**
     * Resets isRemoteSuccess so the timeout judges only this request. The client and its handler
     * are built once and reused. A 1001 message marks a reply; "1" removes the pending row after 2
     * seconds, and any other value shows its message and releases the client.
     */
    private fun remoteCheckByTcp() {
        isRemoteSuccess = false
        if (mTcpClient2 == null) {
            mTcpClient2 = TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == 1001) {
                        isRemoteSuccess = true
                        LogUtil.i("api", "data ==== ${msg.obj}")
                        when {
                            msg.obj == "1" -> {
                                tv_add.postDelayed({
                                    if (deletePosition != -1 && deletePosition < list.size) {
                                        list.removeAt(deletePosition)
                                        adapter!!.notifyItemRemoved(deletePosition)
                                        deletePosition = -1
                                    }
                                    cancelProgressDialog()
                                },2000)
                            }
                            msg.obj == "3" -> {
                                releaseAndToast(getString(R.string.gateway_disconnection))
                            }
                            msg.obj == "4" -> {
                                releaseAndToast(getString(R.string.the_door_lock_is_disconnected))
                            }
                            msg.obj == "5" -> {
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
        } else {
            remoteConnect()
        }

    }

    /**
     * Cleared in onDestroy so a timeout that fires later does nothing.
     */
    var isAlive = true
    private val remoteTimeout = Runnable { remoteFail() }

    /**
     * Releases the TCP client after a reply that is not a success.
     */
    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        if (mTcpClient2 != null)
            mTcpClient2!!.release()
    }

    /**
     * The message is a prefix plus the lock id: "3_" by default, "4_" for Wi-Fi with delayed sync,
     * and "5_" whenever lora_id is not "0", which overrides the others. For example, lock 12 on a
     * Wi-Fi delayed sync without LoRa sends "4_12".
     */
    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == ${mTcpClient2!!.connectStatus}")
        var data = "3_"
        if (isWifi == 1 && syncWay == SYNC_DELAY){
            data = "4_"
        }
        if (lora_id != "0"){
            data = "5_"
        }
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(data + lock_id)
        } else {
            mTcpClient2!!.sendData(data + lock_id)
        }
        // 30 秒内没有收到回复则视为失败
        // An earlier request's timeout is dropped, so it cannot judge this one.
        tv_tittle.removeCallbacks(remoteTimeout)
        tv_tittle.postDelayed(remoteTimeout, 30000)
    }

    /**
     * Acts only when no reply arrived within the 30 seconds and the activity still exists: it
     * releases the client and reloads page 1, so the list shows the server's current state.
     */
    fun remoteFail() {
        LogUtil.i("api", "isRemoteSuccess == $isRemoteSuccess ---- isAlive == $isAlive")
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            page = 1
            pageSize = 15
            list.clear()
            adapter?.notifyDataSetChanged()
            presenter.getCardList(uid!!,manage_id!!,page,pageSize)
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called after the batch sync is reported to the server; the list is reloaded from page 1 to
     * show the result.
     */
    override fun notifySuccess() {
        page = 1
        pageSize = 15
        list.clear()
        adapter?.notifyDataSetChanged()
        presenter.getCardList(uid!!,manage_id!!,page,pageSize)
    }

}
