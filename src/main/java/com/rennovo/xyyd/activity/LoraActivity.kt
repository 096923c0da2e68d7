/*
 * initIntentData reads the lock id and the current number, and initView puts that number in the
 * field and wires Save to SetPresenter.setLora. On success the server's message is shown as a
 * toast, the saved text goes back to the caller as the result, and the screen closes. The other
 * SetView callbacks are empty.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.SetPresenter
import com.rennovo.xyyd.mvp.view.SetView
import kotlinx.android.synthetic.main.activity_lora.*

/**
 * The LoRa number of a lock (LockSettingActivity, request 111: `id` = lock_id, `lora` = the
 * current number). Saving stores it on the server and hands it back as `lora`.
 */
class LoraActivity : BaseActivity(), SetView.View {
    val presenter by lazy { SetPresenter() }
    var uid = 0
    var lock_id = 0
    var lora: String? = ""

    override fun getLayoutId(): Int = R.layout.activity_lora

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id", 0)
        // If the extra is missing this is null, and the field starts blank.
        lora = intent.getStringExtra("lora")
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.lora)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        et_lora.setText(lora ?: "")
        tv_save.setOnClickListener {
            closeKeyBord(et_lora, this)
            showProgressDialog("")
            // The text is trimmed and sent unchecked, so a blank field is sent as an empty number.
            presenter.setLora(uid, lock_id, et_lora.text.toString().trim())
        }
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        // The result is read from the field again instead of from `lora`, so the caller gets
        // exactly what was just saved.
        setResult(RESULT_OK, Intent().putExtra("lora", et_lora.text.toString().trim()))
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSet(device: Device) {}

    override fun showDta(data: List<LockInfo>, type: Int, opentype: Int) {}

    override fun callback(setType: Int, result: Int, value: Int) {}
}
