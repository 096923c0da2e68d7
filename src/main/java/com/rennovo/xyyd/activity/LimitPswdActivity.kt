/*
 * Drives the screen that creates door-lock passwords. The user picks one of four validity tabs;
 * types 1 to 3 ask LimitPswdPresenter for a server-generated code, and the result is shown in a
 * copy/SMS dialog. Type 4 (custom) validates a six-digit PIN and sends it through AddPinPresenter
 * by access control, gateway or direct route. Direct adds are then written to the lock over
 * Bluetooth, with progress arriving as EventBus Notify events in acceptEvent. Other routes are
 * confirmed by a TCP check or a gateway sync. The shared fields info, order, overLengthList,
 * isSingleNotSync, pwdId and isAddFail carry state between these callbacks.
 */
package com.rennovo.xyyd.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.LimitPswdAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.LimitPswd
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.bean.PassWordBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddPinPresenter
import com.rennovo.xyyd.mvp.presenter.GetPwdListPresenter
import com.rennovo.xyyd.mvp.presenter.LimitPswdPresenter
import com.rennovo.xyyd.mvp.presenter.PasswordCallbackPresenter
import com.rennovo.xyyd.mvp.presenter.SyncPresenter
import com.rennovo.xyyd.mvp.view.AddPinView
import com.rennovo.xyyd.mvp.view.GetPwdListView
import com.rennovo.xyyd.mvp.view.LimitPswdView
import com.rennovo.xyyd.mvp.view.PasswordCallView
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util

import java.util.ArrayList
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements five presenter view contracts, so server replies come back as calls to showPswd,
 * addPwd, sync, showSuccess or showError, and the activity picks the next step from there.
 */
class LimitPswdActivity : BaseActivity(),
    LimitPswdView.View,
    AddPinView.View,
    GetPwdListView.View,
    PasswordCallView.View,
    SyncView.View {

    /**
     * Each presenter is created on first access by lazy. All five are attached in initView before
     * any click listener that uses them is installed.
     */
    val presenter : LimitPswdPresenter by lazy {
        LimitPswdPresenter()
    }

    /**
     * Offers three routes for a custom PIN (addPwdInAccessControl, addPwdInGateway, addPwd); the
     * create button and addPin choose among them.
     */
    val presenter3 : AddPinPresenter by lazy {
        AddPinPresenter()
    }
    /**
     * Reports the outcome of a device add or remove back to the server with passwordCallback,
     * keyed by the password id.
     */
    val presenter1 : PasswordCallbackPresenter by lazy {
        PasswordCallbackPresenter()
    }

    /**
     * Runs the gateway sync (syncPwdAndCard) and the syncNotify sent once the last queued
     * Bluetooth write completes.
     */
    val presenter2: SyncPresenter by lazy {
        SyncPresenter()
    }

    /**
     * Used only by deleteAddFailPwd, to remove a server record whose device write failed.
     */
    val presenter4 : GetPwdListPresenter by lazy {
        GetPwdListPresenter()
    }

    private var page = 1
    private var pageSize = 15
    /**
     * Read from intent extras with default 0. isWifi == 1 changes the TCP command prefix, the add
     * route in addPin and the cloud flag in gatewaySync.
     */
    var isGateway: Int? = 0
    var isAccessControl: Int? = 0
    var isWifi: Int? = 0
    private var paswdInfoList = ArrayList<LimitPswd>()
    private var mTcpClient2: TcpClient2? = null
    var group: String? = ""
    private var uid = 0
    /**
     * Raw device id from the mac_id extra; it is sent to the presenters unchanged, while mac below
     * is the form used for Bluetooth connects.
     */
    var mac_id: String? = ""
    private var lock_id = 0
    /**
     * Derived from mac_id in initView: FALSE becomes 00 and, for COS devices, the group order is
     * reversed.
     */
    var mac = ""
    private var name: String? = ""
    /**
     * Any value other than "0" sends custom PINs straight to addPwdInAccessControl and makes
     * remoteConnect use the 5_ prefix.
     */
    var lora_id: String? = ""
    var is_admin = 0
    /**
     * Selected tab: 1 time-limited, 2 forever, 3 single-use, 4 custom PIN. Non-admins are held on
     * 4.
     */
    private var type: Int = 1
    var bluetooth: String? = ""
    var notice: String? = ""
    var dataLength = 0
    private var order = 0
    private var delete_id = 0
    /**
     * Mirrors switch_limit on the custom tab; false means the custom PIN is sent with 0 for both
     * times.
     */
    var isChecked = false
    /**
     * Holds the date text as shown in the time views, or "0" for no limit just before a request.
     * Its separator is - on the time-limited tab and / once showTimeByChecked has run.
     */
    private var startTime = ""
    private var endTime = ""
    var note: String? = ""
    /**
     * Custom PIN captured by the create click for type 4. addPin and syncByBle read this field,
     * not the edit text.
     */
    var pwd: String = ""
    /**
     * Server id of a Bluetooth-added PIN, stored by addPwd. deleteAddFailPwd and the notify-reply
     * check use it; 0 means there is nothing to delete.
     */
    private var pwdId = 0
    private var mClipData: ClipData? = null
    private var cm: ClipboardManager? = null
    private var adapter: LimitPswdAdapter? = null
    /**
     * Parsed with mode 9 in the create handler as the lower bound a non-admin's custom range must
     * meet; e is parsed the same way as the upper bound.
     */
    private var s: String? = ""
    private var e: String? = ""
    /**
     * Reset at each TCP check and set when message 1001 arrives; remoteFail acts only while it is
     * still false.
     */
    private var isRemoteSuccess = false
    /**
     * remoteFail also needs this to be true; it changes only through setAlive.
     */
    private var isAlive = true
    /**
     * Set by deleteAddFailPwd. While true, a Bluetooth-route showSuccess neither toasts nor
     * finishes.
     */
    private var isAddFail = false
    /**
     * Passed through unchanged to showSyncDialog.
     */
    var is_show = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_limitpswd
    }

    /**
     * Missing int extras fall back to 0, and missing string extras leave the fields null. This
     * matters because initView dereferences bluetooth with !! and the non-admin check dereferences
     * s and e.
     */
    override fun initIntentData(intent: Intent) {
        is_show = intent.getIntExtra("show", 0)
        group = intent.getStringExtra("group")
        notice = intent.getStringExtra("notice")
        bluetooth = intent.getStringExtra("bluetooth")
        lora_id = intent.getStringExtra("lora")
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isGateway = intent.getIntExtra("gateway", 0)
        isWifi = intent.getIntExtra("isWifi", 0)
        is_admin = intent.getIntExtra("isAdmin", 0)
        s = intent.getStringExtra("s")
        e = intent.getStringExtra("e")
    }

    /**
     * Wires the whole form in order: derive mac, attach presenters, route the sync choice to
     * addPin, install the four tab handlers, seed the default time range and install the create
     * handler.
     */
    override fun initView() {
        val naviView =findViewById<View>(R.id.naviView)
        extendView(naviView)
        val back = findViewById<ImageView>(R.id.iv_back)
        back.setOnClickListener { finish() }
        val tvTittle = findViewById<TextView>(R.id.tv_tittle)
        tvTittle.setText(if (Util.isChinese(this)) "生成密码" else getString(R.string.add))
        // User id from preferences, 0 when none is stored; it is passed to every presenter call.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        name = intent.getStringExtra("lock_name")
        mac_id = intent.getStringExtra("mac_id")
        // mac_id is dereferenced with !!, so the mac_id extra is required. Every FALSE substring
        // becomes 00.
        mac = mac_id!!.replace("FALSE", "00")
        // For COS devices the colon-separated groups are reversed, e.g. 11:22:33:44:55:66 becomes
        // 66:55:44:33:22:11. The substring drops the trailing colon the loop leaves.
        if (bluetooth!!.contains("COS")) {
            val split = mac.split(":").toTypedArray()
            val buffer = StringBuffer()
            for (i in split.indices.reversed()) {
                buffer.append(split[i])
                buffer.append(":")
            }
            mac = buffer.toString().substring(0, buffer.toString().length - 1)
        }
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter1.attachView(this)
        presenter4.attachView(this)
        // When a choice is made in the sync dialog, addPin performs the add using the chosen
        // syncWay.
        syncListener = ( object :SyncListener{
            override fun onChoose() {
                addPin()
            }
        })
        val llTl = findViewById<LinearLayout>(R.id.ll_tl)
        llTl.setOnClickListener {
                // Non-admins cannot leave the custom tab, so this guard makes the other three tabs
                // do nothing for them.
                if (is_admin == 0) return@setOnClickListener
                type = 1
                showTL()
                hideF()
                hideS()
                hideC()
                findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
                // On this tab the dates use - separators; showTimeByChecked switches them to / on
                // the custom tab. The stored start and end are reloaded from the text.
                findViewById<TextView>(R.id.tv_startTime).setText(findViewById<TextView>(R.id.tv_startTime).text.toString().replace("/", "-"))
                findViewById<TextView>(R.id.tv_endTime).setText(findViewById<TextView>(R.id.tv_endTime).text.toString().replace("/", "-"))
                startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
                endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
        }
        val llForever = findViewById<LinearLayout>(R.id.ll_forever)
        llForever.setOnClickListener {
                if (is_admin == 0) return@setOnClickListener
                type = 2
                hideTL()
                showF()
                hideS()
                hideC()
                findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
                // Forever and single-use PINs carry no range, so both times are cleared and the
                // time row ends hidden.
                startTime = ""
                endTime = ""
                findViewById<LinearLayout>(R.id.ll_time).visibility = View.GONE
        }
        val llSingle = findViewById<LinearLayout>(R.id.ll_single)
        llSingle.setOnClickListener{
                if (is_admin == 0) return@setOnClickListener
                type = 3
                hideTL()
                hideF()
                showS()
                hideC()
                findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
                startTime = ""
                endTime = ""
                findViewById<LinearLayout>(R.id.ll_time).visibility = View.GONE
        }
        val llCustom = findViewById<LinearLayout>(R.id.ll_custom)
        // The custom tab has no admin guard. showC restores the switch and the time row from
        // isChecked.
        llCustom.setOnClickListener {
                type = 4
                hideTL()
                hideF()
                hideS()
                showC()
        }
        // Non-admins start on the custom tab with the other tab labels unselected.
        if (is_admin == 0) {
            type = 4
            hideTL()
            hideF()
            hideS()
            showC()
        }
        // Default range runs from now to the same moment 24 hours later (24 * 3600000 = 86,400,000
        // ms). Each formatted string has its last five characters replaced by 00:00.
        startTime = Util.getFormatDate(Date(), 1)
        startTime =
            startTime.substring(0, startTime.length - 5) + "00:00"
        endTime = Util.getFormatDate(System.currentTimeMillis() + 24 * 3600000, 1)
        endTime =
            endTime.substring(0, endTime.length - 5) + "00:00"
        findViewById<TextView>(R.id.tv_startTime).setText(startTime)
        findViewById<TextView>(R.id.tv_endTime).setText(endTime)
        // Time-limited ranges use the hour picker and the other types use the hour-and-minute
        // picker. Both write into the tapped text view, seeded from the stored value.
        findViewById<FrameLayout>(R.id.rl_startTime).setOnClickListener {
                if (type == 1) {
                    Util.onHourTimePicker(this, findViewById(R.id.tv_startTime), startTime)
                } else {
                    Util.onHourMimuteTimePicker(this, findViewById(R.id.tv_startTime), startTime)
                }
        }
        findViewById<FrameLayout>(R.id.rl_endTime).setOnClickListener {
                if (type == 1) {
                    Util.onHourTimePicker(this, findViewById(R.id.tv_endTime), endTime)
                } else {
                    Util.onHourMimuteTimePicker(this, findViewById(R.id.tv_endTime), endTime)
                }
        }
        findViewById<Button>(R.id.bnt_create).setOnClickListener(
            View.OnClickListener {
                // For time-limited PINs the start is read as seconds and scaled to ms, and must
                // lie within 24 hours of now in either direction. For example, a start 30 hours
                // ahead gives 108,000,000 > 86,400,000 and is refused.
                if (type == 1) {
                    val startMillis = Util.String2Integer(
                        findViewById<TextView>(R.id.tv_startTime).text.toString(),
                        1
                    ) * 1000L
                    val sinceStart = System.currentTimeMillis() - startMillis
                    val distance = Math.abs(sinceStart)
                    val now = System.currentTimeMillis()
                    LogUtil.i("api", "a == $startMillis aa === $sinceStart  ss == $now aaa == $distance")
                    if (distance > 24 * 3600 * 1000L) {
                        Toast.makeText(this, getString(R.string.over_now_time), Toast.LENGTH_SHORT).show()
                        return@OnClickListener
                    }
                }
                // A note is required for every type, checked before the times.
                note = findViewById<EditText>(R.id.et_note).text.toString()
                if (Util.isEmpty(note)) {
                    Toast.makeText(this, getString(R.string.set_note_name), Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }
                closeKeyBord(findViewById(R.id.et_note), this)
                startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
                endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
                if (Util.isEmpty(startTime) || Util.isEmpty(endTime)) {
                    Toast.makeText(this, "请选择时间", Toast.LENGTH_SHORT).show()
                } else {
                    // Forever PINs are requested with 0 for both times.
                    if (type == 2) {
                        startTime = "0"
                        endTime = "0"
                    }
                    // Types 1 to 3 get a server-generated PIN through getLimitePswd, and the reply
                    // arrives in showPswd.
                    if (type != 4) {
                        presenter.getLimitePswd(uid, lock_id, type, note!!, startTime, endTime)
                    } else {
                        pwd = findViewById<EditText>(R.id.et_pwd).text.toString()
                        // Custom PINs must be exactly six characters.
                        if (Util.isEmpty(pwd) || pwd.length != 6) {
                            Toast.makeText(this, getString(R.string.plz_input_pwd_6), Toast.LENGTH_SHORT).show()
                            return@OnClickListener
                        }
                        // checkIsPwdNotDecreasing returns false for both fully ascending and fully
                        // descending runs, so 123456 and 654321 are refused here.
                        // checkIsPwdNotIncreasing adds a second test for ascending runs.
                        if (!checkIsPwdNotDecreasing(pwd) || !checkIsPwdNotIncreasing(pwd)) {
                            Toast.makeText(this, getString(R.string.pwd_increasing), Toast.LENGTH_SHORT).show()
                            return@OnClickListener
                        }
                        // Refuses a PIN made of one repeated digit, e.g. 888888.
                        if (checkIsPwdSameNum(pwd)) {
                            Toast.makeText(this, getString(R.string.pwd_same), Toast.LENGTH_SHORT).show()
                            return@OnClickListener
                        }
                        // With the limit switch off, the custom PIN has no range and goes out with
                        // 0 for both times.
                        if (!isChecked) {
                            startTime = "0"
                            endTime = "0"
                        }
                        // start and end stay 0 when the matching time is "0", so an unlimited PIN
                        // passes the end < start test (0 < 0 is false).
                        var start = 0
                        var end = 0
                        if (startTime != "0") {
                            start = Util.String2Integer(startTime, 8)
                        }
                        if (endTime != "0") {
                            end = Util.String2Integer(endTime, 8)
                        }
                        if (end < start) {
                            Toast.makeText(this, getString(R.string.the_end_time_must_be_greater_than_the_start_time), Toast.LENGTH_SHORT).show()
                            return@OnClickListener
                        }
                        // A non-admin must give a range, and it must lie inside the bounds parsed
                        // from s and e. A 0 for either time means no range and is refused.
                        if (is_admin == 0) {
                            val allowedStart = Util.String2Integer(s!!, 9)
                            val allowedEnd = Util.String2Integer(e!!, 9)
                            if (start == 0 || end == 0 || start < allowedStart || end > allowedEnd) {
                                Toast.makeText(this, getString(R.string.limit_time_not_right), Toast.LENGTH_SHORT).show()
                                return@OnClickListener
                            }
                        }
                        // Devices with a lora id skip the sync dialog and go straight to
                        // addPwdInAccessControl with an extra trailing 1. Others open
                        // showSyncDialog, and addPin runs when syncListener.onChoose fires.
                        if (lora_id != "0") {
                            if (Util.isEmpty(note)) {
                                note = ""
                            }
                            closeKeyBord(findViewById(R.id.et_pwd), this)
                            closeKeyBord(findViewById(R.id.et_note), this)
                            showProgressDialog("")
                            // The range is sent only when the switch is on; otherwise both times
                            // are 0.
                            if (!Util.isEmpty(startTime) && isChecked) {
                                presenter3.addPwdInAccessControl(
                                    uid, mac_id!!,
                                    Util.String2Integer(startTime, 8),
                                    Util.String2Integer(endTime, 8)
                                    , pwd, note!!
                                    , 0, 1
                                )
                            } else {
                                presenter3.addPwdInAccessControl(
                                    uid, mac_id!!, 0, 0,
                                    pwd, note!!, 0, 1
                                )
                            }
                        } else {
                            showSyncDialog(
                                SYNC_ADD,
                                isGateway!!,
                                isAccessControl!!,
                                isWifi!!,
                                is_show
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Sends the PIN stored in pwd by the route syncWay selects. Wi-Fi locks in delay mode use
     * access control, the gateway choice uses addPwdInGateway, and anything else uses addPwd,
     * whose reply reaches addPwd below. Times are re-read from the text views and parsed with mode
     * 8.
     */
    private fun addPin() {
        startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
        endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
        var note = findViewById<EditText>(R.id.et_note).text.toString()
        if (Util.isEmpty(note)) {
            note = ""
        }
        if (!Util.isEmpty(pwd)) {
            closeKeyBord(findViewById(R.id.et_pwd), this)
            closeKeyBord(findViewById(R.id.et_note), this)
            // With the switch on but either time text empty, nothing is sent and no progress
            // dialog appears.
            if (isChecked) {
                if (!Util.isEmpty(startTime) && !Util.isEmpty(endTime)) {
                    showProgressDialog("")
                    if (isWifi == 1 && syncWay == SYNC_DELAY ) {
                        presenter3.addPwdInAccessControl(
                            uid,
                            mac_id!!,
                            Util.String2Integer(startTime, 8),
                            Util.String2Integer(endTime, 8)
                            , pwd, note
                            , 0
                        )
                    } else if (syncWay == SYNC_BY_GATEWAY) {
                        presenter3.addPwdInGateway(
                            uid,
                            mac_id!!,
                            Util.String2Integer(startTime, 8),
                            Util.String2Integer(endTime, 8),
                            pwd,
                            note
                        )
                    } else {
                        presenter3.addPwd(
                            uid,
                            mac_id!!,
                            Util.String2Integer(startTime, 8),
                            Util.String2Integer(endTime, 8)
                            , pwd, note
                            , 0
                        )
                    }
                }
            } else {
                showProgressDialog("")
                if (isWifi == 1 && syncWay == SYNC_DELAY ) {
                    presenter3.addPwdInAccessControl(
                        uid,
                        mac_id!!,
                        0,
                        0,
                        pwd,
                        note,
                        0
                    )
                } else if (syncWay== SYNC_BY_GATEWAY) {
                    presenter3.addPwdInGateway(
                        uid,
                        mac_id!!,
                        0,
                        0,
                        pwd,
                        note
                    )
                } else {
                    presenter3.addPwd(
                        uid,
                        mac_id!!,
                        0,
                        0,
                        pwd,
                        note,
                        0
                    )
                }
            }
        } else {
            // Reached when pwd is empty, for instance if addPin runs before a custom create click
            // has stored one.
            Toast.makeText(this, getString(R.string.plz_input_lock_pwd), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each tab has a show/hide pair. Selected means 16sp bold with the underline visible;
     * unselected means 14sp regular with it invisible.
     */
    private fun showTL() {
        findViewById<TextView>(R.id.tv_tl).setTextSize(16.toFloat())
        findViewById<TextView>(R.id.tv_tl).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_tl).visibility = View.VISIBLE
    }

    private fun hideTL() {
        findViewById<TextView>(R.id.tv_tl).setTextSize(14.toFloat())
        findViewById<TextView>(R.id.tv_tl).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_tl).visibility = View.INVISIBLE
    }

    private fun showF() {
        findViewById<TextView>(R.id.tv_forever).setTextSize(16.toFloat())
        findViewById<TextView>(R.id.tv_forever).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_forever).visibility = View.VISIBLE
    }

    private fun hideF() {
        findViewById<TextView>(R.id.tv_forever).setTextSize(14.toFloat())
        findViewById<TextView>(R.id.tv_forever).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_forever).visibility = View.INVISIBLE
    }

    /**
     * The single-use tab also shows its one-time hint text.
     */
    private fun showS() {
        findViewById<TextView>(R.id.tv_single).setTextSize(16.toFloat())
        findViewById<TextView>(R.id.tv_single).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_single).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_oneTimePswd).visibility = View.VISIBLE
    }

    /**
     * Hiding the single-use tab removes the one-time hint from the layout.
     */
    private fun hideS() {
        findViewById<TextView>(R.id.tv_single).setTextSize(14.toFloat())
        findViewById<TextView>(R.id.tv_single).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_single).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_oneTimePswd).visibility = View.GONE
    }

    /**
     * Hiding the custom tab also hides the PIN field and the switch row.
     */
    private fun hideC() {
        findViewById<TextView>(R.id.tv_custom).setTextSize(14.toFloat())
        findViewById<TextView>(R.id.tv_custom).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_custom).visibility = View.INVISIBLE
        findViewById<View>(R.id.v_pwd).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_button).visibility = View.GONE
        findViewById<EditText>(R.id.et_pwd).visibility = View.GONE
    }

    /**
     * The switch is set from isChecked before its listener is installed, and showTimeByChecked
     * matches the time row to it. The listener then keeps isChecked current.
     */
    private fun showC() {
        findViewById<TextView>(R.id.tv_custom).setTextSize(16.toFloat())
        findViewById<TextView>(R.id.tv_custom).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_custom).visibility = View.VISIBLE
        findViewById<EditText>(R.id.et_pwd).visibility = View.VISIBLE
        findViewById<View>(R.id.v_pwd).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_button).visibility = View.VISIBLE
        findViewById<Switch>(R.id.switch_limit).isChecked = isChecked
        showTimeByChecked()
        findViewById<Switch>(R.id.switch_limit)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    buttonView: CompoundButton,
                    isChecked: Boolean
                ) {
                    this@LimitPswdActivity.isChecked = isChecked
                    showTimeByChecked()
                }
            })
    }

    /**
     * The subscription is added only in addPwd and sync(bean), so after a stop no Bluetooth events
     * arrive until one of those runs again.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Turning the limit on shows the range, rewrites its separators from - to /, and reloads
     * startTime and endTime from the text.
     */
    private fun showTimeByChecked() {
        if (isChecked) {
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_startTime).setText(findViewById<TextView>(R.id.tv_startTime).text.toString().replace("-", "/"))
            findViewById<TextView>(R.id.tv_endTime).setText(findViewById<TextView>(R.id.tv_endTime).text.toString().replace("-", "/"))
            startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
            endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
        } else {
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.GONE
        }
    }

    //弹窗
    fun settingInfo(pswd: String, note: String) {
        // Shows pswd in a dialog. The sure button copies it to the clipboard under the label pin
        // and closes the dialog. The SMS button is hidden unless Util.isChinese is true.
        var dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this)
            .inflate(R.layout.layout_dialog_copypswd, null)
        val btSure: Button = view.findViewById(R.id.btn_sure)
        val tvPswd: TextView = view.findViewById(R.id.tv_pswd)
        val btSms: Button = view.findViewById(R.id.btn_sms)
        if (!Util.isChinese(this)) {
            LogUtil.i("api", "---" + Util.isChinese(this) + "-----")
            btSms.visibility = View.GONE
        }
        btSms.setOnClickListener {
            sendSms(tvPswd.text.toString())
        }
        tvPswd.text = pswd
        btSure.setOnClickListener {
            cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            mClipData =
                ClipData.newPlainText("pin", tvPswd.text.toString()) // 将剪贴板的数据设置为文本数据
            cm!!.setPrimaryClip(mClipData!!) // 将ClipData内容放到系统剪贴板里。
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Opens an SMS composer with no recipient and msg prefilled as the body.
     */
    fun sendSms(msg: String) {
        val uri = Uri.parse("smsto:")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra("sms_body", msg)
        startActivity(intent)
    }

    /**
     * Handles a server-generated PIN. It marks lists as changed, clears the note, and builds share
     * text from the PIN, the validity for the type, the group, the lock name (or the bluetooth
     * value when the name is empty) and an optional notice, joined with the douhao string.
     */
    override fun showPswd(pswd: String) {
        resources.configuration
        MyApp.isDataChangeNeedUpdateList = true
        findViewById<EditText>(R.id.et_note).setText("", TextView.BufferType.EDITABLE)
        val sb = StringBuffer()
        sb.append(getString(R.string.password_is) + pswd + getString(R.string.douhao) + getString(
            R.string.you_xiao_qi
        ))
        // Type 4 adds no validity part; e.g. type 2 appends the forever label.
        when (type) {
            1 -> sb.append(startTime + " - " + endTime + " " + getString(R.string.douhao))
            2 -> sb.append(getString(R.string.lock_time_type_forever) + getString(R.string.douhao))
            3 -> sb.append(getString(R.string.lock_time_type_single) + getString(R.string.douhao))
            else -> {
            }
        }
        sb.append(group).append(getString(R.string.douhao))
        if (!Util.isEmpty(name)) {
            sb.append(name)
        } else {
            sb.append(bluetooth)
        }
        if (!Util.isEmpty(notice)) {
            sb.append(getString(R.string.douhao)).append(notice)
        }
        settingInfo(sb.toString(), "")
    }

    /**
     * True during a single Bluetooth add (set by addPwd) and false during a multi-item sync (set
     * by sync). It decides between notify and write on connect, and gates the notify-reply check.
     */
    private var isSingleNotSync = false
    /**
     * Items for the current Bluetooth write; each flow clears and refills it rather than
     * appending.
     */
    private var info: ArrayList<LockInfo>? = ArrayList()
    fun getInfo(): ArrayList<LockInfo>? {
        return info
    }

    fun setInfo(info: ArrayList<LockInfo>?) {
        this.info = info
    }

    /**
     * Loads data into info. If globalConnect reports an immediate connection, it enables
     * notifications, pauses 300 ms and writes the items with the delete result codes. Empty data
     * does nothing.
     */
    @Throws(InterruptedException::class)
    override fun deletePassword(data: MutableList<LockInfo>) {
        if (data.isNotEmpty()) {
            info!!.clear()
            info!!.addAll(data)
            LogUtil.i("api", "mac = " + mac)
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (info!!.isNotEmpty()) {
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        info!!,
                        Constants.BLE_DELETE_LIMIT_PSWD_SUC,
                        Constants.BLE_DELETE_LIMIT_PSWD_FAIL
                    )
                    showProgressDialog("连接成功，开始删除限时密码")
                } else {
                    cancelProgressDialog()
                }
            }
            showProgressDialog("开始连接")
            LogUtil.i("api", data.toString())

        }
    }

    override fun addPassword(pswd: String, id: Int) {

    }



    override fun showPswdHistoryList(pswdList: BaseList<LimitPswd>) {
    }

    fun getPwdId(): Int {
        return pwdId
    }

    fun setPwdId(pwdId: Int) {
        this.pwdId = pwdId
    }

    @Throws(InterruptedException::class)
    override fun addPwd(list: MutableList<LockInfo>, id: Int, isGateWay: Int) {
        // Non-Bluetooth routes have nothing to write to the lock, so the add is confirmed to the
        // server at once.
        if (syncWay != SYNC_BY_BLE) {
            presenter1.passwordCallback(uid, mac_id!!, id, "add")
        } else {
            pwdId = id
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            info!!.clear()
            info!!.addAll(list)
            // Marks the single-add flow, so BLE_CONNECT_SUC and BLE_NOTIFY_DATA treat later events
            // as belonging to this PIN.
            isSingleNotSync = true
            // If already connected, notifications are enabled here; otherwise BLE_CONNECT_SUC does
            // it after connecting. BLE_NOTIFY_SUC then writes info.
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (info!!.isNotEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                }
            }
        }
    }

    override fun showPwdList(list: BaseList<PassWordBean>) {

    }


    /**
     * Returns false only for null, wrong length, or a run where each character is one code point
     * above the previous, such as 123456. For 135790 the first step is 2, so it returns true.
     */
    fun checkIsPwdNotIncreasing(pwd: String?): Boolean {
        if (pwd == null || pwd.length != 6) {
            return false
        }
        for (i in 1 until pwd.length) {
            if (pwd[i] - pwd[i - 1] != 1) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false for null, wrong length, a fully ascending run (234567) or a fully descending
     * run (765432), and true otherwise. Each character is parsed as a digit, so the string must be
     * all digits.
     */
    fun checkIsPwdNotDecreasing(pwd: String?): Boolean {
        if (pwd == null || pwd.length != 6) {
            return false
        }
        val ints = pwd.map {
            it.toString().toInt()
        }

        // Ascending test: digit i must equal the first digit plus i, e.g. 3,4,5,6,7,8.
        if (ints.indices.all { index -> ints[0] + index == ints[index] }) {
            return false
        }
        return !ints.indices.all { index -> ints[0] - index == ints[index] }
    }

    /**
     * Returns true only when all six characters equal the first, e.g. 000000.
     */
    fun checkIsPwdSameNum(pwd: String?): Boolean {
        if (pwd == null || pwd.length != 6) {
            return false
        }
        for (i in 1 until pwd.length) {
            if (pwd[i] != pwd[0]) {
                return false
            }
        }
        return true
    }


    /**
     * Confirms a removal to the server, with trailing flag 1.
     */
    override fun deletePasswordFinish(lockInfo: MutableList<LockInfo>, id: Int) {
        presenter1.passwordCallback(uid, mac_id!!, id, "remove", 1)
    }

    /**
     * Clears the note and starts the TCP confirmation.
     */
    override fun remoteCheck() {
        findViewById<EditText>(R.id.et_note).setText("", TextView.BufferType.EDITABLE)
        remoteCheckByTcp()
    }

    fun isRemoteSuccess(): Boolean {
        return isRemoteSuccess
    }

    fun setRemoteSuccess(remoteSuccess: Boolean) {
        isRemoteSuccess = remoteSuccess
    }

    /**
     * Builds the command from a prefix plus lock_id. The prefix is 4_ for a Wi-Fi lock in delay
     * mode and 3_ otherwise, and 5_ overrides both when lora_id is not "0". For example, lock_id
     * 42 with no lora gives 3_42. It connects first if the client is not connected.
     */
    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == " + mTcpClient2!!.connectStatus)
        var data =
        if (isWifi == 1 && syncWay == SYNC_DELAY ) {
                "4_"
            } else {
                "3_"
            }
        if (lora_id != "0") {
            data = "5_"
        }
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(data + lock_id)
        } else {
            mTcpClient2!!.sendData(data + lock_id)
        }
        //超时未收到结果则视为失败
        // An earlier attempt's timeout is dropped first.
        findViewById<TextView>(R.id.tv_custom).removeCallbacks(remoteTimeout)
        // remoteTimeout is one shared instance, which is what lets removeCallbacks cancel it. The
        // delay is 31 seconds on the view's main-thread queue.
        findViewById<TextView>(R.id.tv_custom).postDelayed(remoteTimeout,31000)
    }

    /**
     * Stored as a single Runnable field so repeated checks post and cancel the same object.
     */
    private val remoteTimeout = Runnable {
        remoteFail()
    }

    fun isAlive(): Boolean {
        return isAlive
    }

    fun setAlive(alive: Boolean) {
        isAlive = alive
    }

    /**
     * Fails only if no reply has arrived and isAlive is still true. It closes the progress dialog
     * and releases the TCP client.
     */
    fun remoteFail() {
        if ( !isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Queue for a multi-write sync. order counts items sent so far, starting at 1.
     */
    private var overLengthList: ArrayList<LockInfo>? = ArrayList()

    fun getOverLengthList(): ArrayList<LockInfo>? {
        return overLengthList
    }

    fun setOverLengthList(overLength: ArrayList<LockInfo>?) {
        overLengthList = overLength
    }

    fun getOrder(): Int {
        return order
    }

    fun setOrder(order: Int) {
        this.order = order
    }

    @Throws(InterruptedException::class)
    override fun sync(bean: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (bean.is_update == 1) {
            isSingleNotSync = false
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(bean.sendLockData)
            info!!.clear()
            // Only the first item goes out now; BLE_SYNC_MANAGER_SUC feeds the rest one at a time.
            info!!.add(bean.sendLockData[0])
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (info!!.isNotEmpty()) {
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
    }


    /**
     * Shows progress and starts the TCP confirmation.
     */
    override fun sync() {

        showProgressDialog("")
        remoteCheckByTcp()
    }

    fun getMTcpClient2(): TcpClient2? {
        return mTcpClient2
    }

    fun setMTcpClient2(mTcpClient2: TcpClient2?) {
        this.mTcpClient2 = mTcpClient2
    }

    /**
     * Clears isRemoteSuccess, then creates the TCP client on first use and sends via
     * remoteConnect.
     */
    fun remoteCheckByTcp() {
        isRemoteSuccess = false
        if (mTcpClient2 == null) {
            // The client and its handler are built once and later checks reuse them, so this
            // handler serves every check.
            mTcpClient2 = TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    when (msg.what) {
                        // Any 1001 message counts as a response, so the pending timeout no longer
                        // reports failure.
                        1001 -> {
                            setRemoteSuccess(true)
                            LogUtil.i("api", "data ==== " + msg.obj)
                            when (msg.obj) {
                                "1" -> {
                                    // Reply "1" is success; the screen finishes after 2000 ms.
                                    findViewById<TextView>(R.id.tv_custom).postDelayed({
                                        Toast.makeText(this@LimitPswdActivity, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                                        MyApp.isDataChangeNeedUpdateList = true
                                        finish()
                                        cancelProgressDialog()
                                    }, 2000)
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
                        else -> {
                        }
                    }
                }
            });
            remoteConnect();
        } else {
            remoteConnect();
        }
    }

    /**
     * Closes progress, releases the TCP client and shows msg.
     */
    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


    /**
     * Success callback: marks lists as changed and closes the screen.
     */
    override fun notifySuccess() {
        Toast.makeText(this@LimitPswdActivity, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
        MyApp.isDataChangeNeedUpdateList = true
        finish()
    }

    override fun update(bean: BaseData<LockInfo>) {

    }


    /**
     * Closes any progress dialog before showing the message.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Clears both inputs, then acts by syncWay. For the gateway route the add is followed by a
     * gateway sync.
     */
    override fun showSuccess(msg: String) {
        findViewById<EditText>(R.id.et_note).setText("", TextView.BufferType.EDITABLE)
        findViewById<EditText>(R.id.et_pwd)?.setText("", TextView.BufferType.EDITABLE)
        when (syncWay) {
            SYNC_BY_BLE -> {
                // Skipped once deleteAddFailPwd has flagged a failed device write.
                if (!isAddFail) {
                    Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                    MyApp.isDataChangeNeedUpdateList = true
                    finish()
                }
            }
            SYNC_BY_GATEWAY -> {
                //发起同步
                gatewaySync()
            }
            // A Wi-Fi lock in delay mode does not finish here; only isWifi == 0 does.
            SYNC_DELAY ->
                if (isWifi == 0) {
                    Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                    MyApp.isDataChangeNeedUpdateList = true
                    finish()
                }
            else -> {
                Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                MyApp.isDataChangeNeedUpdateList = true
                finish()
            }
        }
    }

    fun isSingleNotSync(): Boolean {
        return isSingleNotSync
    }

    fun setSingleNotSync(singleNotSync: Boolean) {
        isSingleNotSync = singleNotSync
    }

    /**
     * Unregisters without checking, unlike onStop.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Adds pwd through addPwd with no range, or shows the six-digit prompt when pwd is not six
     * characters.
     */
    fun syncByBle() {
        showProgressDialog("")
        if (!Util.isEmpty(pwd) && pwd.length == 6) {
            presenter3.addPwd(
                uid,
                mac_id!!,
                0,
                0,
                pwd,
                note!!,
                0
            )
        } else {
            Toast.makeText(this, getString(R.string.plz_input_pwd_6), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * isCloud is the inverse of isWifi: 1 gives 0 and 0 gives 1.
     */
    fun gatewaySync() {
        showProgressDialog("")
        var isCloud: Int = 0
        if (isWifi == 1) {
            isCloud = 0
        } else {
            isCloud = 1
        }
        presenter2.syncPwdAndCard(uid, lock_id, isCloud, 0, isWifi!!)
    }

    /**
     * Runs on the main thread and drives both Bluetooth flows. The single add goes notify, then
     * write, then reply check; the sync writes queued items one by one. Failures show the
     * Bluetooth error dialog and remove the server record.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(event: Notify) {
        when (event.type) {
            // Bluetooth is available, so scanning for mac begins.
            Constants.BLE_SPPORT -> MyApp.instance!!.startScanBle(mac, localClassName)
            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog(true)
                deleteAddFailPwd()
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(true)
                deleteAddFailPwd()
            }
            Constants.BLE_SCAN_SUCCESS -> {
            }
            // On connect, the single-add flow enables notifications, and a sync writes info with
            // the sync result codes. An empty info shows the error dialog instead.
            Constants.BLE_CONNECT_SUC -> if (info!!.isNotEmpty()) {
                Thread.sleep(200)
                if (isSingleNotSync) {
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                } else {
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        info!!,
                        Constants.BLE_SYNC_MANAGER_SUC,
                        Constants.BLE_SYNC_MANAGER_FAIL
                    )
                }
            } else {
                showBleWorngDialog(true)
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(true)
                deleteAddFailPwd()
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            Constants.BLE_SYNC_MANAGER_SUC -> {
                showProgressDialog("添加中")
                // A write is done when currentPro equals totalPro. With 3 queued items, order goes
                // 1→2 (item index 1), then 2→3 (index 2); at 3 == size syncNotify is sent and
                // order becomes 4.
                if (event.currentPro == event.totalPro) {
                    if (order == overLengthList!!.size) {
                        presenter2.syncNotify(uid, lock_id.toString())
                    }
                    if (overLengthList!!.size > 0 && order < overLengthList!!.size) {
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
                    } else {
                        order++
                    }
                }
            }
            Constants.BLE_SYNC_MANAGER_FAIL -> {
                showBleWorngDialog(true)
                deleteAddFailPwd()
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
            // Once notifications are on, info is written with the add result codes. The add itself
            // is then judged by the notify reply, since BLE_ADD_PSWD_SUC does nothing.
            Constants.BLE_NOTIFY_SUC -> MyApp.instance!!.writeIntoDevice(
                MyApp.globalLock!!.bledevice,
                info!!,
                Constants.BLE_ADD_PSWD_SUC,
                Constants.BLE_ADD_PSWD_FAIL
            )
            Constants.BLE_ADD_PSWD_SUC -> {
            }
            Constants.BLE_ADD_PSWD_FAIL -> {
                showBleWorngDialog(false)
                cancelProgressDialog()
                deleteAddFailPwd()
            }
            // Only in the single-add flow: the reply is turned into hex and compared with one
            // fixed string. A match confirms the add through passwordCallback; anything else
            // closes progress and deletes the server record.
            Constants.BLE_NOTIFY_DATA -> if (isSingleNotSync) {
                val data: ByteArray = event.byteData!!
                val str = ByteTool.bytesToHex(data)
                LogUtil.i("api", "data == $str")
                if (str == "4c000b020a0103020067a9") {
                    presenter1.passwordCallback(uid, mac_id!!, pwdId, "add", 1)
                } else {
                    cancelProgressDialog()
                    deleteAddFailPwd()
                }
            }
        }
    }

    fun isAddFail(): Boolean {
        return isAddFail
    }

    fun setAddFail(addFail: Boolean) {
        isAddFail = addFail
    }

    /**
     * Flags the add as failed, then deletes the server record when pwdId holds a nonzero id.
     */
    fun deleteAddFailPwd() {
        isAddFail = true
        if (pwdId != 0) {
            presenter4.deletePassword(uid, mac_id!!, pwdId)
        }
    }
}
