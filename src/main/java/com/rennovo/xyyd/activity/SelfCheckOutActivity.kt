/*
 * Lets a guest check out of one lock by deleting their own grant. The intent supplies the grant's
 * status, its id and the lock id, each 0 when missing. initView labels the status, and the button
 * sends the delete with the signed-in uid. deleteSuccess shows the server's message, raises
 * MyApp.isDeviceRemove and leaves for MainActivity through finishAllActivityAndGo; the other list
 * callbacks are empty.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import kotlinx.android.synthetic.main.activity_self_check_out.*

/**
 * Quick check-out: the guest gives up their own grant "manage_id" on lock "lock_id" (deleteDevice)
 * and goes back to the device list. "auth" is the grant's manageStatus, shown as in the list.
 */
class SelfCheckOutActivity : BaseActivity(), DeviceListView.View {
    val presenter by lazy { DeviceListPresenter() }
    var auth = 0
    var manage_id = 0
    var lock_id = 0

    override fun getLayoutId(): Int = R.layout.activity_self_check_out

    override fun initIntentData(intent: Intent) {
        auth = intent.getIntExtra("auth", 0)
        manage_id = intent.getIntExtra("manage_id", 0)
        lock_id = intent.getIntExtra("lock_id", 0)
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        tv_tittle.text = getString(R.string.quick_out)
        iv_back.setOnClickListener { finish() }
        // 0 and 1 have no limit, 2 a time window, 3 expired, 4 not yet started, 5 single use.
        tv_status.text = when (auth) {
            2 -> getString(R.string.time_limit_tl)
            3 -> getString(R.string.out_of_date)
            4 -> getString(R.string.not_now)
            5 -> getString(R.string.lock_time_type_single)
            else -> getString(R.string.lock_time_type_forever)
        }
        btn_finish.setOnClickListener {
            showProgressDialog("")
            // The uid is read from preferences at tap time rather than kept in a field.
            presenter.deleteDevice(UserPreference.getInt(UserPreference.USERID, 0), lock_id, manage_id)
        }
    }

    override fun deleteSuccess(data: String) {
        cancelProgressDialog()
        // data is the server's reply text, shown as it is.
        Toast.makeText(this, data, Toast.LENGTH_SHORT).show()
        // The flag is raised before the screens are left, so it is already set when MainActivity
        // starts.
        MyApp.isDeviceRemove = true
        finishAllActivityAndGo(MainActivity::class.java)
    }

    override fun showDeviceList(deviceList: BaseList<Device>) {
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun refreshUserInfo(info: UserInfo) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }
}
