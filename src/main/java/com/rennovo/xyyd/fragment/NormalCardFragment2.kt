/*
 * Adds a card to a lock in two rounds, each a server request followed by a BLE write of the
 * returned payload. The Next button checks the note and the time window, then asks the presenter
 * for step one. addOne connects to the lock and writes that payload. acceptEvent then handles the
 * BLE events posted on EventBus: scan, connect, write progress and the lock's notify reply. A
 * complete reply in step one starts step two through the presenter, and addTwo writes that result
 * back to the lock. The last reply is then reported to the server, or the card is deleted. The
 * fields step, isStepTwo, isAddSuccess, result and card_id carry the state between these
 * callbacks.
 */
package com.rennovo.xyyd.fragment

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.AddCardActivity
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.BleData
import com.rennovo.xyyd.bean.CardInfo
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.Constants.Companion.BLE_ADD_CARD_ONE_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_ADD_CARD_ONE_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_ADD_CARD_TWO_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_ADD_CARD_TWO_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_CONNECT_DISCON
import com.rennovo.xyyd.constants.Constants.Companion.BLE_CONNECT_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_CONNECT_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_NOTIFY_DATA
import com.rennovo.xyyd.constants.Constants.Companion.BLE_NOTIFY_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_NOTIFY_SUC
import com.rennovo.xyyd.constants.Constants.Companion.BLE_SCAN_FAIL
import com.rennovo.xyyd.constants.Constants.Companion.BLE_SCAN_SUCCESS
import com.rennovo.xyyd.constants.Constants.Companion.BLE_SPPORT
import com.rennovo.xyyd.constants.Constants.Companion.BLE_UNSPPORTS
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddCardPresenter
import com.rennovo.xyyd.mvp.presenter.CardManagePresenter
import com.rennovo.xyyd.mvp.view.AddCardView
import com.rennovo.xyyd.mvp.view.CardManageView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.ProtocalUtils
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.utils.Util.String2Integer
import com.rennovo.xyyd.utils.Util.isEmpty
import com.rennovo.xyyd.utils.Util.onHourMimuteTimePickerWithListener

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the view for both presenters, so their answers arrive through the overrides below.
 */
class NormalCardFragment2 : BaseFragment(), AddCardView.View,
    CardManageView.View {
    var mActivity: AddCardActivity?= null
    /**
     * Integer forms of the window, made by String2Integer with format 8; 0 for both means no
     * window, and both are sent with step one and step two.
     */
    var start_time = 0
    var end_time = 0
    /**
     * Texts shown in tv_from and tv_to; they are kept when the switch is turned off, so turning it
     * on again restores the earlier choice.
     */
    var start: String? = ""
    var end: String? = ""
    val presenter by lazy { AddCardPresenter() }
    val presenter2 by lazy { CardManagePresenter() }

    /**
     * Read from preferences in initView; every presenter call force-unwraps it.
     */
    var uid: Int? = 0
    /**
     * Set by setId, which must run before Next or addOne because these values are force-unwrapped
     * there.
     */
    var mac_id: String? = ""
    var bluetooth: String? = ""
    var manage_id: Int? = 0
    /**
     * 0 marks a non-admin; only then does the window supplied by the activity replace the chosen
     * one.
     */
    var is_admin=0

    /**
     * Holds the payload for the current step; it is written to the lock on connect and again by
     * addTwo.
     */
    var info: ArrayList<LockInfo>? = ArrayList<LockInfo>()
    var info2: ArrayList<LockInfo>? = ArrayList<LockInfo>()
    /**
     * -1 until addOne has data, 1 while step one is written, 2 after addTwo; it decides how a
     * complete notify reply is read.
     */
    var step = -1
    var isTime = false
    /**
     * Set once step two has been requested, so a repeated reply cannot request it again; showError
     * also uses it to paint the failure on the second page.
     */
    var isStepTwo = false
    /**
     * Hex text gathered across notify packets until the parser reports the end; it is cleared
     * after each complete reply.
     */
    var result = ""
    var dataLength = 0
    /**
     * While true, a disconnect leaves the second page showing instead of returning to the first.
     */
    var isAddSuccess = false
    /**
     * Stays 0 until addTwo supplies it, and deleteAddFailCard deletes nothing while it is 0.
     */
    var card_id = 0
    /**
     * Address used for scanning, derived from mac_id in setId.
     */
    var mac = ""
    var note = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_card2
    }

    override fun initView() {
        // Both presenters are attached before the Next handler can call them.
        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(
            UserPreference.USERID, 0
        )
        requireView().findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchOnView()
            } else {
                switchOffView()
            }
        }
        mActivity = requireActivity() as AddCardActivity
        // The activity's window is parsed with format 9 only when its s is neither "0" nor empty,
        // and that one test covers e as well. For example, s = "0" gives s = e = 0.
        val s = if(mActivity!!.s!="0" && mActivity!!.s!="") String2Integer(mActivity!!.s!!, 9) else 0
        val e = if(mActivity!!.s!="0" && mActivity!!.s!="") String2Integer(mActivity!!.e!!, 9) else 0
        // When the activity supplies a window, the time switch area and its divider are hidden.
        if(s!=0){
            requireView().findViewById<FrameLayout>(R.id.fl_time).visibility = View.GONE
            requireView().findViewById<View>(R.id.v).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.tv_next).setOnClickListener {
            hideKeyboard(requireView().findViewById(R.id.et_note))
            note = requireView().findViewById<EditText>(R.id.et_note).text.toString()

            if (isEmpty(note)) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.set_note_name),
                    Toast.LENGTH_SHORT
                ).show(); return@setOnClickListener
            }

            // With the switch on, the labels are read again so the picked text and the integers
            // agree.
            if (isTime) {
                start = requireView().findViewById<TextView>(R.id.tv_from).text.toString()
                end = requireView().findViewById<TextView>(R.id.tv_to).text.toString()
                start_time = String2Integer(start!!, 8)
                end_time = String2Integer(end!!, 8)
            } else {
                start_time = 0
                end_time = 0
            }

            // A non-admin with a supplied window always gets that window, whatever the switch
            // says.
            if(is_admin==0 && s!=0){
                start_time = s
                end_time = e
            }

            // Equal times pass, so 0 and 0 (no window) is accepted.
            if(end_time<start_time){
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.the_end_time_must_be_greater_than_the_start_time),
                    Toast.LENGTH_SHORT
                ).show(); return@setOnClickListener
            }
            // Reset for each attempt so a disconnect during the new attempt returns to the first
            // page, and the new attempt's card goes on to step two.
            isAddSuccess = false
            isStepTwo = false
            presenter.addCardStepOne(uid!!, mac_id!!, manage_id!!, start_time, end_time)

        }
    }

    /**
     * Goes back to the first page and shows the activity's tabs again; used when the link drops
     * before success.
     */
    private fun removeAddView() {
        requireView().findViewById<LinearLayout>(R.id.ll_first).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_second).visibility = View.GONE
        (requireActivity() as AddCardActivity).showTab()
    }

    /**
     * Closes the dialog, swaps to the second page, hides the tabs and plays the animated status
     * image.
     */
    private fun setAddView() {
        cancelProgressDialog()
        requireView().findViewById<LinearLayout>(R.id.ll_first).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_second).visibility = View.VISIBLE
        (requireActivity() as AddCardActivity).hideTab()
        Glide.with(requireActivity()).asGif()
            .load(R.mipmap.gif_card1)
            .into(requireView().findViewById<ImageView>(R.id.iv_status))
    }

    /**
     * Replaces the status text and image with the success state.
     */
    fun setTwoView() {
        requireView().findViewById<TextView>(R.id.tv_status).text =
            getString(R.string.card_add_success)
        requireView().findViewById<ImageView>(R.id.iv_status).setImageResource(R.drawable.right)
    }

    /**
     * Stores the lock identity and builds mac from mac_id. For example, "AA:BB:CC" on a lock whose
     * bluetooth contains "COS" becomes "CC:BB:AA".
     */
    fun setId(
        mac_id: String,
        manage_id: Int,
        bluetooth: String, is_admin: Int
    ) {
        this.mac_id = mac_id
        this.manage_id = manage_id
        this.bluetooth = bluetooth
        this.is_admin = is_admin
        // Any "FALSE" inside the id is replaced with "00" before the address is used.
        mac = mac_id.replace("FALSE", "00")
        // COS locks expect the MAC address with its bytes in reverse order
        if (bluetooth.contains("COS")) {
            val split: List<String> = mac.split(":").reversed()
            val buffer = StringBuffer()
            for (part: String in split) {
                buffer.append(part + ":")
            }
            // Drops the colon left after the last part.
            mac = buffer.toString().substring(0, buffer.length - 1)
        }
    }


    /**
     * Fills empty texts with now and now plus 86,400,000 ms (24 hours, which fits in Int), both
     * formatted with format 8.
     */
    private fun switchOnView() {
        isTime = true
        if (isEmpty(start)) start = Util.getFormatDate(Date(), 8)
        if (isEmpty(end)) end = Util.getFormatDate(System.currentTimeMillis() + 24 * 3600 * 1000, 8)
        requireView().findViewById<TextView>(R.id.tv_from).text = start
        requireView().findViewById<TextView>(R.id.tv_to).text = end
        start_time = String2Integer(start!!, 8)
        end_time = String2Integer(end!!, 8)
        // Each picker updates the integer with the picked time and the string with the label text,
        // so Next and the step-one reply read the same choice.
        requireView().findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
            onHourMimuteTimePickerWithListener(
                requireActivity(),
                requireView().findViewById<TextView>(R.id.tv_from),
                start!!,
                object : Util.CallbackListener {
                    override fun onPick(time: Int) {
                        start_time = time
                        start = requireView().findViewById<TextView>(R.id.tv_from).text.toString()
                    }
                })
        }
        requireView().findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
            onHourMimuteTimePickerWithListener(
                requireActivity(),
                requireView().findViewById<TextView>(R.id.tv_to),
                end!!,
                object : Util.CallbackListener {
                    override fun onPick(time: Int) {
                        end_time = time
                        end = requireView().findViewById<TextView>(R.id.tv_to).text.toString()
                    }
                })
        }
        requireView().findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
    }

    /**
     * Only hides the rows; the stored texts stay for the next time the switch is turned on.
     */
    private fun switchOffView() {
        isTime = false
        requireView().findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
    }

    /**
     * Receives the step-one payload. It registers for events once, using the isRegistered check so
     * repeated attempts don't register twice. If globalConnect returns true, the payload is
     * written at once. Otherwise BLE_CONNECT_SUC in acceptEvent writes the same info, since step
     * is 1. An empty list changes nothing and shows no dialog.
     */
    @Throws(InterruptedException::class)
    override fun addOne(list: List<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        info!!.clear()
        info!!.addAll(list)
        if(info!!.isNotEmpty()){
            step = 1
            if(MyApp.instance!!.globalConnect(mac_id!!, requireActivity().localClassName)){
                if(step == 1 && info!!.isNotEmpty()){
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice!!, info!!,
                        Constants.BLE_ADD_CARD_ONE_SUC, Constants.BLE_ADD_CARD_ONE_FAIL
                    )
                }
            }
            showProgressDialog("连接锁中")
        }

    }

    /**
     * Receives the step-two payload and the card id. step becomes 2, so the next complete reply is
     * checked against the fixed success reply instead of being read for a card number. card_id is
     * kept for the final callback or for deletion.
     */
    @Throws(InterruptedException::class)
    override fun addTwo(list: List<LockInfo>, card_id: Int) {
        info!!.clear()
        info!!.addAll(list)
        this.card_id = card_id
        if(info!!.isNotEmpty()){
            step = 2
            Thread.sleep(200)
            MyApp.instance!!.writeIntoDevice(
                MyApp.globalLock!!.bledevice, info!!,
                Constants.BLE_ADD_CARD_TWO_SUC, Constants.BLE_ADD_CARD_TWO_FAIL
            )
            showProgressDialog("正在写入数据")
        }
    }

    override fun addTwoInAccessControlSuccess() {
        TODO("Not yet implemented")
    }

    override fun remoteCheck() {

    }

    override fun syncCard(info: List<LockInfo>) {

    }

    override fun showCardList(list: BaseList<CardInfo>) {

    }

    /**
     * Reports removal of the given card to the server through presenter2.
     */
    override fun deleteCard(info: List<LockInfo>, card_id: Int) {
        presenter2.deleteCallback(uid!!, card_id, "remove", 1)
    }

    /**
     * Only after step two was requested does it paint the failure on the second page and set
     * isAddSuccess, so a later disconnect keeps that page.
     */
    override fun showError(msg: String) {
        cancelProgressDialog()
        if (isStepTwo) {
            isAddSuccess = true
            requireView().findViewById<TextView>(R.id.tv_status).text = msg
            requireView().findViewById<ImageView>(R.id.iv_status).setImageResource(R.drawable.tab1_denied)
        }
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Flags the card list for refresh and closes the activity.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        MyApp.isDataChangeNeedUpdateList = true
        requireActivity().finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Throws(InterruptedException::class)
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        val type = notify.type
        if (type == BLE_SPPORT) {
            MyApp.instance!!.startScanBle(mac, requireActivity().localClassName)
        } else if (type == BLE_UNSPPORTS) {
            Toast.makeText(requireActivity(), getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
            cancelProgressDialog()
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            // Each failure branch closes the dialog, shows the activity's error dialog, and
            // deletes the card once one exists.
            deleteAddFailCard()
        } else if (type == BLE_SCAN_FAIL) {
            cancelProgressDialog()
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        } else if (type == BLE_SCAN_SUCCESS) {
            MyApp.instance!!.cancelScanBle()
            MyApp.instance!!.connectBle(notify.device!!, requireActivity().localClassName)
        }
        else if (type == BLE_CONNECT_SUC) {
            // The step check stops a reconnect during step two from resending step one.
            if(step==1 && info!!.isNotEmpty()){
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice!!, info!!,
                    Constants.BLE_ADD_CARD_ONE_SUC, Constants.BLE_ADD_CARD_ONE_FAIL
                )
            }

        } else if (type == BLE_CONNECT_FAIL) {
            cancelProgressDialog()
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        }

        //连接断开
        else if (type == BLE_CONNECT_DISCON) {
            cancelProgressDialog()
            // Before success, a drop returns the user to the first page so the add can be started
            // again.
            if (!isAddSuccess) {
                removeAddView()
            }
        }  else if (type == BLE_ADD_CARD_ONE_SUC) {
            // Only the last packet (currentPro equal to totalPro) starts listening for the reply;
            // the page swap happens only before step two.
            if (notify.currentPro == (notify.totalPro)) {
                if(!isStepTwo)setAddView()
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
        } else if (type == BLE_ADD_CARD_ONE_FAIL) {
            cancelProgressDialog()
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        } else if (type == BLE_ADD_CARD_TWO_SUC) {
            if (notify.currentPro == (notify.totalPro)) {
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
        } else if (type == BLE_ADD_CARD_TWO_FAIL) {
            cancelProgressDialog()
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            deleteAddFailCard()
        } else if (type == BLE_NOTIFY_FAIL) {
            cancelProgressDialog()
        }  else if (type == BLE_NOTIFY_DATA) {
            // Each packet is appended as hex, and the whole gathered string is parsed again until
            // it reports the end.
            result += ByteTool.bytesToHex(notify.byteData!!)
            val bleData: BleData = ProtocalUtils.parse16ToObject(result)
            if (bleData.isBleEnd) {
                LogUtil.i("api", "result = $result")
                if (step == 1) {
                    // Takes hex characters 14 and 15, which is the eighth byte of the reply. "10"
                    // gives type 1 and anything else gives 2.
                    val num = result.substring(14, 16)
                    result = ""
                    val data = bleData.mapStr!!
                    // The card number is the value under key "10". Without it, the reply is
                    // dropped and nothing is requested.
                    val cardNum = data["10"]
                    if (cardNum != null) {
                        // With the switch on, the times are taken from the start and end strings
                        // kept by the pickers; with it off they are 0, except that a non-admin
                        // keeps what Next set (the window the activity supplies, if any).
                        if(isTime){
                            start_time = String2Integer(start!!, 8)
                            end_time = String2Integer(end!!, 8)
                        }else if(is_admin!=0){
                            start_time=0
                            end_time = 0
                        }
                        val type = if(num == "10") 1 else 2
                        if(!isStepTwo) {
                            isStepTwo = true
                            presenter.addCardStepTwo(
                                uid!!, mac_id!!, cardNum,
                                manage_id!!, type, end_time, start_time,note
                            )
                        }
                    }
                }
                else if (result=="4c000b020a0103020067a9") {
                    result = ""
                    isAddSuccess = true
                    presenter.deleteCallback(uid!!, card_id, "add", 1)
                } else {
                    result = ""
                    deleteAddFailCard()
                }
            }
        } else if (type == BLE_NOTIFY_SUC) {

        }
    }

    /**
     * Closes the dialog, then deletes the card on the server only if addTwo supplied an id; before
     * step two there is nothing to delete.
     */
    fun deleteAddFailCard() {
        cancelProgressDialog()
        if (card_id != 0) {
            presenter2.deleteCard(uid!!, card_id)
        }
    }

}
