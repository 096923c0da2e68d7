/*
 * Sends the typed name and MAC through LoraPresenter.addGateway and waits behind a progress
 * dialog. The answer comes back as showSuccess or showError, and only showSuccess closes the
 * screen.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.LoraPresenter
import com.rennovo.xyyd.mvp.view.LoraView
import kotlinx.android.synthetic.main.activity_add_lora.*

/**
 * Adds a LoRa gateway to the user's ones by its MAC address and a name, then closes (LoraListActivity
 * reloads its list on return).
 */
class AddLoraActivity : BaseActivity(), LoraView.View {

    val presenter by lazy { LoraPresenter() }
    var uid = 0

    override fun getLayoutId(): Int = R.layout.activity_add_lora

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.add_lora_title)
        presenter.attachView(this)
        // The id is 0 when none is stored, and it is sent as it is.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_sure.setOnClickListener {
            closeKeyBord(et_mac, this)
            showProgressDialog("")
            // Both fields are trimmed and may be empty; nothing is checked here, so the server's
            // reply decides.
            presenter.addGateway(uid, 0, "", et_name.text.toString().trim(), et_mac.text.toString().trim(), "")
        }
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
        MyApp.isDeviceRemove = true
        finish()
    }

    // The screen stays open with the typed values, so the user can retry.
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // This screen only adds, so the list, info, lock, remote and delete callbacks do nothing.
    override fun showGateList(list: BaseList<GateBean>) {
    }

    override fun showInfo(info: GateBean) {
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
    }

    override fun showRemoteSuccess() {
    }

    override fun deleteSuccess(data: String) {
    }
}
