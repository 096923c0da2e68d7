/*
 * Every field arrives as an Intent extra, so nothing is loaded here. Only the save path talks to
 * UpdateDeviceInfoPresenter, and its setSuccess reply closes the screen with the result.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.UpdateDeviceInfoPresenter
import com.rennovo.xyyd.mvp.view.UpdateDeviceInfoView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_device_info.*

/**
 * A lock's details as its screen hands them over (name, Bluetooth name, MAC, group, admin's phone,
 * notice, room description, image). An admin may change the name, notice and description; they go
 * to the server (setLockDta) and the screen closes with RESULT_OK and the new name under "note".
 */
class DeviceInfoActivity : BaseActivity(), UpdateDeviceInfoView.View {

    val presenter by lazy { UpdateDeviceInfoPresenter() }
    var uid = 0
    // Holds the initial name, then the trimmed, edited one that setSuccess returns.
    var note = ""
    var is_admin = 0
    var notice = ""
    var bluetooth = ""
    var img = ""
    var room_category_name = ""
    var mac_id = ""
    var mobile = ""
    var desc = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_device_info
    }

    override fun initIntentData(intent: Intent) {
        // A missing string extra becomes "", so every field shows empty rather than null.
        note = intent.getStringExtra("note") ?: ""
        // A missing flag reads 0, which leaves every field read-only.
        is_admin = intent.getIntExtra("is_admin", 0)
        notice = intent.getStringExtra("notice") ?: ""
        bluetooth = intent.getStringExtra("bluetooth") ?: ""
        img = intent.getStringExtra("img") ?: ""
        room_category_name = intent.getStringExtra("room_category_name") ?: ""
        mac_id = intent.getStringExtra("mac_id") ?: ""
        mobile = intent.getStringExtra("mobile") ?: ""
        desc = intent.getStringExtra("desc") ?: ""
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_title.text = getString(R.string.devinfo_title)
        iv_back.setOnClickListener { finish() }

        // Without an image, the view keeps whatever the layout sets.
        if (!Util.isEmpty(img)) {
            Util.loadServiceRoundImg(iv_img, img, R.mipmap.welcome_icon)
        }
        ed_note.setText(note)
        tv_bluetooth.text = bluetooth
        tv_mac.text = mac_id
        tv_group.text = room_category_name
        tv_mobile.text = mobile
        ed_notice.setText(notice)
        ed_desc.setText(desc)

        // Only an admin may change the lock's details.
        val editable = is_admin != 0
        ed_note.isEnabled = editable
        ed_notice.isEnabled = editable
        ed_desc.isEnabled = editable
        if (editable) {
            tv_save.visibility = View.VISIBLE
            tv_save.setOnClickListener {
                closeKeyBord(ed_note, this)
                note = ed_note.text.toString().trim()
                // A name that is empty after trimming is refused; the notice and description may
                // be empty.
                if (Util.isEmpty(note)) {
                    Toast.makeText(this, getString(R.string.note_set), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                showProgressDialog("")
                // The notice and description go untrimmed, unlike the name; the two other text
                // arguments go empty and the last goes as 0.
                presenter.setLockDta(uid, mac_id, note, "", ed_notice.text.toString(), "", ed_desc.text.toString(), 0)
            }
        }
    }

    override fun setSuccess() {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.devinfo_saved), Toast.LENGTH_SHORT).show()
        // Only the name is returned; the caller gets no notice or description back.
        setResult(RESULT_OK, Intent().putExtra("note", note))
        finish()
    }

    /** The presenter never asks for this. */
    override fun setPassword(list: List<LockInfo>) {
    }

    override fun showSuccess(msg: String) {
    }

    // On error, the screen stays open with the edits in place, so save can be tapped again.
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
