/*
 * Collects a phone number, an optional validity window and a face/ID-card choice for the lock
 * passed in, and sends them to AddUserPresenter as a new user. The presenter is attached in
 * initView before any click can reach it. It answers through showError or showSuccess. Success
 * broadcasts a Notify event and closes the screen.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Notify
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddUserPresenter
import com.rennovo.xyyd.mvp.view.AddUserView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_add_user.*
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Date

class AddUserActivity : BaseActivity(),AddUserView.View {
   override fun getLayoutId(): Int {
       return R.layout.activity_add_user
   }

    /**
     * Taken from the "lock_id" extra in initIntentData; it stays 0 when the extra is absent.
     */
    var lock_id = 0
    var is_face = 0
    /**
     * Read from UserPreference under USERID; it is 0 when nothing is stored.
     */
    var uid = 0

    val presenter: AddUserPresenter by lazy { AddUserPresenter() }

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock_id",0)
    }

    override fun initView() {
        presenter.attachView(this)

        uid = UserPreference.getInt(UserPreference.USERID, 0)

        tv_tittle.text ="添加用戶";

        rl_back.setOnClickListener {
            finish()
        }

        // The default window runs from now to 24 hours later: 1000*60*60*24 = 86,400,000 ms.
        val startTime = Util.getFormatDate(Date(),8)
        val endTime = Util.getFormatDate(System.currentTimeMillis()+ 1000*60*60*24,8)
        tv_startTime.text  = startTime
        tv_endTime.text = endTime

        rl_startTime.setOnClickListener {
            // Each picker is given the default string captured when the screen opened as its
            // starting value.
            Util.onHourMimuteTimePicker(this@AddUserActivity, tv_startTime, startTime)
        }

        rl_endTime.setOnClickListener {
            Util.onHourMimuteTimePicker(this@AddUserActivity, tv_endTime, endTime)
        }

        // Switching off only hides the two rows; their text stays and is still parsed on submit.
        switchEffectiveTime.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                rl_startTime.visibility = View.VISIBLE
                rl_endTime.visibility = View.VISIBLE
            }else{
                rl_startTime.visibility = View.GONE
                rl_endTime.visibility = View.GONE
            }
        }

        btn_finish.setOnClickListener {

            // Only emptiness is checked here; the number's format is left to the presenter.
            if (Util.isEmpty(et_userPhone.text.toString())){
                Toast.makeText(this,"请输入手机号码！",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (switchIdCardAndFace.isChecked){
                is_face  = 1
            } else {
                is_face = 0
            }

            val sdf =  SimpleDateFormat("yyyy/MM/dd HH:mm")
            // The text must match "yyyy/MM/dd HH:mm" for parsing to succeed, so the values written
            // to these views must keep that form.
            val startDate = sdf.parse(tv_startTime.text.toString())
            val  endDate = sdf.parse(tv_endTime.text.toString())

            // Empty strings are sent when the window switch is off.
            var startTimeLong =""
            var endTimeLong = ""

            // times are sent in seconds
            if (switchEffectiveTime.isChecked){
                // Epoch milliseconds are divided by 1000, so 1,700,000,000,500 ms becomes
                // "1700000000", dropping the fraction.
                startTimeLong =(startDate.time/1000).toString()
                endTimeLong = (endDate.time/1000).toString()
            }

            presenter.addUser(uid,et_userPhone.text.toString(),startTimeLong,endTimeLong,is_face,lock_id)
        }

    }

    override fun showError(msg: String) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()

    }

    override fun showSuccess(msg: String) {
        Toast.makeText(this,"添加成功！",Toast.LENGTH_SHORT).show()
        // Posts BLE_ADMIN_SERVER_SUC for EventBus subscribers before closing, so they receive it
        // whatever message the presenter gave.
        EventBus.getDefault().post(Notify(Constants.BLE_ADMIN_SERVER_SUC))
        finish()
    }

}
