/*
 * Edits a lock's notice text and saves it. The lock id and the current text come in through the
 * intent. initView at once asks for the user's device list, and that reply fills mac_id. The
 * finish button then sends the edited text keyed by that mac. setSuccess closes the screen; the
 * other view callbacks are empty because only these two replies are used.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateDeviceInfoPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import com.rennovo.xyyd.mvp.view.UpdateDeviceInfoView
import kotlinx.android.synthetic.main.activity_notice_set.*

/**
 * Sets the notice of lock "id" (the caller's type 9), starting from the text "data". setLockDta
 * keys on the lock's mac, which is looked up in the user's device list.
 */
class NoticeSetActivity : BaseActivity(), UpdateDeviceInfoView.View, DeviceListView.View {
    val presenter by lazy { UpdateDeviceInfoPresenter() }
    val presenter2 by lazy { DeviceListPresenter() }
    var uid = 0
    var lock_id = 0
    // Stays empty until showDeviceList finds the lock, so a tap on finish before that reply sends
    // it empty.
    var mac_id = ""

    override fun getLayoutId(): Int = R.layout.activity_notice_set

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id", 0)
        // A missing "data" extra starts the field empty.
        et_notice.setText(intent.getStringExtra("data") ?: "", TextView.BufferType.EDITABLE)
    }

    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        extendView(naviView)
        tv_tittle.text = getString(R.string.notice_set)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter2.getDeviceList2(uid, 1, 100, "")
        btn_finish.setOnClickListener {
            closeKeyBord(et_notice, this)
            showProgressDialog("")
            // Only the notice argument carries text; the other fields go as empty strings and 0.
            presenter.setLockDta(uid, mac_id, "", "", et_notice.text.toString(), "", "", 0)
        }
    }

    override fun showDeviceList(deviceList: BaseList<Device>) {
        // The first device whose lock_id matches wins. With no match, for example lock_id 0 from a
        // missing extra, mac_id becomes empty.
        mac_id = deviceList.data.find { it.lock_id == lock_id }?.mac_id ?: ""
    }

    override fun setSuccess() {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.notice_saved), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun setPassword(list: List<LockInfo>) {
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun refreshUserInfo(info: UserInfo) {
    }

    override fun deleteSuccess(data: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }
}
