package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.UpdateUserPresenter
import com.rennovo.xyyd.mvp.view.UpdateUserView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_re_new.*

/**
 * Renewing a stay: shows when the grant "manage" on lock "lock" ends and moves its end to the
 * picked time, keeping its other rights (updateUserInfo, time-limited type 2).
 */
class ReNewActivity : BaseActivity(), UpdateUserView.View {
    val presenter by lazy { UpdateUserPresenter() }
    var uid = 0
    var manage_id = 0
    var lock_id = 0

    override fun getLayoutId(): Int = R.layout.activity_re_new

    override fun initIntentData(intent: Intent) {
        manage_id = intent.getIntExtra("manage", 0)
        lock_id = intent.getIntExtra("lock", 0)
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        tv_tittle.text = getString(R.string.renew_title)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        showProgressDialog("")
        presenter.getUserInfo(uid, manage_id)
    }

    override fun showUserInfo(info: UserBean) {
        cancelProgressDialog()
        val end = info.end_time.toIntOrNull() ?: 0
        tv_end.text = if (end == 0) getString(R.string.lock_time_type_forever) else Util.Integer2String(end, 8)
        // The new end starts one day after the later of the current end and now.
        val now = (System.currentTimeMillis() / 1000).toInt()
        tv_to.text = Util.Integer2String(maxOf(end, now) + 24 * 60 * 60, 8)
        fl_to.setOnClickListener { Util.onHourMimuteTimePicker(this, tv_to, tv_to.text.toString()) }
        btn_finish.setOnClickListener {
            val start = info.start_time.toIntOrNull() ?: 0
            showProgressDialog("")
            presenter.updateUserInfo(uid, manage_id, if (start == 0) now else start, Util.String2Integer(tv_to.text.toString(), 8),
                info.is_face, lock_id, info.card_power, info.fingerprint_power, info.power_password, info.mobile_password_power,
                2, info.note, info.big_lock_ids ?: "", info.floor ?: "")
        }
    }

    // is_face goes back as it was, so the server asks for no payment (needPay 0).
    override fun showPay(bean: WXPayBean) {
        cancelProgressDialog()
        MyApp.isDataChangeNeedUpdateList = true
        Toast.makeText(this, getString(R.string.renew_success), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }
}
