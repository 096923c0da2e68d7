/*
 * Shows two firmware versions taken from the intent and lets the user ask GatewayPresenter to
 * upgrade gateway id to v2. The intent data fills the views and decides whether the update button
 * is offered. A click sends uid, id and v2, and the reply comes back through upgradeSetSuccess or
 * showError. The list, lock, info and remote callbacks of GatewayView do nothing here.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.GatewayPresenter
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_update_gateway.*

class UpdateGatewayActivity : BaseActivity(), GatewayView.View {

    val presenter: GatewayPresenter by lazy { GatewayPresenter() }

    var uid = 0
    var v1: String? = ""
    var v2: String? = ""
    var id: Int? = 0

    override fun initIntentData(intent: Intent) {
        v1 = intent.getStringExtra("v1")
        v2 = intent.getStringExtra("v2")
        // id defaults to 0 when the extra is missing, so the id!! on click never sees null.
        id = intent.getIntExtra("id", 0)
        tv_version!!.text = v1
        tv_version2!!.text = v2
        // When v2 is null or empty the update button is hidden and tv_end shown instead, so no
        // upgrade can be requested.
        if (Util.isEmpty(v2)){
            tv_update!!.visibility = View.GONE
            tv_end!!.visibility = View.VISIBLE
        }
    }

    override fun initView() {
        extendView(naviView)
        tv_tittle!!.text = getString(R.string.version_update)
        rl_back!!.setOnClickListener{ finish() }
        presenter.attachView(this)
        // Read from UserPreference under USERID; it is 0 when nothing is stored.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_update!!.setOnClickListener {
            // The offered version v2 is sent; the button shows only when v2 is given.
            presenter.updateGateway(uid,id!!,v2!!)
        }
    }

    // This screen needs no gateway or lock lists, so these callbacks are left empty.
    override fun showGateList(list: BaseList<GateBean>) {
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
    }

    override fun showInfo(info: GateBean) {
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess(isWifi: Int) {
    }

    // updateGateway answers here: the same toast and close as showSuccess.
    override fun upgradeSetSuccess() = showSuccess("")

    override fun getLayoutId(): Int {
        return R.layout.activity_update_gateway
    }

    override fun showSuccess(msg: String) {
        // msg is ignored; a fixed toast is shown whatever the presenter passed, then the screen
        // closes.
        Toast.makeText(this,"已设定固件升级",Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun showError(msg: String) {
        // The base handling runs first, then the presenter's message is shown as a toast.
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }
}
