/*
 * Lets the user edit what one managed user may do on a lock, save it, delete that user, or pay
 * when saving requires it. initView attaches five presenters and asks for the managed user's
 * details. showUserInfo then copies the stored powers into fields, picks one of four access tabs
 * by type, and requests the access-control device list and the ladder floor list. The finish
 * button reads the fields, selected devices, weekdays and floors back out, checks them, and sends
 * one update or add-admin call. Server success finishes the activity, or shows a pay dialog first.
 * A posted PayEvent also finishes it.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager

import cn.qqtheme.framework.widget.WheelView

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.AccessControlAdapter
import com.rennovo.xyyd.adapter.LadderControlAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.LadderBean
import com.rennovo.xyyd.bean.LadderControlHolder
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.PayEvent
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.presenter.LadderPresenter
import com.rennovo.xyyd.mvp.presenter.LockSettingPresenter
import com.rennovo.xyyd.mvp.presenter.SearchUserPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateUserPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.mvp.view.LadderView
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.mvp.view.SearchUserView
import com.rennovo.xyyd.mvp.view.UpdateUserView
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.Date

import kotlinx.android.synthetic.main.activity_authority_manage.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.textColorResource

/**
 * Acts as the View for all five presenters; each one is attached in initView, and its results come
 * back through the override methods below.
 */
class AuthorityManageActivity : BaseActivity(), UpdateUserView.View, SearchUserView.View, LockSettingView.View,
    DeviceListView.View, LadderView.View {
    /**
     * +type 1 永久
     * +type 2 限时
     * +type 3 单次
     * +type 4 自定义
     *
     */
    var lock_id: Int? = 0
    /**
     * Read from the "p", "c" and "f" extras, defaulting to 1. showSwitch shows the password rows
     * only when p is 1 and the card row only when c is 1; hideS and hideC bring them back when the
     * value is non-zero. f is only logged.
     */
    var p: Int? = 0
    var isPwdCanShow = false
    var password: Int? = 0
    var c: Int? = 0
    var card: Int? = 0
    var f: Int? = 0
    var finger: Int? = 0
    var name: String? = ""
    var mobile: String? = ""
    var is_admin: Int? = 0
    var start: String? = ""
    var end: String? = ""
    var head: String? = ""
    /**
     * Hold the from/to texts. showSwitch copies start/end into them, and the finish handler
     * re-reads them from tv_from/tv_to before use.
     */
    var s: String? = ""
    var e: String? = ""
    var type: Int? = 0
    var is_face: Int? = 0
    var note: String? = ""
    var mobile_password_power: Int? = 0
    /**
     * Taken from the "admin" extra with default 2; any value other than 1 keeps fl_admin hidden,
     * both in initIntentData and in showTL.
     */
    var isAdmin2 = 2
    /**
     * When 0, showUserInfo requests the access-control device list for the grid in recycler.
     */
    var isAccessControl = 0

    /**
     * When 1, the floor grid is loaded and shown for non-admin users, and chosen floors are sent
     * as big_floors.
     */
    var isLadder = 0

    var manage_id: Int? = 0

    var uid: Int? = 0

    /**
     * Rebuilt on every finish tap as the comma-joined lock_id values of checked devices; it stays
     * empty when none are checked.
     */
    var big_lock_ids = ""

    var adapter: AccessControlAdapter? = null
    var ladderAdapter: LadderControlAdapter? = null

    var aList: ArrayList<Device>? = ArrayList()

    var ladderList: ArrayList<LadderControlHolder>? = ArrayList()

    /**
     * Floor numbers from info.floor split on commas; showLadderList marks a floor as authorised
     * when its number is in this list.
     */
    var splitAu: List<String>? = emptyList()

    /**
     * Lazily created on first access, which is the attachView call in initView.
     */
    val presenter2 by lazy { SearchUserPresenter() }
    val presenter by lazy { UpdateUserPresenter() }
    val presenter3 by lazy { LockSettingPresenter() }
    val presenter4 by lazy { DeviceListPresenter() }
    val presenter5 by lazy { LadderPresenter() }

    /**
     * Keeps the admin switch choice for the type 1 tab. hideTL zeroes is_admin but not this value,
     * so showTL can restore switch1 and is_admin when the user returns to that tab.
     */
    var isForeverAdminSelect = 0

    override fun initIntentData(intent: Intent) {
        manage_id = intent.getIntExtra("mId", 0)
        lock_id = intent.getIntExtra("id", 0)
        p = intent.getIntExtra("p", 1)
        c = intent.getIntExtra("c", 1)
        f = intent.getIntExtra("f", 1)
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isLadder = intent.getIntExtra("isLadder", 0)
        isAdmin2 = intent.getIntExtra("admin", 2)
        // Hides the admin row for anyone whose "admin" extra is not 1.
        if (isAdmin2 != 1) {
            findViewById<FrameLayout>(R.id.fl_admin).visibility = View.GONE
        }
        LogUtil.i("api", "isLadder == $isLadder")

        mobile_password_power = intent.getIntExtra("mobile_password_power", 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_authority_manage
    }

    /**
     * Flips one weekday chip and returns the new selected state, which the caller stores back into
     * its flag. For example, mon false paints white text on the main shape and returns true.
     */
    private fun setWeekDayView(tv_day: TextView, mark: Boolean): Boolean {
        if (!mark) {
            tv_day.textColorResource = R.color.white
            tv_day.setBackgroundResource(R.drawable.shape_corner4_main)
        } else {
            tv_day.setTextColor(Color.parseColor("#CCCCCC"))
            tv_day.setBackgroundResource(R.drawable.shape_corner4_grey)
        }
        return !mark
    }


    /**
     * Presenters are attached before getUserInfo is called so that its result can reach
     * showUserInfo. That result then drives the tab selection and the later list requests.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        // onResume checks isRegistered before registering, so this registration is not repeated
        // when the activity first resumes.
        EventBus.getDefault().register(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        presenter.getUserInfo(uid!!, manage_id!!)
        extendView(naviView)
        tv_tittle.text = getString(R.string.authority_set)
        iv_back.setOnClickListener { finish() }
        // The tab wired to type 1 (tv_tl) gets the time_limit_forever text, and the tab wired to
        // type 2 (tv_forever) gets time_limit_tl.
        tv_tl.text = getString(R.string.time_limit_forever)
        tv_forever.text = getString(R.string.time_limit_tl)
        tv_custom.text = getString(R.string.cycler)
        // Each tab ignores taps when it is already selected, so its setup does not run again; for
        // example, setTView would otherwise reset both times to now.
        tv_tl.setOnClickListener {
            if (type != 1) {
                setFView()
            }
        }

        tv_forever.setOnClickListener {
            if (type != 2) {
                setTView()
            }
        }

        tv_single.setOnClickListener {
            if (type != 3) {
                setSView()
            }
        }


        tv_custom.setOnClickListener {
            if (type != 4) {
                setCycleView()
            }
        }

        // Builds 24 hour labels, "0:00" to "23:00", so an index equals its hour: in_time 8 shows
        // "8:00".
        for (i in 0..23) {
            inList!!.add("$i:00")
            outList!!.add("$i:00")
        }


        // fl_pwd is shown only when this flag is set, which happens only for a Chinese locale.
        if (Util.isChinese(this)) {
            isPwdCanShow = true
        }
        tv_mon.setOnClickListener { mon = setWeekDayView(tv_mon, mon) }
        tv_tue.setOnClickListener { tue = setWeekDayView(tv_tue, tue) }
        tv_wed.setOnClickListener { wed = setWeekDayView(tv_wed, wed) }
        tv_thu.setOnClickListener { thu = setWeekDayView(tv_thu, thu) }
        tv_fri.setOnClickListener { fri = setWeekDayView(tv_fri, fri) }
        tv_sat.setOnClickListener { sat = setWeekDayView(tv_sat, sat) }
        tv_sun.setOnClickListener { sun = setWeekDayView(tv_sun, sun) }


        // is_face is sent as 1 or 0 to match the switch.
        switch0.setOnCheckedChangeListener { _, isChecked ->
            is_face = if (isChecked) {
                1
            } else 0
        }

        // This listener is also triggered by showUserInfo setting switch1 on for an admin. Turning
        // it on hides the non-admin settings and floors. Turning it off resets type to 1 and shows
        // the power switches again.
        switch1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                is_admin = 1
                isForeverAdminSelect = 1
                ll_no_admin.visibility = View.GONE
                hideLadder()
            } else {
                is_admin = 0
                isForeverAdminSelect = 0
                ll_no_admin.visibility = View.VISIBLE
                type = 1
                showSwitch()
                if (isLadder == 1) {
                    showLadder()
                }
            }
        }


        // Gathers everything the form holds at tap time, validates the cycle case, and then sends
        // exactly one update or add-admin request.
        tv_finish.setOnClickListener {
            presenter3.update(uid!!, lock_id!!, 1)
            note = et_note.text.toString()
            closeKeyBord(et_note, this)
            // For example, checked devices 12 and 15 give "12,15," and the trailing comma is cut
            // off, leaving "12,15".
            big_lock_ids = ""
            for (device in aList!!) {
                if (device.isChecked == "1") big_lock_ids += (device.lock_id.toString() + ",")
            }

            if (!Util.isEmpty(big_lock_ids)) {
                big_lock_ids = big_lock_ids.substring(0, big_lock_ids.length - 1)
            }

            // Monday to Saturday add "1" to "6" and Sunday adds "0" last; Monday, Wednesday and
            // Sunday give "130" before Util.insertMark adds commas.
            week_days = ""

            if (mon) week_days += "1"
            if (tue) week_days += "2"
            if (wed) week_days += "3"
            if (thu) week_days += "4"
            if (fri) week_days += "5"
            if (sat) week_days += "6"
            if (sun) week_days += "0"
            week_days = Util.insertMark(week_days, ",", 1)


            // Joins the number of every chosen floor with commas, dropping the last comma. With no
            // floors chosen, or with isLadder not 1, it stays "".
            var big_floors = ""
            if (isLadder == 1) {
                val ladderStr = StringBuffer()
                for (ladderHolder in ladderList!!) {
                    if (ladderHolder.isChoose) {
                        ladderStr.append(ladderHolder.number)
                        ladderStr.append(",")
                    }
                }
                val s = ladderStr.toString()
                if (s.isNotEmpty()) {
                    big_floors = s.substring(0, s.length - 1)
                }
            }


            // These texts come from the hour wheel on the cycle tab and from the time picker on
            // the other tabs.
            s = tv_from.text.toString()
            e = tv_to.text.toString()
            // The cycle type needs at least one weekday, and its end hour must be greater than its
            // start hour. Only the part before ":" is compared, so "8:00" to "8:00" is rejected
            // and "8:00" to "18:00" passes.
            if (type == 4) {
                if (Util.isEmpty(week_days)) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_select_at_least_one_day_of_the_week_as_the_loop_condition),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                } else if (e!!.split(":")[0].toInt() <= s!!.split(":")[0].toInt()) {
                    Toast.makeText(
                        this,
                        getString(R.string.the_end_time_must_be_greater_than_the_start_time),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
            }

            LogUtil.i("api", "is_admin == $is_admin  isAdmin == $isAdmin")

            // is_admin can be 1 here only while the type 1 tab is selected, because hideTL zeroes
            // it on every other tab. The admin branch returns before any time or type handling.
            if (is_admin == 1) {

                // A user who was already an admin when loaded (isAdmin 1 or more) is updated with
                // zero times, type 0 and no device ids. Anyone else is promoted through
                // addSecondaryAdmin by mobile number.
                if (isAdmin >= 1) presenter.updateUserInfo(uid!!, manage_id!!, 0, 0, is_face!!, lock_id!!, card!!, finger!!, password!!, mobile_password_power!!,
                    0, note!!, "", big_floors) else {

                    presenter.addSecondaryAdmin(uid!!, mobile!!, lock_id!!, note!!)

                }
                return@setOnClickListener
            }
            s = tv_from.text.toString()
            e = tv_to.text.toString()
            // Only type 2 sends converted start and end times; all other types send 0 for both.
            val st = if (!Util.isEmpty(s) && type == 2) {
                Util.String2Integer(s!!, 9)
            } else {
                0
            }
            val et = if (!Util.isEmpty(e) && type == 2) {
                Util.String2Integer(e!!, 9)
            } else {
                0
            }

            // Single-use and cycle access send no card, fingerprint, password or mobile-password
            // power, which matches showS and showC hiding those rows.
            if (type == 3 || type == 4) {
                card = 0
                finger = 0
                password = 0
                mobile_password_power = 0
            }

            if (type != 4) presenter.updateUserInfo(
                uid!!,
                manage_id!!,
                st,
                et,
                is_face!!,
                lock_id!!,
                card!!,
                finger!!,
                password!!,
                mobile_password_power!!,
                type!!,
                note!!,
                big_lock_ids,
                big_floors
            )
            else {
                // The cycle form of the call also sends the weekdays and the raw from/to hour
                // texts.
                presenter.updateUserInfo(
                    uid!!,
                    manage_id!!,
                    st,
                    et,
                    is_face!!,
                    lock_id!!,
                    card!!,
                    finger!!,
                    password!!,
                    mobile_password_power!!,
                    type!!,
                    note!!,
                    week_days,
                    tv_from.text.toString(),
                    tv_to.text.toString(),
                    big_lock_ids,
                    big_floors
                )
            }

        }

        tv_title_delete.visibility = View.VISIBLE
        // The result of deleteManager arrives through the presenter callbacks; showSuccess is the
        // callback here that closes the screen.
        tv_title_delete.setOnClickListener {
            showProgressDialog("")
            presenter2.deleteManager(uid!!, manage_id!!.toString(), lock_id!!)
        }

    }

    /**
     * fl_p is always shown here, while fl_pwd is shown only when isPwdCanShow is set.
     */
    fun setFlPwdShow() {
        fl_p.visibility = View.VISIBLE
        if (isPwdCanShow) {
            fl_pwd.visibility = View.VISIBLE
        }

    }


    fun setFlPwdHide() {
        fl_p.visibility = View.GONE
        fl_pwd.visibility = View.GONE
    }

    /**
     * Shows the power rows allowed by c and p and binds their switches to card, password and
     * mobile_password_power. Each switch's state is set before its new listener is attached.
     */
    fun showSwitch() {
        if (Util.isChinese(this)) {
            fl_fa.visibility = View.VISIBLE
        }
        LogUtil.i("api", "p =$p c = $c f = $f")
        if (c == 1) {
            findViewById<FrameLayout>(R.id.fl_c).visibility = View.VISIBLE
            findViewById<Switch>(R.id.switch4).isChecked = card == 1
            findViewById<Switch>(R.id.switch4).setOnCheckedChangeListener { _, isChecked ->
                card = if (isChecked) 1 else 0
            }
        }
        if (p == 1) {
            setFlPwdShow()
            findViewById<Switch>(R.id.switch5).isChecked = password == 1
            findViewById<Switch>(R.id.switch6).isChecked = mobile_password_power == 1

            findViewById<Switch>(R.id.switch5).setOnCheckedChangeListener { _, isChecked ->
                password = if (isChecked) 1 else 0
            }

            findViewById<Switch>(R.id.switch6).setOnCheckedChangeListener { _, isChecked ->
                mobile_password_power = if (isChecked) 1 else 0
            }
        }
        // A stored start_time other than "0" shows the from/to rows filled with start/end, and
        // each picker opens at those values.
        if (start != "0") {
            fl_from.visibility = View.VISIBLE
            fl_to.visibility = View.VISIBLE
            s = start
            e = end
            tv_from.text = s
            tv_to.text = e
            fl_from.setOnClickListener {
                Util.onHourMimuteTimePicker(this, tv_from, s!!)
            }
            fl_to.setOnClickListener {
                Util.onHourMimuteTimePicker(this, tv_to, e!!)

            }
        }
    }

    /**
     * Called when the type 1 tab is selected. It restores the remembered admin choice, and with it
     * whether the non-admin settings and floors are visible.
     */
    private fun showTL() {
        is_admin = isForeverAdminSelect
        switch1.isChecked = isForeverAdminSelect == 1
        if (isForeverAdminSelect == 1) {
            ll_no_admin.visibility = View.GONE
            hideLadder()
        } else {
            ll_no_admin.visibility = View.VISIBLE
            if (isLadder == 1) {
                showLadder()
            }
        }

        tv_tl.textSize = 16f
        tv_tl.typeface = Typeface.DEFAULT_BOLD
        v_tl.visibility = View.VISIBLE
        if (isAdmin2 == 1) {
            fl_admin.visibility = View.VISIBLE
        }
    }

    /**
     * Any tab other than type 1 drops the admin flag, so the finish handler follows the non-admin
     * path.
     */
    private fun hideTL() {
        is_admin = 0
        tv_tl.textSize = 14f
        tv_tl.typeface = Typeface.DEFAULT
        v_tl.visibility = View.INVISIBLE
        fl_admin.visibility = View.GONE
    }

    private fun showF() {
        tv_forever.textSize = 16f
        tv_forever.typeface = Typeface.DEFAULT_BOLD
        v_forever.visibility = View.VISIBLE
    }

    private fun hideF() {
        tv_forever.textSize = 14f
        tv_forever.typeface = Typeface.DEFAULT
        v_forever.visibility = View.INVISIBLE
    }

    /**
     * Single use hides the card and password rows, and hideS restores them.
     */
    private fun showS() {
        tv_single.textSize = 16f
        tv_single.typeface = Typeface.DEFAULT_BOLD
        v_single.visibility = View.VISIBLE
        fl_c.visibility = View.GONE
        setFlPwdHide()
    }

    private fun hideS() {
        tv_single.textSize = 14f
        tv_single.typeface = Typeface.DEFAULT
        v_single.visibility = View.INVISIBLE
        if (c != 0) fl_c.visibility = View.VISIBLE
        if (p != 0) setFlPwdShow()
    }

    /**
     * Leaving the cycle tab also hides both weekday rows.
     */
    private fun hideC() {
        tv_custom.textSize = 14f
        tv_custom.typeface = Typeface.DEFAULT
        v_custom.visibility = View.INVISIBLE
        ll_week1.visibility = View.GONE
        ll_week2.visibility = View.GONE
        if (c != 0) fl_c.visibility = View.VISIBLE
        if (p != 0) setFlPwdShow()
    }

    private fun showC() {
        tv_custom.textSize = 16f
        tv_custom.typeface = Typeface.DEFAULT_BOLD
        v_custom.visibility = View.VISIBLE
        ll_week1.visibility = View.VISIBLE
        ll_week2.visibility = View.VISIBLE
        fl_c.visibility = View.GONE
        setFlPwdHide()
    }


    /**
     * Each tab setter sets type, then shows its own tab and hides the others. hideS and hideC show
     * the card and password rows again, so the setters that hide those rows call their show method
     * last.
     */
    private fun setFView() {
        type = 1
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
        hideF()
        showTL()
        hideS()
        hideC()
    }

    private fun setTView() {
        type = 2
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE

        // to is one day after from: 1000 * 60 * 60 * 24 = 86,400,000 ms added to the current time.
        var from = Util.getFormatDate(Date(), 8)
        var to = Util.getFormatDate(System.currentTimeMillis() + 1000 * 60 * 60 * 24, 8)
        tv_from.text = from.toString()
        tv_to.text = to.toString()
        // Each picker opens at whatever time the text currently shows.
        fl_from.setOnClickListener {
            from = tv_from.text.toString()
            Util.onHourMimuteTimePicker(this, tv_from, from)
        }
        fl_to.setOnClickListener {
            to = tv_to.text.toString()
            Util.onHourMimuteTimePicker(this, tv_to, to)
        }
        showF()
        hideTL()
        hideS()
        hideC()
    }

    private fun setSView() {
        type = 3
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
        hideF()
        hideTL()
        hideC()
        // Called after hideC, so the card and password rows it hides are not shown again.
        showS()
    }


    /**
     * in_time and out_time are the starting indexes into the hour lists; showUserInfo sets them
     * from the stored cycle times.
     */
    private fun setCycleView() {
        type = 4

        ll_no_admin.visibility = View.VISIBLE
        hideF()
        hideTL()
        hideS()
        // Runs after hideS so the card and password rows stay hidden on the cycle tab.
        showC()
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        tv_from.text = inList!![in_time]
        tv_to.text = outList!![out_time]
        // The wheel opens at in_time/out_time; a confirmed choice changes only the TextView, which
        // is what the finish handler reads.
        fl_from.setOnClickListener {
            showTimePicker(inList!!, tv_from, in_time)
        }
        fl_to.setOnClickListener {
            showTimePicker(outList!!, tv_to, out_time)
        }

    }

    /**
     * Wheel indexes into inList/outList, which run from 0 to 23 and equal the hour.
     */
    var in_time = 0
    var out_time = 0

    /**
     * Selection state of each weekday chip; all start false and are flipped by setWeekDayView.
     */
    var mon = false
    var tue = false
    var wed = false
    var thu = false
    var fri = false
    var sat = false
    var sun = false

    var week_days = ""

    /**
     * Filled once in initView with the 24 hour labels.
     */
    var inList: MutableList<String>? = ArrayList()
    var outList: MutableList<String>? = ArrayList()


    /**
     * Shows a full-width wheel dialog at the bottom of the screen. position follows scrolling, and
     * the confirm button writes list[position] into tv. Cancel leaves tv unchanged.
     */
    private fun showTimePicker(list: List<String>, tv: TextView, time: Int) {

        var position = time
        val dialog = AlertDialog.Builder(this, R.style.TransparentBottomDialog).create()
        val attributes = dialog.window!!.attributes
        attributes.gravity = Gravity.BOTTOM
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.horizontalMargin = 0f
        dialog.window!!.attributes = attributes
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_wheel_picker_time, null)
        val wh_cancel = view.findViewById<TextView>(R.id.wh_cancel)
        val wh_sure = view.findViewById<TextView>(R.id.wh_sure)
        val wheelPicker = view.findViewById<WheelView>(R.id.wheel_picker)

        wheelPicker.setDividerColor(resources.getColor(R.color.text_color5_f2))
        wheelPicker.setVisibleItemCount(7)
        wheelPicker.setCycleDisable(true)
        wheelPicker.setItems(list, position)
        wheelPicker.setTextColor(resources.getColor(R.color.text_color5_f2), resources.getColor(R.color.black))
        wheelPicker.setTextSize(18f)
        wheelPicker.setLineSpaceMultiplier(2.5f)
        wheelPicker.setUseWeight(true)
        wheelPicker.setOnItemSelectListener { index -> position = index }
        wh_cancel.setOnClickListener { dialog.dismiss() }
        wh_sure.setOnClickListener {
            tv.text = list[position]
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }


    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    override fun setUpdateSuccess() {
    }

    /**
     * Rebuilds aList from the server list. A device is checked when its lock_id is in
     * alock_idList, so showUserInfo fills that list before it requests this one.
     */
    override fun showDeviceList(deviceList: BaseList<Device>) {
        aList!!.clear()
        for (device in deviceList.data) {
            device.isChecked = "0"

            for (id in alock_idList!!) {
                LogUtil.i("api", "id====$id ---- ${device.lock_id}")
                if (device.lock_id == id) {
                    device.isChecked = "1"
                    break
                }
            }

            aList!!.add(device)
        }
        // The label and grid are shown once the list has items; nothing here hides them again.
        if (aList!!.isNotEmpty()) {
            tv_lable.visibility = View.VISIBLE
            recycler.visibility = View.VISIBLE
        }

        // The adapter is created only once, with a 4-column grid; later calls only refresh it over
        // the same aList.
        if (adapter == null) {
            adapter = AccessControlAdapter(this, aList!!)
            // Checkbox changes write "1" or "0" into aList by position, and the finish handler
            // reads those values into big_lock_ids.
            adapter?.setListener(object : AccessControlAdapter.CheckBoxListener {
                override fun onCheck(device_id: Int, position: Int) {
                    aList!![position].isChecked = "1"
                }

                override fun onClose(device_id: Int, position: Int) {
                    aList!![position].isChecked = "0"
                }
            })
            recycler.adapter = adapter
            recycler.layoutManager = GridLayoutManager(this, 4)
        } else {
            adapter?.notifyDataSetChanged()
        }
    }


    override fun showSetSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Rebuilds ladderList from the server floors. A floor's status other than "0" is passed to the
     * holder as true.
     */
    override fun showLadderList(list: List<LadderBean>) {
        ladderList!!.clear()
        var index = 0
        for (data in list) {
            val number = ++index
            var isAu = false

            // Floors are matched by data.number, the value the finish handler saves. For example,
            // a floor string of "1,3" marks the entries numbered 1 and 3.
            if (splitAu!!.isNotEmpty()) isAu = splitAu!!.indexOf(data.number.toString()) != -1


            LogUtil.i("api", "${data.text} --- ${data.status != "0"}  --- $isAu  --- ${data.number}")
            ladderList!!.add(LadderControlHolder(data.text, data.status != "0", isAu, data.number))
        }
        notifyLadderAdapter()
    }


    override fun writeData(bean: NfcBean) {
        TODO("Not yet implemented")
    }

    /**
     * Creates the floor adapter on first use with an 8-column grid, and only refreshes it after
     * that.
     */
    private fun notifyLadderAdapter() {
        if (ladderAdapter == null) {
            ladderAdapter = LadderControlAdapter(this, ladderList!!)
            ladderAdapter?.setListener(object : LadderControlAdapter.LadderChooseListener {
                override fun onLongClick(position: Int) {
                    // A long click and a normal tap both toggle the choice. Positions outside the
                    // list are ignored.
                    if (position in 0 until ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter?.notifyItemChanged(position)
                    }
                }

                override fun onChoose(position: Int) {
                    if (position in 0 until ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter?.notifyItemChanged(position)
                    }
                }
            })
            rv_ladder.adapter = ladderAdapter
            rv_ladder.layoutManager = GridLayoutManager(this, 8)
        } else {
            ladderAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Lock ids parsed from info.big_lock_ids: "5" gives [5] and "3,7" gives [3, 7]. It is cleared
     * on every showUserInfo call.
     */
    var alock_idList: MutableList<Int>? = ArrayList()

    /**
     * The raw floor string from the user info, kept before it is split into splitAu.
     */
    var auFloor = ""

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sets the app-wide flag so the list screen reloads, then closes this screen.
     */
    override fun showSuccess(msg: String) {
        MyApp.isDataChangeNeedUpdateList = true
        finish()
    }

    /**
     * A save may need payment. With needPay 1 the pay dialog opens and the screen stays until a
     * PayEvent arrives; otherwise it closes.
     */
    override fun showPay(bean: WXPayBean) {
        MyApp.isDataChangeNeedUpdateList = true
        if (bean.needPay == 1) {
            showPayDialog(bean)
        } else {
            finish()
        }
    }

    override fun deleteSuccess(data: String) {

    }

    /**
     * Stays -1 until user info loads. The finish handler's admin branch treats any value below 1
     * as not yet an admin and calls addSecondaryAdmin.
     */
    var isAdmin = -1

    override fun refreshUserInfo(info: UserInfo) {
    }

    /**
     * Loads the user's saved permissions into the screen. After this call the form and the finish
     * handler hold the same values.
     */
    override fun showUserInfo(info: UserBean) {
        password = info.power_password
        card = info.card_power
        finger = info.fingerprint_power
        name = if (Util.isEmpty(info.nickname)) {
            getString(R.string.no_id_user)
        } else {
            info.nickname
        }

        mobile = info.mobile
        is_admin = info.is_admin
        isAdmin = is_admin!!

        // The admin choice starts as the stored role, so showTL restores it when the type 1 tab is
        // selected.
        isForeverAdminSelect = isAdmin

        start = info.start_time
        end = info.end_time
        head = info.avatar
        switch0.isChecked = info.is_face == 1
        type = info.type
        note = info.note


        alock_idList!!.clear()
        if (!Util.isEmpty(info.big_lock_ids)) {
            val ids = info.big_lock_ids!!
            // Each id is parsed with toInt, whether there is one id or a comma-separated list.
            if (!ids.contains(",")) {
                alock_idList!!.add(ids.toInt())
            } else {
                val split = ids.split(",")
                for (id in split) {
                    alock_idList!!.add(id.toInt())
                }
            }
        }

        et_note.setText(note, TextView.BufferType.EDITABLE)
        if (!Util.isEmpty(head)) {
            Util.loadServiceRoundImg(iv_head, head!!, R.mipmap.welcome_icon)
        }
        tv_name.text = name
        tv_mobile.text = mobile
        // Admins get only the switch set, which fires the initView listener to hide the non-admin
        // settings. Other users get their power rows and the tab matching their type.
        if (is_admin != 0) {
            switch1.isChecked = true
        } else {
            showSwitch()
            when (type) {
                1 -> setFView()
                2 -> setTView()
                3 -> setSView()
                4 -> {

                    // setCycleView runs first. It fills from/to from hour 0, and those texts are
                    // then overwritten with the stored times below.
                    setCycleView()
                    // Every flag is false at this point, so each matching day flips to selected;
                    // week_days "1,3" selects Monday and Wednesday.
                    if (info.week_days.contains("1")) mon = setWeekDayView(tv_mon, mon)
                    if (info.week_days.contains("2")) tue = setWeekDayView(tv_tue, tue)
                    if (info.week_days.contains("3")) wed = setWeekDayView(tv_wed, wed)
                    if (info.week_days.contains("4")) thu = setWeekDayView(tv_thu, thu)
                    if (info.week_days.contains("5")) fri = setWeekDayView(tv_fri, fri)
                    if (info.week_days.contains("6")) sat = setWeekDayView(tv_sat, sat)
                    if (info.week_days.contains("0")) sun = setWeekDayView(tv_sun, sun)

                    tv_from.text = info.day_start_time
                    tv_to.text = info.day_end_time
                    // Only the hour is kept as the wheel index: "9:00" gives in_time 9.
                    in_time = info.day_start_time.split(":")[0].toInt()
                    out_time = info.day_end_time.split(":")[0].toInt()
                }
                else -> {
                    // Any type outside 1 to 4 opens the time-limited tab.
                    setTView()
                }
            }
        }

        // Requested after alock_idList is filled so that showDeviceList can mark the saved
        // devices.
        if (isAccessControl == 0) {
            presenter4.getAccessControlList2(uid!!, 1, 100)
        }

        // splitAu is set before getLadderList is requested, so showLadderList can match the saved
        // floors.
        if (info.floor != null) {

            auFloor = info.floor!!
            splitAu = auFloor.split(",")
        }

        // Floors are loaded whenever isLadder is 1, but the floor grid is shown here only for
        // non-admins.
        if (isLadder == 1) {
            if (info.is_admin == 0) {
                showLadder()
            }
            presenter5.getLadderList(uid!!, lock_id!!)
        }
    }


    private fun hideLadder() {
        tv_lable_ladder.visibility = View.GONE
        rv_ladder.visibility = View.GONE
    }

    private fun showLadder() {
        tv_lable_ladder.visibility = View.VISIBLE
        rv_ladder.visibility = View.VISIBLE
    }


    /**
     * Runs on the main thread for a posted PayEvent. Registration is removed in onPause, so events
     * arrive only while the screen is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayEvent) {
        Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
        MyApp.isDataChangeNeedUpdateList = true
        finish()
    }


    /**
     * Builds a PayReq from the server's payData and hands it to the WeChat API. The dialog closes
     * right after sending, and the screen closes later in onEvent.
     */
    private fun showPayDialog(bean: WXPayBean) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_pay, null)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_pay = view.findViewById<TextView>(R.id.tv_pay)
        tv_cancel.setOnClickListener { dialog.dismiss() }
        tv_pay.setOnClickListener {
            val request = PayReq()
            val msgApi = WXAPIFactory.createWXAPI(this, bean.payData.appId)
            request.partnerId = "YOUR_WX_PARTNER_ID"
            request.prepayId = bean.payData.package_name.substring(10)
            request.appId = bean.payData.appId
            request.packageValue = "Sign=WXPay"
            request.nonceStr = bean.payData.nonceStr
            request.timeStamp = bean.payData.timeStamp
            request.signType = bean.payData.signType
            request.sign = bean.payData.paySign
            msgApi.sendReq(request)
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }


    override fun resetLock(list: List<LockInfo>) {
    }

    override fun getTime(info: LockInfo) {
    }


    /**
     * Unregisters while paused and registers again on resume; the isRegistered checks stop
     * EventBus from failing on a double register or unregister.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * These View callbacks have empty bodies, so any such result is ignored on this screen.
     */
    override fun showGroupList(groupList: List<Category>) {
    }
    override fun showUserList(list: BaseList<UserBean>) {
    }

    override fun resetSucceed() {
    }

    override fun syncTime(info: LockInfo) {
    }
}
