/*
 * Two presenters share this screen: LadderPresenter loads the lock's floor list when the screen
 * opens, and AddLockPresenter saves the new count by the lock's MAC. The floor list is looked up
 * by lock_id and the save is sent by mac_id, so the caller has to pass both extras. One progress
 * dialog is shown for each request, and showLadderList, setSuccess or showSuccess closes it. The
 * other LadderView and AddLockView callbacks are empty here.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.LadderBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddLockPresenter
import com.rennovo.xyyd.mvp.presenter.LadderPresenter
import com.rennovo.xyyd.mvp.view.AddLockView
import com.rennovo.xyyd.mvp.view.LadderView
import kotlinx.android.synthetic.main.activity_ladder_set.*

/**
 * Elevator control of a lock (LockSettingActivity: `id` = lock_id, `mac_id`): shows how many
 * floors the lock serves (the length of its floor list) and saves a new count, which sets the
 * floors that the lock screen offers.
 */
class LadderSetActivity : BaseActivity(), LadderView.View, AddLockView.View {
    val presenter by lazy { LadderPresenter() }
    val presenter1 by lazy { AddLockPresenter() }
    var uid = 0
    var lock_id = 0
    var mac_id: String? = ""

    override fun getLayoutId(): Int = R.layout.activity_ladder_set

    override fun initIntentData(intent: Intent) {
        // With no "id" extra, lock_id stays 0 and the floor list is still requested with that
        // value.
        lock_id = intent.getIntExtra("id", 0)
        mac_id = intent.getStringExtra("mac_id")
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.ladder_set)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        presenter1.attachView(this)
        tv_save.setOnClickListener {
            closeKeyBord(et_floor, this)
            showProgressDialog("")
            // The count is the trimmed text parsed as an integer. "12 " gives 12, while a blank or
            // non-numeric entry such as "abc" gives 0. A missing mac_id is sent as an empty
            // string.
            presenter1.updateElevatorFloorNum(uid, mac_id ?: "", et_floor.text.toString().trim().toIntOrNull() ?: 0)
        }
        showProgressDialog("")
        // The list is requested only after both presenters are attached, so its result can reach
        // this view.
        presenter.getLadderList(uid, lock_id)
    }

    override fun showLadderList(list: List<LadderBean>) {
        cancelProgressDialog()
        // A list of 8 entries shows "8". An empty list leaves the field blank instead of showing
        // "0".
        et_floor.setText(if (list.isEmpty()) "" else list.size.toString())
    }

    override fun setSuccess() {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.floor_num_saved), Toast.LENGTH_SHORT).show()
        // No result is returned to the caller; the screen just closes after the save.
        finish()
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSetSuccess(position: Int) {}

    override fun writeData(bean: NfcBean) {}

    override fun showId(lock_id: Int, manager_id: Int) {}

    override fun showAdmin(phone: String, manager_id: Int) {}

    override fun showDeviceInfo(info: DeviceInfo) {}

    override fun dealInfo(info: List<LockInfo>) {}
}
