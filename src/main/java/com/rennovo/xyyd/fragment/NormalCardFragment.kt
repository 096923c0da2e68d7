/*
 * Lets the user type or NFC-scan a card number for a lock, checks that it is 8 to 16 hex digits,
 * and sends it to the server through AddCardPresenter. The route depends on the host
 * AddCardActivity's syncWay, lora_id and Wi-Fi flag. Presenter callbacks finish the job in one of
 * two ways. One is over TCP, where remoteCheckByTcp sends a prefixed lock id and waits up to 30 s
 * for a reply code. The other is over Bluetooth, where EventBus Notify events drive the connect,
 * write and notify steps through the shared info and overLengthList lists. setId must run before
 * submitting, and a Bluetooth failure deletes the card from the server again.
 */
package com.rennovo.xyyd.fragment

import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.AddCardActivity
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.base.BaseNfcActivity
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddCardPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.AddCardView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

class NormalCardFragment : BaseFragment(), AddCardView.View, SyncView.View {
    /**
     * True while switch1 is on; switchOnView and switchOffView set it, and initView reads it to
     * decide whether the time bounds come from the TextViews.
     */
    var isTime = false
    var isRemote = false
    var cardId = 0
    var isStepTwo = false
    var lock_id = 0
    var isGateway = 0
    var isWifi = 0
    var mActivity: AddCardActivity? = null
    var mTcpClient2: TcpClient2? = null

    /**
     * 1-based count of overLengthList entries already written in a multi-record sync;
     * sync(updateData) sets it to 1 after queuing the first entry.
     */
    var order = 0
    var dataLength = 0
    var start: String? = ""
    var end: String? = ""
    /**
     * Time bounds as integers from Util.String2Integer(..., 8) or from the pickers; both stay 0
     * when no time window is set.
     */
    var start_time = 0
    var end_time = 0
    val presenter: AddCardPresenter by lazy { AddCardPresenter() }
    val presenter1: SyncPresenter by lazy { SyncPresenter() }
    /**
     * Read once in initView with 0 as default, then force-unwrapped by every presenter call.
     */
    var uid: Int? = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_card
    }

    var mac_id: String? = ""
    var bluetooth: String? = ""
    var manage_id: Int? = 0
    override fun initView() {
        // Both presenters are attached here, before any click can trigger a request whose result
        // comes back to this view.
        presenter.attachView(this)
        presenter1.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        requireView().findViewById<Switch>(R.id.switch1)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    switchOnView()
                } else {
                    switchOffView()
                }
            }
        // The cast throws if the fragment is hosted by any activity other than AddCardActivity;
        // many methods below depend on its lora_id, syncWay and dealSync.
        mActivity = requireActivity() as AddCardActivity
        // The time bounds are only resolved here for non-admins (is_admin == 0); when the switch
        // is off, both are reset to 0 so the card has no time limit.
        if (is_admin == 0) {
            if (isTime) {
                start = requireView().findViewById<TextView>(R.id.tv_from).text.toString()
                end = requireView().findViewById<TextView>(R.id.tv_to).text.toString()
                start_time = Util.String2Integer(start!!, 8)
                end_time = Util.String2Integer(end!!, 8)
            } else {
                start_time = 0
                end_time = 0
            }
        }
        setAddView()
    }

    /**
     * Hides fl_time for non-admins and wires tv_next; addOne calls it again, which only replaces
     * the click listener.
     */
    private fun setAddView() {
        if (is_admin == 0) {
            requireView().findViewById<View>(R.id.fl_time).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.tv_next).setOnClickListener { v: View? ->
            hideKeyboard(requireView().findViewById(R.id.ed_card))
            hideKeyboard(requireView().findViewById(R.id.et_note))
            note = requireView().findViewById<EditText>(R.id.et_note).text.toString()
            // A note is required before any route is taken; with an empty note, nothing is sent.
            if (Util.isEmpty(note)) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.set_note_name),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // A lora_id other than "0" takes the access-control route directly; its success comes
            // back in addTwoInAccessControlSuccess, which starts the TCP check with the "5_"
            // prefix.
            if (mActivity!!.lora_id != "0") {
                //权限分享
                showProgressDialog("")
                val card_num = requireView().findViewById<EditText>(R.id.ed_card).text.toString()
                this.card_num = card_num

                // Example: "1A2B3C4D" (8 hex chars) gives type 1, "1A2B3C4D5E" (10) gives type 2,
                // and "12345" or "XYZ12345" is rejected with the enter_id toast.
                if (Util.isOnlyHex(card_num) && card_num.length >= 8 && card_num.length <= 16) {
                    //卡的长度
                    val type = if (card_num.length == 8) 1 else 2
                    presenter.addCardStepTwoAccessControl(
                        uid!!,
                        mac_id!!,
                        card_num,
                        manage_id!!,
                        type,
                        end_time,
                        start_time,
                        1,
                        note
                    )
                } else {
                    cancelProgressDialog()
                    Toast.makeText(requireActivity(), getString(R.string.enter_id), Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            } else {//不是权限分享
                // Otherwise the activity's dealSync decides what happens next.
                mActivity!!.dealSync()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-read on every resume, so values the activity changes while the fragment is paused are
        // picked up here.
        lock_id = (requireActivity() as AddCardActivity).lock_id

        isGateway = (requireActivity() as AddCardActivity).isGate
        isWifi = (requireActivity() as AddCardActivity).isWifi

        // The NFC listener maps each error code to a toast, and idGet copies a read card id into
        // ed_card so the user does not type it.
        mActivity!!.setListener(object : BaseNfcActivity.NfcListener {
            override fun onError(code: Int) {
                if (code == mActivity!!.NFC_NOT_SUPPORT) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.nfc_not_support),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (code == mActivity!!.NFC_KEY_WRONG) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.nfc_card_read_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (code == mActivity!!.NFC_CARD_WRONG) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.not_your_card),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onEncode(isFinish: Boolean) {}
            override fun nfcOn() {
                LogUtil.i("api", "nfc--on")
            }

            override fun nfcFinish() {}
            override fun idGet(id: String) {
                requireView().findViewById<EditText>(R.id.ed_card)?.setText(id, TextView.BufferType.EDITABLE)
            }

            override fun readNum(number: String) {}
        })
    }

    var card_num = ""
    /**
     * Picks the upload call from the activity state. Wi-Fi plus SYNC_DELAY uses
     * addCardStepTwoAccessControl, SYNC_BY_BLE uses addOneCard, SYNC_BY_GATEWAY uses
     * addCardInGateway, and any other syncWay uses addCardStepTwo2 with 0. The number is also kept
     * in card_num so deleteAddFailCard can undo it.
     */
    fun addCard(isGateway: Int) {
        // 0 延时 1 远程
        isRemote = isGateway == 1
        val card_num = requireView().findViewById<EditText>(R.id.ed_card).text.toString()
        this.card_num = card_num

        //卡的长度
        val type = if (card_num.length == 8) 1 else 2
        if (Util.isOnlyHex(card_num) && card_num.length >= 8 && card_num.length <= 16) {
            showProgressDialog("")


            if ((isWifi == 1 && (requireActivity() as AddCardActivity).syncWay == BaseActivity.SYNC_DELAY)) {
                presenter.addCardStepTwoAccessControl(
                    this.uid!!,
                    this.mac_id!!,
                    card_num,
                    manage_id!!,
                    type,
                    end_time,
                    start_time,
                    note
                )
            } else {
                if ((requireActivity() as AddCardActivity).syncWay == BaseActivity.SYNC_BY_BLE) {
                    presenter.addOneCard(
                        uid!!, mac_id!!,
                        card_num, manage_id!!, end_time, start_time, note
                    )
                } else if ((requireActivity() as AddCardActivity).syncWay == BaseActivity.SYNC_BY_GATEWAY) {//网关同步
                    presenter.addCardInGateway(
                        uid!!, this.mac_id!!, card_num, manage_id!!, type, end_time, start_time, note
                    )
                } else {
                    presenter.addCardStepTwo2(
                        this.uid!!,
                        this.mac_id!!,
                        card_num,
                        manage_id!!,
                        type,
                        end_time,
                        start_time,
                        0,
                        note
                    )
                }
            }
        } else {
            Toast.makeText(requireActivity(), getString(R.string.enter_id), Toast.LENGTH_SHORT).show()
        }
        // Runs whether or not the number was valid.
        hideKeyboard(requireView().findViewById(R.id.ed_card))
    }

    var note = ""
    /**
     * Stores the lock identity used by all later requests and derives mac, the address used for
     * Bluetooth connect and scan.
     */
    fun setId(mac_id: String, manage_id: Int, bluetooth: String, is_admin: Int) {
        this.mac_id = mac_id
        this.manage_id = manage_id
        this.bluetooth = bluetooth
        this.is_admin = is_admin
        // Every "FALSE" in mac_id becomes "00" before any reordering.
        mac = mac_id.replace("FALSE", "00")
        // Example: "AA:BB:CC" becomes "CC:BB:AA:" in the loop, and the substring below drops the
        // trailing colon to give "CC:BB:AA".
        if (bluetooth.contains("COS")) {//COS 锁：mac 地址按字节倒序
            val split = mac.split(":")
            val buffer = StringBuffer()
            var i = split.size - 1
            while (i >= 0) {
                buffer.append(split[i])
                buffer.append(":")
                i--
            }
            mac = buffer.toString()
            mac = mac.substring(0, mac.length - 1)
        }
    }

    var mac = ""
    var is_admin = 0
    /**
     * Defaults the window to now until 24 hours later when start or end is still empty; values set
     * earlier are kept, so turning the switch off and on restores the last picked times.
     */
    private fun switchOnView() {
        isTime = true
        if (Util.isEmpty(start)) {
            start = Util.getFormatDate(Date(), 8)
        }
        if (Util.isEmpty(end)) {
            // 1000*60*60*24 is 86,400,000 ms, which fits in Int, and is added to a Long.
            val aDayAfter = System.currentTimeMillis() + 1000 * 60 * 60 * 24
            end = Util.getFormatDate(aDayAfter, 8)
        }
        requireView().findViewById<TextView>(R.id.tv_from).text = start
        requireView().findViewById<TextView>(R.id.tv_to).text = end
        start_time = Util.String2Integer(start!!, 8)
        end_time = Util.String2Integer(end!!, 8)
        // The picker callbacks update both the integer bound and the matching string from the
        // TextView, so later reads of start and end match what is shown.
        requireView().findViewById<View>(R.id.fl_from).setOnClickListener { v: View? ->
            Util.onHourMimuteTimePickerWithListener(
                requireActivity(),
                requireView().findViewById(R.id.tv_from),
                start!!,
                object : Util.CallbackListener {
                    override fun onPick(time: Int) {
                        start_time = time
                        start = requireView().findViewById<TextView>(R.id.tv_from).text.toString()
                    }
                })
        }
        requireView().findViewById<View>(R.id.fl_to).setOnClickListener { v: View? ->
            Util.onHourMimuteTimePickerWithListener(
                requireActivity(),
                requireView().findViewById(R.id.tv_to),
                end!!,
                object : Util.CallbackListener {
                    override fun onPick(time: Int) {
                        end_time = time
                        end = requireView().findViewById<TextView>(R.id.tv_to).text.toString()
                    }
                })
        }
        requireView().findViewById<View>(R.id.fl_from).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.fl_to).visibility = View.VISIBLE
    }

    /**
     * Zeroes the integer bounds but leaves start and end and the TextViews unchanged.
     */
    private fun switchOffView() {
        isTime = false
        start_time = 0
        end_time = 0
        requireView().findViewById<View>(R.id.fl_from).visibility = View.GONE
        requireView().findViewById<View>(R.id.fl_to).visibility = View.GONE
    }

    /**
     * Re-runs setAddView, re-installing the tv_next listener.
     */
    override fun addOne(lockInfoList: List<LockInfo>) {
        setAddView()
    }

    override fun update(updateData: BaseData<LockInfo>) {}

    @Throws(InterruptedException::class)
    override fun addTwo(lockInfoList: List<LockInfo>, card_id: Int) {
        if ((requireActivity() as BaseActivity).syncWay != BaseActivity.SYNC_BY_BLE) {
            presenter.deleteCallback(
                uid!!,
                card_id, "add", 0
            )
            return
        }
        cardId = id
        // Registration is checked first because this path and sync(updateData) can both run on the
        // same instance.
        if (!EventBus.getDefault().isRegistered(this@NormalCardFragment)) {
            EventBus.getDefault().register(this@NormalCardFragment)
        }
        info!!.clear()
        LogUtil.i("api", "info clear 1 ")
        info!!.addAll(lockInfoList)
        isSingleNoteSync = true
        if (MyApp.instance!!.globalConnect(
                mac,
                requireActivity().localClassName
            ) && !info!!.isEmpty()
        ) {
            Thread.sleep(300)
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
        }
    }


    @Throws(InterruptedException::class)
    override fun sync(updateData: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this@NormalCardFragment)) {
            EventBus.getDefault().register(this@NormalCardFragment)
        }
        if (updateData.is_update == 1) {
            isSingleNoteSync = false
            order = 1
            overLengthList!!.clear()
            overLengthList!!.addAll(updateData.sendLockData)
            info!!.clear()
            info!!.add(updateData.sendLockData[0])
            if (MyApp.instance!!.globalConnect(
                    mac,
                    requireActivity().localClassName
                ) && !info!!.isEmpty()
            ) {
                Thread.sleep(300)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    info!!,
                    Constants.BLE_SYNC_MANAGER_SUC,
                    Constants.BLE_SYNC_MANAGER_FAIL
                )
            }
        }
    }

    /**
     * Both server callbacks continue with the same TCP confirmation.
     */
    override fun addTwoInAccessControlSuccess() {
        remoteCheckByTcp()
    }

    override fun sync() {
        remoteCheckByTcp()
    }

    /**
     * Marks the list as needing a refresh and closes the screen.
     */
    override fun notifySuccess() {
        MyApp.isDataChangeNeedUpdateList = true
        requireActivity().finish()
    }

    /**
     * The client is created once and reused; later calls only reconnect or resend. Only messages
     * with what == 1001 are handled, and any of them sets isRemoteSuccess, so the 30 s timeout
     * stays silent even for error codes. Code "1" finishes after 2 s; "3", "4" and "5" have their
     * own toasts, and any other code gets operation_failed.
     */
    fun remoteCheckByTcp() {
        isRemoteSuccess = false
        if (mTcpClient2 == null) {
            mTcpClient2 =
                TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1001) {
                            isRemoteSuccess = true
                            LogUtil.i("api", "data ==== " + msg.obj)
                            //服务器返回 1 表示成功
                            if (msg.obj == "1") {
                                // The success actions are posted on tv_from 2000 ms later instead
                                // of run at once.
                                requireView().findViewById<TextView>(R.id.tv_from)
                                    .postDelayed({
                                        Toast.makeText(
                                            requireActivity(),
                                            getString(R.string.add_success),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        MyApp.isDataChangeNeedUpdateList = true
                                        requireActivity().finish()
                                        cancelProgressDialog()
                                    }, 2000)
                            } else if (msg.obj == "3") {
                                releaseAndToast(getString(R.string.gateway_disconnection))
                            } else if (msg.obj == "4") {
                                releaseAndToast(getString(R.string.the_door_lock_is_disconnected))
                            } else if (msg.obj == "5") {
                                releaseAndToast(getString(R.string.the_channel_is_occupied))
                            } else {
                                releaseAndToast(getString(R.string.operation_failed))
                            }
                        }
                    }
                })
            remoteConnect()
        } else {
            remoteConnect()
        }
    }

    var isRemoteSuccess = false
    /**
     * Posted on tv_from by remoteConnect; it fires after 30 s unless a later call removes it
     * first.
     */
    private val remoteTimeout = Runnable { remoteFail() }
    /**
     * Releases the TCP client, so the next remoteCheckByTcp reconnects through
     * connectServerAndSendData.
     */
    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    //单个添加数据同步
    var isSingleNoteSync = false

    //搜索蓝牙时使用
    var info: ArrayList<LockInfo>? = ArrayList()
    var info2: ArrayList<LockInfo>? = ArrayList()
    var step = -1
    /**
     * Cleared in onDestroy so a timeout that fires later does nothing.
     */
    var isAlive = true

    /**
     * Runs on the main thread and moves the Bluetooth exchange forward one event at a time. Scan,
     * connect, sync or password failures all show the Bluetooth error dialog and delete the card
     * from the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) //用于处理蓝牙事件
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        if (notify.type == Constants.BLE_SPPORT) {//开始扫描
            MyApp.instance!!
                .startScanBle(mac, requireActivity().localClassName)
        } else if (notify.type == Constants.BLE_UNSPPORTS) { //手机不支持蓝牙
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        } else if (notify.type == Constants.BLE_SCAN_FAIL) {//未找到设备
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        } else if (notify.type == Constants.BLE_SCAN_SUCCESS) {//扫描成功
        } else if (notify.type == Constants.BLE_CONNECT_SUC) {//连接成功
            LogUtil.i("api", "is info isEmpty == " + info!!.isEmpty() + "  isSingleNoteSync == " +isSingleNoteSync)
            // With nothing queued, a connection has nothing to send, so it returns.
            if (info!!.isEmpty()) {
                return
            } else {
                Thread.sleep(200)
            }
            if (isSingleNoteSync) {
                MyApp.instance!!
                    .notifyData(MyApp.globalLock!!.bledevice)
            } else {
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    info!!,
                    Constants.BLE_SYNC_MANAGER_SUC,
                    Constants.BLE_SYNC_MANAGER_FAIL
                )
            }
        } else if (notify.type == Constants.BLE_CONNECT_FAIL) {//连接失败
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        } else if (notify.type == Constants.BLE_CONNECT_DISCON) {//连接断开
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SYNC_MANAGER_SUC) {//同步成功
            showProgressDialog("添加中")
            // Trace with overLengthList of 3: sync sets order to 1 and writes entry 0. The 1st
            // success writes entry 1 (order 2), and the 2nd writes entry 2 (order 3). On the 3rd,
            // order equals the size, so syncNotify runs.
            if (notify.currentPro == notify.totalPro) {
                if (notify.currentPro == notify.totalPro) {
                    //全部写入后通知服务端
                    if (order == overLengthList!!.size) {
                        presenter1.syncNotify(uid!!, lock_id.toString())
                    }
                    //逐条写入剩余数据
                    if (overLengthList!!.isNotEmpty() && (order < overLengthList!!.size)) {
                        order++
                        info!!.clear()
                        info!!.add(overLengthList!![order - 1])
                        Thread.sleep(1000)
                        MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice,
                            info!!,
                            Constants.BLE_SYNC_MANAGER_SUC,
                            Constants.BLE_SYNC_MANAGER_FAIL
                        )
                        return
                    }
                    // Moves order past the list size, so a repeated final success event does not
                    // call syncNotify again.
                    order++
                }
            }
        } else if (notify.type == Constants.BLE_SYNC_MANAGER_FAIL) {//同步失败
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        } else if (notify.type == Constants.BLE_NOTIFY_FAIL) {//通知失败
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_NOTIFY_SUC) {//通知成功
            // Writes the queued records with the add-password result codes, then clears info so a
            // second notify success returns early.
            LogUtil.i("api", "info is empty == " + info!!.isEmpty())
            if (info!!.isEmpty()) {
                return
            }
            //添加密码
            MyApp.instance!!.writeIntoDevice(
                MyApp.globalLock!!.bledevice,
                info!!,
                Constants.BLE_ADD_PSWD_SUC,
                Constants.BLE_ADD_PSWD_FAIL
            )
            info!!.clear()
        } else if (notify.type == Constants.BLE_ADD_PSWD_SUC) {
        } else if (notify.type == Constants.BLE_ADD_PSWD_FAIL) {//添加密码失败
            (requireActivity() as BaseActivity).showBleWorngDialog(false)
            cancelProgressDialog()
            deleteAddFailCard()
        } else if (notify.type == Constants.BLE_NOTIFY_DATA) {//接受到硬件返回数据
            // Only single-note syncs check the reply. The bytes are turned into a hex string, and
            // only an exact match with the expected reply closes the screen; any other reply
            // deletes the card and shows the error dialog.
            if (isSingleNoteSync) {//单个指令
                val data_str = ByteTool.bytesToHex(notify.byteData!!)
                LogUtil.i("api", "data == $data_str")
                if (data_str == "4c000b020a0103020067a9") {//成功
                    cancelProgressDialog()
                    MyApp.isDataChangeNeedUpdateList = true
                    requireActivity().finish()
                } else {
                    deleteAddFailCard()
                    (requireActivity() as BaseActivity).showBleWorngDialog(false)
                }
            }
        }
    }

    var overLengthList: ArrayList<LockInfo>? = ArrayList()
    var result = ""
    /**
     * Builds the request from a prefix plus lock_id. The prefix is "3_" by default, "4_" for Wi-Fi
     * with SYNC_DELAY, and "5_" whenever lora_id is not "0". Example: lock_id 27, lora_id "0",
     * isWifi 1, SYNC_DELAY gives "4_27".
     */
    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == " + mTcpClient2!!.connectStatus)

        var str = "3_"
        if (isWifi == 1 && (requireActivity() as AddCardActivity).syncWay == BaseActivity.SYNC_DELAY) {
            str = "4_"
        }
        if ((requireActivity() as AddCardActivity).lora_id != "0") {
            str = "5_"
        }
        // Not connected yet: connect first and send; otherwise send on the open connection.
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(str + lock_id)
        } else{
            mTcpClient2!!.sendData(str + lock_id)
        }
        //30秒检测是否操作成功
        // An earlier attempt's check is dropped, so it cannot judge this one.
        requireView().findViewById<TextView>(R.id.tv_from).removeCallbacks(remoteTimeout)
        // 1000 * 30 is 30,000 ms.
        requireView().findViewById<TextView>(R.id.tv_from).postDelayed(remoteTimeout, (1000 * 30).toLong())
    }

    /**
     * Reports failure only if no reply arrived and the fragment is not destroyed; the client is
     * released so the next attempt reconnects.
     */
    fun remoteFail() {
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText(
                requireActivity(),
                getString(R.string.operation_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Releases the TCP client and unregisters from EventBus so later Bluetooth events are not
     * delivered here.
     */
    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        if (mTcpClient2 != null) {
            mTcpClient2!!.release()
        }
        if (EventBus.getDefault().isRegistered(this@NormalCardFragment)) {
            EventBus.getDefault().unregister(this@NormalCardFragment)
        }
    }

    override fun showError(msg: String) {
        cancelProgressDialog()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Routes the server result by state. Wi-Fi closes at once; SYNC_BY_GATEWAY first asks the
     * server to sync through gatewaySync; SYNC_BY_BLE, SYNC_DELAY with isWifi 0 and any other
     * syncWay close the screen.
     */
    override fun showSuccess(msg: String) {
        if (isWifi == 1) {
            MyApp.isDataChangeNeedUpdateList = true
            requireActivity().finish()
            return
        }
        if ((requireActivity() as BaseActivity).syncWay == BaseActivity.SYNC_BY_GATEWAY) {//网关同步
            gatewaySync()
        } else if ((requireActivity() as BaseActivity).syncWay == BaseActivity.SYNC_BY_BLE) {
            MyApp.isDataChangeNeedUpdateList = true
            requireActivity().finish()
        } else if ((requireActivity() as BaseActivity).syncWay == BaseActivity.SYNC_DELAY) {
            if (isWifi == 0) {
                MyApp.isDataChangeNeedUpdateList = true
                requireActivity().finish()
            }
        } else {
            MyApp.isDataChangeNeedUpdateList = true
            requireActivity().finish()
        }
    }

    fun gatewaySync() {
        // Example: isWifi 0 gives byGateWay 1, and isWifi 1 gives 0; pwd is always 0.
        val pwd = 0
        val byGateWay = if (isWifi == 1) 0 else 1
        presenter1.syncPwdAndCard(uid!!, lock_id, byGateWay, pwd, isWifi)
    }

    fun syncByBle() {
        // Shows progress and asks the server for the lock's manager data, passing lock_id as a
        // string.
        showProgressDialog("")
        presenter1.syncManager(uid!!, lock_id.toString())
    }

    //删除添加失败的卡
    fun deleteAddFailCard() {
        // Only a non-empty card_num triggers removal; card_num is filled by addCard or by the
        // access-control path in setAddView.
        LogUtil.i("api", "cardnum == $card_num  lockid == $lock_id")
        if (!Util.isEmpty(card_num)) {
            presenter.removeCardByCardNumAndLockId(uid!!, card_num, lock_id)
        }
    }
}
