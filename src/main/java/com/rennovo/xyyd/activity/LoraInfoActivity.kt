/*
 * Shows the details of one gateway, chosen by the integer id in the starting intent, and lets the
 * user rename it. The code needs initIntentData to store id before initView runs, because initView
 * passes id to LoraPresenter.gatewayInfo and the presenter answers through showInfo. showInfo
 * fills the views and keeps note and mac in fields. When the rename screen returns a new name,
 * onActivityResult sends it back through addGateway together with the kept mac.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.LoraPresenter
import com.rennovo.xyyd.mvp.view.LoraView
import com.rennovo.xyyd.utils.Util

/**
 * 网关详情
 */
class LoraInfoActivity : BaseActivity(),LoraView.View {


    override fun getLayoutId(): Int {
        return R.layout.activity_lora_info
    }

    override fun initIntentData(intent: Intent) {
        // Falls back to 0 when the starting intent has no "id" extra.
        id = intent.getIntExtra("id",0)
    }

    val presenter by lazy { LoraPresenter() }

    override fun initView() {
        extendView(findViewById(R.id.naviView))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID,0)
        presenter.gatewayInfo(uid,id!!)
    }

    var uid:Int = 0
    var id: Int? = 0
    /**
     * Filled by showInfo so that a later rename can send the gateway's mac again without another
     * fetch.
     */
    var mac = ""
    var note = ""

    override fun showInfo(info: GateBean) {
        note = info.note
        mac = info.mac_id
        findViewById<TextView>(R.id.tv_name).text = info.note
        findViewById<TextView>(R.id.tv_title).text = info.note
        findViewById<TextView>(R.id.tv_mac).text = info.mac_id
        // An isOnline value of 0 shows the offline icon; any other value shows the online one.
        findViewById<ImageView>(R.id.iv_on).setImageResource(if (info.isOnline == 0) R.mipmap.device_off  else R.mipmap.device_on)
        findViewById<TextView>(R.id.tv_num).text = "${info.lock_count}"
        // Both click listeners are set inside showInfo, so they do nothing until the first details
        // response has arrived.
        findViewById<FrameLayout>(R.id.fl_info).setOnClickListener {
            val intent = Intent(this, UpdatePasswordNoteActivity::class.java).also {
                it.putExtra("type", "8")
                // The rename screen gets the name currently on screen; onActivityResult reads the
                // new name from the "notice" extra under the same request code.
                it.putExtra("data", findViewById<TextView>(R.id.tv_name).text.toString())
            }
            startActivityForResult(intent, Constants.REQUEST_STRING)
        }

        findViewById<FrameLayout>(R.id.fl_bind).setOnClickListener {
            goPage(NearbyLockActivity::class.java, Bundle().apply {
                // Opens the nearby-lock screen with this gateway's id and type 1.
                putInt("id", id!!)
                putInt("type", 1)
            })
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val notice: String?
        if (data == null) {
            // A result without data is ignored here, before resultCode is checked.
            return
        }
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                Constants.REQUEST_STRING -> {
                    notice = data.getStringExtra("notice")
                    // Only a non-empty notice is used: the label changes at once, and addGateway
                    // sends uid, id, the new note and the stored mac, with empty strings for the
                    // other two arguments.
                    if (!Util.isEmpty(notice)) {
                        note = notice!!
                        findViewById<TextView>(R.id.tv_name).text = note
                        presenter.addGateway(uid,id!!,"",note,mac,"")
                    }
                }
            }
        }
    }

    override fun showGateList(list: BaseList<GateBean>) {

    }


    override fun showLocks(list: BaseList<DeviceInfo2>) {

    }

    override fun showSuccess(msg: String) {

    }

    override fun deleteSuccess(data: String) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {

    }


}
