/*
 * Shows a two-page picker for adding a device. On the first page (sc_first), lock, AC and ladder
 * open SetLockActivity directly with a type code. Gateway, lora and cs instead swap in a second
 * page (rl_second) with a picture and a checkbox, and the checkbox must be ticked before Next
 * opens the matching screen. isNeedBack records that the second page is showing, so the back
 * button returns to the first page instead of closing. onRestart always shows the first page
 * again.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity

class AddDeviceSelectActivity : BaseActivity() {

    /**
     * 第二页显示时，返回键先回到第一页
     */
    var isNeedBack =false

    override fun initView() {
        extendView(findViewById<View>(R.id.naviView))
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.add_lcok)
        // When the second page is up, this clears the flag and shows the first page; otherwise it
        // closes the activity.
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            if(isNeedBack) {
                isNeedBack = false
                backStartView()
            }else{
                finish()
            }
        }
        // goAddLockActivity maps 1, 2 and 3 to TYPE_LOCK, TYPE_AC and TYPE_LADDER.
        findViewById<LinearLayout>(R.id.fl_lock).setOnClickListener {
            goAddLockActivity(1)
        }
        findViewById<LinearLayout>(R.id.fl_ac).setOnClickListener {
            goAddLockActivity(2)
        }
        findViewById<LinearLayout>(R.id.fl_ladder).setOnClickListener {
            goAddLockActivity(3)
        }
        // These three rows switch pages in place rather than starting an activity, and they set
        // the flag so the next back press returns to the first page.
        findViewById<LinearLayout>(R.id.fl_gateway).setOnClickListener {
            showSecondView(1)
            isNeedBack = true
        }
        findViewById<LinearLayout>(R.id.fl_lora).setOnClickListener {
            showSecondView(2)
            isNeedBack = true
        }
        findViewById<LinearLayout>(R.id.fl_cs).setOnClickListener {
            showSecondView(3)
            isNeedBack = true
        }
    }

    /**
     * Coming back from any page this activity opened brings up the first page again.
     */
    override fun onRestart() {
        super.onRestart()
        backStartView()
    }

    fun backStartView(){
        findViewById<ScrollView>(R.id.sc_first).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rl_second).visibility = View.GONE
    }

    /**
     * Holds the state of cb_check through the listener set in showSecondView; Next only navigates
     * while it is true.
     */
    var isCheck = false
    private fun showSecondView(type:Int) {
        findViewById<ScrollView>(R.id.sc_first).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_second).visibility = View.VISIBLE
        // 1 shows the gateway image and 2 the lora image, and any other value shows the cardsender
        // image; Next below uses the same mapping for its target.
        findViewById<ImageView>(R.id.iv_device).setImageResource(when(type){
            1->R.mipmap.add_gateway
            2->R.mipmap.add_lora
            else->R.mipmap.add_cardsender
        })

        // Both listeners are set again on every call, so Next always uses the type from the latest
        // call.
        findViewById<CheckBox>(R.id.cb_check).setOnCheckedChangeListener { _, isChecked -> isCheck = isChecked }

        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if(isCheck) {
                when(type){
                    1->goPage(GatewayListActivity::class.java)
                    2->goPage(AddLoraActivity::class.java)
                    else->goPage(CardSenderListActivity::class.java)
                }
            }else{
                // If the box is unticked, this shakes the checkbox instead of navigating.
                findViewById<CheckBox>(R.id.cb_check).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
            }
        }
    }

    /**
     * 跳转到添加锁页面
     * type 1锁 2空调 3梯控
     */
    fun goAddLockActivity(type: Int) {
        val bundle = Bundle()
        // Any type other than 2 or 3, including 1, is sent as TYPE_LOCK under the key "type".
        bundle.putInt("type", when (type) {
            2 -> AddLockActivity.TYPE_AC
            3 -> AddLockActivity.TYPE_LADDER
            else ->AddLockActivity.TYPE_LOCK
        })
        goPage(SetLockActivity::class.java, bundle)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_device_jump
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun showSuccess(msg: String) {
    }
}
