/*
 * Builds the screen that grants a person, identified by the number typed into et_number, access to
 * one lock identified by the "id" extra. Intent extras set the capability flags, then initView
 * wires the switches, the four access-type tabs and the week-day buttons into the activity's
 * fields, and starts the device and ladder list requests. Presenter callbacks fill aList and
 * ladderList, whose checked entries become comma-joined id strings. finishClick reads all of this
 * state and sends either a secondary-admin request or a new-user request shaped by type. The reply
 * ends in a success toast, an error toast or a payment dialog.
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
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.presenter.LadderPresenter
import com.rennovo.xyyd.mvp.presenter.NewAddUserPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.mvp.view.LadderView
import com.rennovo.xyyd.mvp.view.NewAddUserView
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.activity_phone_authority.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.textColorResource

/**
 * Acts as the view for three presenters, so the list, ladder and add-user callbacks all land here
 * and share its fields.
 */
class PhoneAuthorityActivity : BaseActivity(), NewAddUserView.View, DeviceListView.View, LadderView.View {
    /**
     * Remembers the admin switch while the type-1 tab is away, so showTL can restore it; isAdmin
     * alone is cleared by hideTL.
     */
    var isForeverAdminSelect: Boolean = false
    var isPwdCanShow: Boolean = false
    /**
     * True only under a Chinese locale (set in initView); showPwd then also reveals fl_pwd.
     */
    var canPhoneNumAsPwd: Boolean = false
    var isAdmin: Boolean = false
    var ladderAdapter: LadderControlAdapter? = null
    val presenter by lazy { NewAddUserPresenter() }
    val presenter2 by lazy { DeviceListPresenter() }
    val presenter3 by lazy { LadderPresenter() }
    /**
     * Filled from UserPreference in initView; the nullable Int fields are all read with !! when a
     * request is built.
     */
    var uid: Int? = 0
    var is_face: Int? = 0//人脸开通1/不开通0
    var lock_id: Int? = 0//门锁id
    var card_power: Int? = 0//是否可以刷卡1/不能0
    var fingerprint_power: Int? = 0//是否可以指纹开门1/不能0
    var power_password: Int? = 0//是否可以密码开门1/不能0
    var mobile_password_power: Int = 0//是否显示密码

    var mobile: String? = ""//手机号
    var start_time: Int? = 0//有效期起始日期     时间戳（10位）
    var end_time: Int? = 0//有效期结束日期     时间戳（10位）
    /**
     * Devices returned by presenter2; isChecked holds the strings "1" or "0" and is flipped by the
     * adapter listener.
     */
    var aList: ArrayList<Device>? = ArrayList<Device>()
    var adapter: AccessControlAdapter? = null
    var isAccessControl = 0
    var isLadder: Int? = 0

    /**
     * Set only by setFView, setTView, setSView and setCycleView; it starts at 1 without setFView
     * having run.
     */
    var type = 1//1：永久权限，2：时间限定，3：单次授权,4:周期性
    //权限
    var p: Int? = 0
    var f: Int? = 0
    var c: Int? = 0

    var week_days: String = ""//周条件
    var inList: MutableList<String>? = mutableListOf<String>()//每天起始时间
    var outList: MutableList<String>? = mutableListOf<String>()//每天结束时间
    /**
     * Index into inList/outList; since entry i is "i:00", index 8 shows "8:00".
     */
    var in_time = 0//出入时间相对于inList,outList的下标index
    var out_time = 0
    var mon = false//周一
    var tue = false//周二
    var wed = false//周三
    var thu = false//周四
    var fri = false//周五
    var sat = false//周六
    var sun = false//周日

    /**
     * Taken from the "admin" extra (default 2); only the value 1 allows the admin row and a
     * secondary-admin request.
     */
    var is_admin = 2

    /**
     * Runs before initView, whose visibility checks on c, p and isLadder depend on these values.
     */
    override fun initIntentData(intent: Intent) {
        c = intent.getIntExtra("card", 1)
        f = intent.getIntExtra("fingerprint", 1)
        p = intent.getIntExtra("password", 1)
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isLadder = intent.getIntExtra("isLadder", 0)
        is_admin = intent.getIntExtra("admin", 2)
        //不是管理员，不显示管理员选项
        if (is_admin != 1) {
            findViewById<FrameLayout>(R.id.fl_admin).visibility = View.GONE
        }
    }

    /**
     * Drops any Bluetooth connection each time the screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        //断开蓝牙连接
        MyApp.instance!!.disConnectBle()
    }

    //选择周循环
    private fun setWeekDayView(tv_day: TextView, mark: Boolean): Boolean {
        var mark = mark
        if (!mark) {
            tv_day.textColorResource = R.color.white
            tv_day.setBackgroundResource(R.drawable.shape_corner4_main)
        } else {
            tv_day.setTextColor(Color.parseColor("#CCCCCC"))
            tv_day.setBackgroundResource(R.drawable.shape_corner4_grey)
        }
        mark = !mark
        return mark
    }

    /**
     * Opens a bottom-anchored, full-width wheel over list starting at index time; the wheel
     * updates only the local copy, and only "sure" writes list[time] into tv, so cancel leaves tv
     * unchanged.
     */
    private fun showTimePicker(list: List<String>, tv: TextView, time: Int) {
        var time = time
        val dialog = AlertDialog.Builder(this, R.style.TransparentBottomDialog).create()
        val window = dialog.window
        val params = window!!.attributes
        params.gravity = Gravity.BOTTOM
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.horizontalMargin = 0f
        dialog.window!!.attributes = params
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)

        val contentView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_wheel_picker_time, null)
        val cancel = contentView.findViewById<TextView>(R.id.wh_cancel)
        val sure = contentView.findViewById<TextView>(R.id.wh_sure)
        val wheelview = contentView.findViewById<WheelView>(R.id.wheel_picker)
        wheelview.apply {
            //设置分割线的颜色
            setDividerColor(resources.getColor(R.color.text_color5_f2))
            //设置是否有滚动的效果--不是循环状态
            setCycleDisable(true)
            setVisibleItemCount(7) // 显示几个子项
            setItems(list, time)
            setTextColor(resources.getColor(R.color.text_color5_f2), resources.getColor(R.color.black))
            //设置画笔的文字的大小
            setTextSize(18f)
            //设置每行之间距离
            setLineSpaceMultiplier(2.5f)
            setUseWeight(true)
            setOnItemSelectListener { index -> time = index }
        }
        cancel.setOnClickListener { dialog.dismiss() }
        sure.setOnClickListener {
            tv.text = list[time]
            dialog.dismiss()
        }
        dialog.setView(contentView)
        dialog.show()
    }

    /**
     * Success path after a grant that needs no payment: marks lists for refresh and clears the
     * number field for the next entry.
     */
    fun showNfc() {
        MyApp.isDataChangeNeedUpdateList = true
        et_number.setText("", TextView.BufferType.EDITABLE)
        Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
    }

    /**
     * Fills et_number when the result code is 1001, the same value used as the request code for
     * UserListActivity; a missing "id" extra becomes "0".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        if (resultCode == 1001) {
            val id = data.getStringExtra("id") ?: "0"
            et_number.setText(id.toString(), TextView.BufferType.EDITABLE)
        }
    }

    /**
     * Shows the ladder section only for a ladder lock, so callers may call it freely when the lock
     * is not one.
     */
    private fun showLadder() {
        if (isLadder == 1) {
            tv_lable_ladder.visibility = View.VISIBLE
            rv_ladder.visibility = View.VISIBLE
        }
    }

    private fun hideLadder() {
        tv_lable_ladder.visibility = View.GONE
        rv_ladder.visibility = View.GONE
    }

    /**
     * Shows the password row, plus fl_pwd only when canPhoneNumAsPwd is set.
     */
    private fun showPwd() {
        fl4.visibility = View.VISIBLE
        if (canPhoneNumAsPwd) {
            fl_pwd.visibility = View.VISIBLE
        }
    }

    private fun hidePwd() {
        fl4.visibility = View.GONE
        fl_pwd.visibility = View.GONE
    }

    /**
     * Attaches all three presenters before any request is issued, since their replies call back
     * into this activity.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        extendView(naviView)
        EventBus.getDefault().register(this)
        // 1001 is the request code; onActivityResult checks the same number as the result code.
        iv_click.setOnClickListener {
            startActivityForResult(Intent(this, UserListActivity::class.java), 1001)
        }
        //国内
        if (Util.isChinese(this)) {
            fl0.visibility = View.VISIBLE
            // Must be set before showPwd runs below, otherwise fl_pwd stays hidden on first
            // display.
            canPhoneNumAsPwd = true
        }
        if (c != 0) {
            fl3.visibility = View.VISIBLE
        }
        if (p != 0) {
            showPwd()
        }
        // Builds 24 hour labels, "0:00" through "23:00", so a list index equals its hour;
        // setCycleView needs these lists filled.
        for (i in 0..23) {
            inList!!.add("$i:00")
            outList!!.add("$i:00")
        }
        tv_tittle.text = getString(R.string.authority)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        lock_id = intent.getIntExtra("id", 0)
        //是否是梯控
        if (isLadder == 1) {
            showLadder()
            presenter3.getLadderList(uid!!, lock_id!!)
        }
        //没有刷卡
        if (c == 0) {
            fl3.visibility = View.GONE
        }

        //周选择
        tv_mon.setOnClickListener { mon = setWeekDayView(tv_mon, mon) }
        tv_tue.setOnClickListener { tue = setWeekDayView(tv_tue, tue) }
        tv_wed.setOnClickListener { wed = setWeekDayView(tv_wed, wed) }
        tv_thu.setOnClickListener { thu = setWeekDayView(tv_thu, thu) }
        tv_fri.setOnClickListener { fri = setWeekDayView(tv_fri, fri) }
        tv_sat.setOnClickListener { sat = setWeekDayView(tv_sat, sat) }
        tv_sun.setOnClickListener { sun = setWeekDayView(tv_sun, sun) }

        //长期权限
        tv_tl.text = getString(R.string.time_limit_forever)
        //时间权限
        tv_forever.text = getString(R.string.time_limit_tl)
        //周期
        tv_custom.text = getString(R.string.cycler)

        // Each tab reacts only when it is not already the current type, so a repeated tap does not
        // rebuild the view.
        tv_tl.setOnClickListener { if (type != 1) setFView() }
        tv_forever.setOnClickListener { if (type != 2) setTView() }
        tv_single.setOnClickListener { if (type != 3) setSView() }
        tv_custom.setOnClickListener { if (type != 4) setCycleView() }

        switch0.setOnCheckedChangeListener { _, isChecked ->
            is_face = if (isChecked) {
                1
            } else {
                0
            }
        }

        // Turning admin on hides the ladder and all non-admin options, since an admin grant
        // ignores them.
        switch1.setOnCheckedChangeListener { _, isChecked ->
            isAdmin = isChecked
            isForeverAdminSelect = isChecked
            if (isChecked) {
                hideLadder()
                ll_no_admin.visibility = View.GONE
            } else {
                showLadder()
                ll_no_admin.visibility = View.VISIBLE
            }
        }

        switch5.setOnCheckedChangeListener { _, isChecked ->
            mobile_password_power = if (isChecked) {
                1
            } else {
                0
            }
        }

        switch3.setOnCheckedChangeListener { _, isChecked ->
            card_power = if (isChecked) {
                1
            } else {
                0
            }
        }

        switch4.setOnCheckedChangeListener { _, isChecked ->
            power_password = if (isChecked) {
                1
            } else {
                0
            }
        }

        // The single submit path; every validation happens inside finishClick.
        tv_finish.setOnClickListener { finishClick() }

        //是否门禁
        if (isAccessControl == 0) {//门锁
            presenter2.getAccessControlList2(uid!!, 1, 100)
        }
    }

    /**
     * Rebuilt on each submit from the checked devices, e.g. checked lock_ids 5 and 9 give "5,9".
     */
    var big_lock_ids = ""//门禁选择控制id字符串（用逗号分开）
    var ladderList: ArrayList<LadderControlHolder>? = ArrayList<LadderControlHolder>()

    /**
     * Validates input and sends one request; nothing is sent when the number field is empty or a
     * type-4 check fails.
     */
    fun finishClick() {
        mobile = et_number.text.toString()
        val note = et_note.text.toString()
        if (!Util.isEmpty(mobile)) {
            closeKeyBord(et_number, this)
            val start = tv_from.text.toString()
            val end = tv_to.text.toString()
            // Start and end are parsed only for type 2; types 1 and 3 send 0 for both, and type 4
            // sends the raw "h:00" strings instead.
            if (!Util.isEmpty(start) && type == 2) {
                start_time = Util.String2Integer(start, 8)
            }
            if (!Util.isEmpty(end) && type == 2) {
                end_time = Util.String2Integer(end, 8)
            }
            big_lock_ids = ""
            // Appends each checked device's lock_id plus a comma, then drops the trailing comma;
            // with none checked the string stays empty.
            aList!!.forEach {
                if (it.isChecked == "1") {
                    big_lock_ids += it.lock_id.toString() + ","
                }
            }
            if (!Util.isEmpty(big_lock_ids)) {
                big_lock_ids = big_lock_ids.substring(0, big_lock_ids.length - 1)
            }
            // Builds digits Monday=1 through Saturday=6 with Sunday=0 appended last, so Monday
            // plus Sunday gives "10" before Util.insertMark adds separators.
            week_days = ""
            if (mon) {
                week_days += "1"
            }
            if (tue) {
                week_days += "2"
            }
            if (wed) {
                week_days += "3"
            }
            if (thu) {
                week_days += "4"
            }
            if (fri) {
                week_days += "5"
            }
            if (sat) {
                week_days += "6"
            }
            if (sun) {
                week_days += "0"
            }
            week_days = Util.insertMark(week_days, ",", 1)
            // Type 4 needs at least one day and a start hour strictly below the end hour: "8:00"
            // to "8:00" is rejected, "8:00" to "9:00" passes.
            if (type == 4) {
                if (Util.isEmpty(week_days)) {
                    Toast.makeText(this, getString(R.string.please_select_at_least_one_day_of_the_week_as_the_loop_condition), Toast.LENGTH_SHORT).show()
                    return
                }

                if (start.split(":")[0].toInt() >= end.split(":")[0].toInt()) {
                    Toast.makeText(this, getString(R.string.the_end_time_must_be_greater_than_the_start_time), Toast.LENGTH_SHORT).show()
                    return
                }
            }
            // Joins the numbers of chosen ladder entries the same way as the device ids, without a
            // trailing comma.
            var ladderIds = ""
            if (isLadder == 1) {
                val sb = StringBuffer()
                ladderList!!.forEach { if (it.isChoose) sb.append(it.number).append(",") }
                ladderIds = sb.toString()
                if (ladderIds.isNotEmpty()) {
                    ladderIds = ladderIds.substring(0, ladderIds.length - 1)
                }
            }
            // Even if the switch was toggled, a caller without admin rights can never send the
            // admin request.
            if (is_admin != 1) {
                isAdmin = false
            }
            // The admin request carries only uid, number, lock and note; the time type,
            // permissions and selections are not sent.
            if (isAdmin) {
                // The progress dialog is closed by showPay, showSuccess or showError, whichever
                // the presenter calls.
                showProgressDialog("")
                presenter.addSecondaryAdmin(uid!!, mobile!!, lock_id!!, note)
            } else {
                LogUtil.i("api", "type === $type")
                showProgressDialog("")
                when (type) {
                    1 -> presenter.newAddUser(uid!!, mobile!!, 0, 0, is_face!!, lock_id!!, card_power!!, fingerprint_power!!, power_password!!, mobile_password_power, type, note, big_lock_ids, ladderIds)
                    2 -> presenter.newAddUser(uid!!, mobile!!, start_time!!, end_time!!, is_face!!, lock_id!!, card_power!!, fingerprint_power!!, power_password!!, mobile_password_power, type, note, big_lock_ids, ladderIds)
                    3 -> presenter.newAddUser(uid!!, mobile!!, 0, 0, is_face!!, lock_id!!, card_power!!, fingerprint_power!!, power_password!!, mobile_password_power, type, note, big_lock_ids, ladderIds)
                    // Type 4 alone uses the longer overload that adds week_days and the two time
                    // labels.
                    4 -> presenter.newAddUser(uid!!, mobile!!, 0, 0, is_face!!, lock_id!!, card_power!!, fingerprint_power!!, power_password!!, mobile_password_power, type, note, week_days, tv_from.text.toString(), tv_to.text.toString(), big_lock_ids, ladderIds)
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.id), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Restores the remembered admin choice and toggles the ladder and non-admin sections to match
     * it.
     */
    private fun showTL() {
        isAdmin = isForeverAdminSelect
        switch1.isChecked = isForeverAdminSelect
        if (isForeverAdminSelect) {
            hideLadder()
            ll_no_admin.visibility = View.GONE
        } else {
            showLadder()
            ll_no_admin.visibility = View.VISIBLE
        }
        tv_tl.textSize = 16f
        tv_tl.typeface = Typeface.DEFAULT_BOLD
        v_tl.visibility = View.VISIBLE
        // The admin row reappears only on the type-1 tab and only for callers with admin rights.
        if (is_admin == 1) {
            fl_admin.visibility = View.VISIBLE
        }
    }

    /**
     * Leaving type 1 always clears isAdmin, so other types never submit as admin.
     */
    private fun hideTL() {
        tv_tl.textSize = 14f
        isAdmin = false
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
     * Single-use grants hide the card and password rows regardless of c and p.
     */
    private fun showS() {
        tv_single.textSize = 16f
        tv_single.typeface = Typeface.DEFAULT_BOLD
        v_single.visibility = View.VISIBLE
        fl3.visibility = View.GONE
        hidePwd()
    }

    /**
     * Restores the card and password rows only when the intent allowed them.
     */
    private fun hideS() {
        tv_single.textSize = 14f
        tv_single.typeface = Typeface.DEFAULT
        v_single.visibility = View.INVISIBLE
        if (c != 0) {
            fl3.visibility = View.VISIBLE
        }
        if (p != 0) {
            showPwd()
        }
    }

    private fun hideC() {
        tv_custom.textSize = 14f
        tv_custom.typeface = Typeface.DEFAULT
        v_custom.visibility = View.INVISIBLE
        ll_week1.visibility = View.GONE
        ll_week2.visibility = View.GONE
        if (c != 0) {
            fl3.visibility = View.VISIBLE
        }
        if (p != 0) {
            showPwd()
        }
    }

    /**
     * Shows the week-day rows and hides the card and password rows, like showS.
     */
    private fun showC() {
        tv_custom.textSize = 16f
        tv_custom.typeface = Typeface.DEFAULT_BOLD
        v_custom.visibility = View.VISIBLE
        ll_week1.visibility = View.VISIBLE
        ll_week2.visibility = View.VISIBLE

        hidePwd()
        fl3.visibility = View.GONE
    }

    /**
     * Calls hideS and hideC, which restore the card and password rows, after showTL.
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

    /**
     * Defaults the range to now through 24 hours later, 24*60*60*1000 ms, formatted with Util
     * format 8.
     */
    private fun setTView() {
        type = 2
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        var startTime = Util.getFormatDate(Date(), 8)
        var endTime = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)
        tv_from.text = startTime.toString()
        tv_to.text = endTime.toString()
        // The pickers open on whatever the labels currently show, so a chosen time survives
        // reopening.
        fl_from.setOnClickListener {
            startTime = tv_from.text.toString()
            Util.onHourMimuteTimePicker(this, tv_from, startTime)
        }
        fl_to.setOnClickListener {
            endTime = tv_to.text.toString()
            Util.onHourMimuteTimePicker(this, tv_to, endTime)
        }
        showF()
        hideTL()
        hideS()
        hideC()
    }

    /**
     * hideC runs before showS so that showS's hiding of the card and password rows is the final
     * state.
     */
    private fun setSView() {
        type = 3
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
        hideF()
        hideTL()
        hideC()
        showS()
    }

    /**
     * hideS runs before showC for the same reason; the labels start from inList[in_time] and
     * outList[out_time].
     */
    private fun setCycleView() {
        type = 4
        ll_no_admin.visibility = View.VISIBLE
        hideF()
        hideTL()
        hideS()
        showC()
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        tv_from.text = inList!![in_time]
        tv_to.text = outList!![out_time]
        fl_from.setOnClickListener { showTimePicker(inList!!, tv_from, in_time) }
        fl_to.setOnClickListener { showTimePicker(outList!!, tv_to, out_time) }
    }

    /**
     * needPay 1 opens the payment dialog; any other value is treated as an immediate success.
     */
    override fun showPay(bean: WXPayBean) {
        cancelProgressDialog()
        MyApp.isDataChangeNeedUpdateList = true
        if (bean.needPay == 1) {
            showPayDialog(bean)
        } else {
            showNfc()
        }
    }

    /**
     * Replaces aList and unchecks every device, so earlier selections are lost on reload.
     */
    override fun showDeviceList(deviceList: BaseList<Device>) {
        aList!!.clear()
        deviceList.data.forEach {
            it.isChecked = "0"
            aList!!.add(it)
        }
        if (aList!!.isNotEmpty()) {
            tv_lable.visibility = View.VISIBLE
            recycler.visibility = View.VISIBLE
        }
        // The adapter is created once over aList; later loads reuse it and only refresh, since it
        // holds the same list.
        if (adapter == null) {
            adapter = AccessControlAdapter(this, aList!!)
            adapter!!.setListener(object : AccessControlAdapter.CheckBoxListener {
                // Listeners change the entry at the given position; lockId is not used here.
                override fun onCheck(lockId: Int, position: Int) {
                    aList!![position].isChecked = "1"
                }

                override fun onClose(lockId: Int, position: Int) {
                    aList!![position].isChecked = "0"
                }

            })
            recycler.adapter = adapter
            recycler.layoutManager = GridLayoutManager(this@PhoneAuthorityActivity, 4)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showSetSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Rebuilds ladderList from the server list, passing status != "0" as the second argument and
     * false as the third.
     */
    override fun showLadderList(list: List<LadderBean>) {
        ladderList!!.clear()
        list.forEach {
            ladderList!!.add(LadderControlHolder(it.text, it.status != "0", false, it.number))
        }
        notifyLadderAdapter()
    }

    override fun writeData(bean: NfcBean) {
        TODO("Not yet implemented")
    }

    /**
     * Creates the 8-column ladder grid on first use and afterwards only refreshes it.
     */
    private fun notifyLadderAdapter() {
        if (ladderAdapter == null) {
            ladderAdapter = LadderControlAdapter(this, ladderList!!)
            ladderAdapter!!.setListener(object : LadderControlAdapter.LadderChooseListener {
                // Tap and long press both toggle the choice; out-of-range positions are ignored.
                override fun onChoose(position: Int) {
                    if (position in 0 until ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter!!.notifyItemChanged(position)
                    }
                }

                override fun onLongClick(position: Int) {
                    if (position in 0 until ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter!!.notifyItemChanged(position)
                    }
                }

            })
            rv_ladder.adapter = ladderAdapter
            rv_ladder.layoutManager = GridLayoutManager(this, 8)
        } else {
            ladderAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Also closes the progress dialog so a failed request does not leave it on screen.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Same outcome as showNfc, with the progress dialog closed first.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        MyApp.isDataChangeNeedUpdateList = true
        et_number.setText("", TextView.BufferType.EDITABLE)
        Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
    }

    override fun getLayoutId() = R.layout.activity_phone_authority

    override fun refreshUserInfo(info: UserInfo) {
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun deleteSuccess(data: String) {
    }

    /**
     * Posted on the main thread after payment; it needs the registration made in initView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayEvent) {
        Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
        MyApp.isDataChangeNeedUpdateList = true
    }

    /**
     * Builds a WeChat PayReq from the server's payData when the user confirms, then closes the
     * dialog.
     */
    private fun showPayDialog(bean: WXPayBean) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val contentView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_pay, null)
        val cancel = contentView.findViewById<TextView>(R.id.tv_cancel)
        val sure = contentView.findViewById<TextView>(R.id.tv_sure)
        //取消
        cancel.setOnClickListener { dialog.dismiss() }
        //确定
        sure.setOnClickListener {
            val request = PayReq()
            val api = WXAPIFactory.createWXAPI(this, bean.payData.appId)
            request.appId = bean.payData.appId
            request.partnerId = "YOUR_WECHAT_PARTNER_ID"
            request.packageValue = "Sign=WXPay"
            request.prepayId = bean.payData.package_name.substring(10)
            request.nonceStr = bean.payData.nonceStr
            request.timeStamp = bean.payData.timeStamp
            request.sign = bean.payData.paySign
            request.signType = bean.payData.signType
            api.sendReq(request)
            dialog.dismiss()
        }
        dialog.setView(contentView)
        dialog.show()
    }

    /**
     * Unregisters only when registered, since EventBus throws when unregistering a subscriber it
     * does not hold.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

}
