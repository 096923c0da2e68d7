/*
 * Shows one gateway's details and lets the user rename it, open the nearby-lock screen or request
 * a firmware upgrade. initView asks GatewayPresenter for the gateway, and showInfo fills the
 * screen, copies its fields into this activity and wires the click handlers. A new name from
 * onActivityResult or a new cover from doWhitImageUrl triggers update, which resends all stored
 * fields.
 */
package com.rennovo.xyyd.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.GatewayPresenter
import com.rennovo.xyyd.mvp.presenter.UploadFilePresenter
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.mvp.view.UploadFileView
import com.rennovo.xyyd.utils.Util

class GatewayInfoActivity : BaseActivity(), GatewayView.View, UploadFileView.View {

    val presenter by lazy { GatewayPresenter() }
    val presenter1 by lazy { UploadFilePresenter() }

    /**
     * Gateway id from the launching intent, 0 when no "id" extra was passed; every
     * GatewayPresenter call here sends it.
     */
    var id: Int? = 0
    var uid = 0
    var bluetooth = ""
    var mac = ""
    var note = ""
    var cover = ""
    var version = ""
    var lastVersion = ""
    var mPath = ""

    override fun initIntentData(intent: Intent) {
        id = intent.getIntExtra("id", 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_getyway_info
    }

    override fun initView() {
        extendView(findViewById<View>(R.id.naviView))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        presenter.attachView(this)
        presenter1.attachView(this)
        // Stored user id, 0 if none is saved, sent with the gateway id in each request.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.gatewayInfo(uid, id!!)
    }

    override fun showSuccess(msg: String) {

    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showGateList(list: BaseList<GateBean>) {
        TODO("Not yet implemented")
    }

    override fun showInfo(info: GateBean) {
        // The name falls back to the Bluetooth name when the note is empty, e.g. note "" and
        // bluetooth "GW-01" shows "GW-01".
        findViewById<TextView>(R.id.tv_name).text = if (Util.isEmpty(info.note)) info.bluetooth else info.note
        findViewById<TextView>(R.id.tv_title).text = if (Util.isEmpty(info.note)) info.bluetooth else info.note
        // Only isOnline 0 shows the offline icon; any other value shows online.
        findViewById<ImageView>(R.id.iv_on).setImageResource(if (info.isOnline == 0) R.mipmap.device_off else R.mipmap.device_on)
        bluetooth = info.bluetooth
        note = info.note
        cover = info.cover
        version = info.version
        lastVersion = info.lastVersion
        mac = info.mac_id
        findViewById<TextView>(R.id.tv_mac).text = info.mac_id
        findViewById<FrameLayout>(R.id.fl_wifi).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("id", id!!)
            bundle.putInt("type",0)
            goPage(NearbyLockActivity::class.java, bundle)
        }
        findViewById<FrameLayout>(R.id.fl_info).setOnClickListener {
            //名称
            val intent = Intent(this, UpdatePasswordNoteActivity::class.java)
            intent.putExtra("type", "8")
            // Prefills the shown name, which may be the Bluetooth fallback rather than the stored
            // note.
            intent.putExtra("data", findViewById<TextView>(R.id.tv_name).text.toString())
            startActivityForResult(intent, Constants.REQUEST_STRING)
        }

        findViewById<FrameLayout>(R.id.fl_update).setOnClickListener {
            // Sends the version saved in showInfo; upgradeSetSuccess then toasts and closes the
            // screen.
            presenter.updateGateway(uid,id!!,version)
        }

    }
    //更新网关
    private fun update(){
        // Resends every stored field, so showInfo must have filled them first or empty values are
        // sent.
        presenter.addGateway(uid, id!!, bluetooth, note, mac, cover)
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {

    }

    override fun showRemoteSuccess(isWifi: Int) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    override fun upgradeSetSuccess() {
        Toast.makeText(this, getString(R.string.firmware_upgrade_has_been_set_up), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun doWhitImageUrl(path: String, order: Int) {
        // The order argument is ignored; the new cover is saved at once.
        cover = path
        update()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A return without data is ignored; only an OK result for REQUEST_STRING changes the name.
        if (data == null)
            return
        when {
            resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_STRING -> {
                val result = data.getStringExtra("notice")
                //名称
                findViewById<TextView>(R.id.tv_name).text = result
                // The note is set before update so the request carries the new name.
                note = result!!
                update()
            }
        }
    }

}
