/*
 * Hosts a bottom tab bar that swaps DeivceFragment or MineFragment into R.id.frameLayout, and it
 * also owns the BleManager lifecycle. initView wires each tab's radio button, label and row to
 * clickLock or clickMine. Those handlers restyle both tabs through setLockView or setMineView and
 * then call switchFragment. The tool row opens AddDeviceSelectActivity instead of swapping
 * content. BleManager is configured in initView and again in onRestart, and it is disconnected and
 * destroyed in onDestroy.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast

import com.clj.fastble.BleManager
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.fragment.DeivceFragment
import com.rennovo.xyyd.fragment.MineFragment
import com.rennovo.xyyd.fragment.ToolFragment

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(){

    // These are reassigned from each fragment's getInstance() on every switchFragment call, so
    // they hold whatever those factories return at that moment.
    private var deviceFrag:DeivceFragment? = null
    private var mineFrag:MineFragment? = null
    private var toolFrag: ToolFragment? = null
    // Records the tab last placed in the container: 0 for the device tab, 1 for the mine tab.
    private var nowFragment:Int = 0
    private val REQUEST_CODE_OPEN_GPS = 1
    private fun clickLock() {
        setLockView()
        switchFragment(0)
    }
    // Checks and highlights the lock tab and greys the mine tab; setMineView is its exact mirror,
    // so a change to one tab's styling must be made in both.
    private fun setLockView() {
        rb_chooselock!!.isChecked = true
        rb_chooselock!!.setBackgroundResource(R.mipmap.tab1_home_c)
        tv_lock!!.setTextColor(resources.getColor(R.color.main_color))
        rb_choosemine.setChecked(false)
        rb_choosemine.setBackgroundResource(R.mipmap.tab3_me_g)
        tv_me.setTextColor(resources.getColor(R.color.line_color_bb))
    }
    private fun clickMine() {
        setMineView();
        switchFragment(1)
    }

    fun setMineView() {
        rb_chooselock!!.isChecked = false
        rb_chooselock!!.setBackgroundResource(R.mipmap.tab1_home_grey)
        tv_lock!!.setTextColor(resources.getColor(R.color.line_color_bb))
        rb_choosemine.setChecked(true)
        rb_choosemine.setBackgroundResource(R.mipmap.tab3_me_c)
        tv_me.setTextColor(resources.getColor(R.color.main_color))
    }
    // The radio button, label and row of each tab share one handler, so a tap anywhere on a tab
    // behaves the same.
    override fun initView() {
        dataTest()
        rb_chooselock!!.setOnClickListener { clickLock() }
        rl_device.setOnClickListener{ clickLock() }
        tv_lock.setOnClickListener{ clickLock() }
        rl_tool.setOnClickListener{
           goPage(AddDeviceSelectActivity::class.java)
        }
       rl_mime.setOnClickListener{    clickMine() }
      rb_choosemine.setOnClickListener { clickMine() }
       tv_me.setOnClickListener { clickMine() }

        // BleManager is set to one reconnect attempt after 1000 ms, a 10000 ms connect timeout and
        // a 30000 ms operation timeout.
        BleManager.getInstance().init(this.getApplication())
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 1000)
                .setConnectOverTime(10000).setOperateTimeout(30000)
        switchFragment(0)

    }

    // Uses replace, so the previous fragment is removed from the container rather than hidden.
    // commitAllowingStateLoss lets the switch go ahead even after state has been saved, for
    // example when called from onNewIntent.
    private fun switchFragment(position: Int) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        deviceFrag = DeivceFragment.getInstance();
        mineFrag = MineFragment.getInstance();
        toolFrag=ToolFragment.getInstance()
        when(position) {
            0 ->{
                nowFragment = 0
                transaction.replace(R.id.frameLayout, deviceFrag!!)
                transaction.commitAllowingStateLoss()
            }
            1 -> {
                nowFragment = 1
                transaction.replace(R.id.frameLayout, mineFrag!!)
                transaction.commitAllowingStateLoss()
            }
            // Position 2 opens the add-device screen instead of swapping content, leaving
            // nowFragment and the container as they were.
            2 -> {
                Toast.makeText(this, "111111111", Toast.LENGTH_SHORT).show()
                goPage(AddDeviceSelectActivity::class.java)
            }

        }
    }


    override fun initIntentData(intent:Intent){}

    override fun getLayoutId(): Int {
        return R.layout.activity_main;
    }

    override fun showSuccess(msg: String) {

    }

    override fun onResume() {
        super.onResume()
        // PRI defaults to 0 and is set to 1 on the first resume that reads 0; later resumes leave
        // it unchanged.
        val firstuse = UserPreference.getInt(UserPreference.PRI, 0)
        if (firstuse == 0) {
            UserPreference.putInt(UserPreference.PRI, 1)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Connections are dropped before destroy() so that no device stays linked once the manager
        // is torn down.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    override fun onRestart() {
        super.onRestart()
        // Repeats the initView setup so BleManager is configured again when the activity returns
        // from being stopped.
        BleManager.getInstance().init(this.getApplication())
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 1000)
                .setConnectOverTime(10000).setOperateTimeout(30000)
    }


    // When an intent is re-delivered, this resets to the device tab and drops BLE links through
    // both MyApp and BleManager.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        switchFragment(0)
        MyApp.instance!!.disConnectBle()
        BleManager.getInstance().disconnectAllDevice();
    }


    fun dataTest() {
    }


}
