/*
 * Runs a card-adding screen with three tabs, each showing a fragment, and passes NFC reads and
 * writes through to the methods inherited from BaseNfcActivity. Lock and manager settings arrive
 * as intent extras in initIntentData and go to whichever fragment switchFragment puts into
 * R.id.fragment. On every onResume an NFC listener is set, which only shows error toasts, and then
 * initNfc runs. dealSync, dealData, getId and the write methods are public entry points, and the
 * write methods refuse any section that leaves remainder 3 when divided by 4.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Toast

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseNfcActivity
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.NfcWriteBean
import com.rennovo.xyyd.fragment.NfcCardFragment
import com.rennovo.xyyd.fragment.NormalCardFragment
import com.rennovo.xyyd.fragment.NormalCardFragment2

import kotlinx.android.synthetic.main.activity_add_card.*
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class AddCardActivity : BaseNfcActivity() {

    /**
     * Filled from the launching intent. The nullable values are force-unwrapped in switchFragment,
     * so mac_id, bluetooth and manage_id must be present before any tab is shown.
     */
    var manage_id: Int? = 0
    var mac_id: String? = ""
    var is_show = 0
    var bluetooth: String? = ""
    var is_admin: Int? = 0
    var lock_id: Int = 0
    var manage_uid: Int = 0
    /**
     * The three fragment references are replaced with new instances on every switchFragment call,
     * so they are non-null once initView has run, even for tabs that are not attached.
     */
    var nFragment: NfcCardFragment? = null
    var aFragment: NormalCardFragment? = null
    var lora_id: String? = ""
    var isGate = 0
    var isWifi = 0
    var isLadder: Int? = 0
    var isAccessControl: Int = 0
    var nFragment2: NormalCardFragment2? = null
    var s: String? = ""
    var e: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_add_card
    }

    /**
     * A missing int extra becomes 0, and a missing string extra becomes null.
     */
    override fun initIntentData(intent: Intent) {
        is_show = intent.getIntExtra("show", 0)
        manage_id = intent.getIntExtra("manage_id", 0)
        mac_id = intent.getStringExtra("mac_id")
        bluetooth = intent.getStringExtra("bluetooth")
        is_admin = intent.getIntExtra("is_admin", 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        manage_uid = intent.getIntExtra("manage_uid", 0)
        lora_id = intent.getStringExtra("lora")
        isWifi = intent.getIntExtra("isWifi", 0)
        isGate = intent.getIntExtra("isGate", 0)
        isLadder =  intent.getIntExtra("isLadder", 0)
        isAccessControl =  intent.getIntExtra("isAccessControl", 0)
        s = intent.getStringExtra("s")
        e = intent.getStringExtra("e")
    }

    override fun initView() {
        extendView(naviView)
        root.setBackgroundColor(Color.parseColor("#00000000"))
        iv_back.setOnClickListener { finish() }
        tv_tittle.text = getString(R.string.card_add)
        ll_normal.setOnClickListener {
            // Only switch tabs when the user isn't marked as a non-admin
            if(is_admin == 0) return@setOnClickListener

            // Index 0 attaches NfcCardFragment. The same highlight pattern follows in every tab
            // handler: the chosen label is 16sp and bold with its underline visible, and the other
            // two are 14sp and plain with their underlines invisible.
            switchFragment(0)
            tv_normal.textSize = 16f
            tv_admin.textSize = 14f
            tv_blue.textSize = 14f
            tv_normal.typeface = Typeface.DEFAULT_BOLD
            tv_admin.typeface = Typeface.DEFAULT
            tv_blue.typeface = Typeface.DEFAULT
            v_normal.visibility = View.VISIBLE
            v_admin.visibility = View.INVISIBLE
            v_blue.visibility = View.INVISIBLE
        }
        ll_admin.setOnClickListener {
            // This is the same guard as the normal tab: when is_admin is 0 the tap does nothing,
            // which leaves only the Bluetooth tab usable.
            if(is_admin == 0) return@setOnClickListener
            switchFragment(2)
            tv_normal.textSize = 14f
            tv_admin.textSize = 16f
            tv_blue.textSize = 14f
            tv_normal.typeface = Typeface.DEFAULT
            tv_blue.typeface = Typeface.DEFAULT
            tv_admin.typeface = Typeface.DEFAULT_BOLD
            v_normal.visibility = View.INVISIBLE
            v_blue.visibility = View.INVISIBLE
            v_admin.visibility = View.VISIBLE
        }
        // This handler has no is_admin guard, so this tab can always be selected.
        ll_blue.setOnClickListener {
            switchFragment(1)
            tv_blue.textSize = 16f
            tv_admin.textSize = 14f
            tv_normal.textSize = 14f
            tv_blue.typeface = Typeface.DEFAULT_BOLD
            tv_admin.typeface = Typeface.DEFAULT
            tv_normal.typeface = Typeface.DEFAULT
            v_blue.visibility = View.VISIBLE
            v_admin.visibility = View.INVISIBLE
            v_normal.visibility = View.INVISIBLE
        }
        // This repeats the Bluetooth tab handler, so the screen opens on index 1 with that tab
        // highlighted.
        switchFragment(1)
        tv_blue.textSize = 16f
        tv_admin.textSize = 14f
        tv_normal.textSize = 14f
        tv_blue.typeface = Typeface.DEFAULT_BOLD
        tv_admin.typeface = Typeface.DEFAULT
        tv_normal.typeface = Typeface.DEFAULT
        v_blue.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        v_normal.visibility = View.INVISIBLE
    }

    /**
     * Each call builds all three fragments but attaches only the one for i. An index other than 0,
     * 1 or 2 commits an empty transaction and leaves the current fragment in place.
     */
    private fun switchFragment(i: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        nFragment = NfcCardFragment()
        nFragment2 = NormalCardFragment2()
        aFragment =  NormalCardFragment()
        when(i){

            //添加普通卡
            0->{

                transaction.replace(R.id.fragment, nFragment!!)
                // NfcCardFragment gets manage_id as a string, for example 12 becomes "12", while
                // the other two fragments get the Int.
                nFragment!!.setData(lock_id,mac_id!!,manage_id!!.toString(),manage_uid)
            }

            //添加蓝牙钥匙
            1->{

                transaction.replace(R.id.fragment,nFragment2!!)
                nFragment2!!.setId(mac_id!!,manage_id!!,bluetooth!!,is_admin!!)
            }

            //添加普通卡 非nfc
            2->{
                transaction.replace(R.id.fragment, aFragment!!)

                aFragment!!.setId(mac_id!!, manage_id!!,bluetooth!!,is_admin!!)
            }
        }
        // commitAllowingStateLoss lets the switch go ahead even after the activity state has been
        // saved. In that case the change may not be restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * GONE removes the tab bar from the layout, while showTab restores it.
     */
    fun hideTab(){
        ll_tab.visibility = View.GONE
    }

    fun showTab(){
        ll_tab.visibility = View.VISIBLE
    }

    fun init() {
        initNfc()
    }

    /**
     * The listener is set again on each resume, before initNfc runs through init. Only onError has
     * a body.
     */
    override fun onResume() {
        super.onResume()
        setListener(object : BaseNfcActivity.NfcListener {
            override fun readNum(number: String) {

            }

            override fun nfcOn() {

            }

            override fun nfcFinish() {

            }

            override fun idGet(id: String) {

            }

            override fun onError(code: Int) {
                // Each known error code shows its own message, and any other code falls through to
                // the unknown-error toast.
                when(code){
                    NFC_NOT_SUPPORT->{
                        Toast.makeText(this@AddCardActivity,getString(R.string.nfc_not_support),Toast.LENGTH_SHORT).show()
                    }
                    NFC_KEY_WRONG->{
                        Toast.makeText(this@AddCardActivity,getString(R.string.nfc_card_read_fail),Toast.LENGTH_SHORT).show()
                    }
                    NFC_CARD_WRONG->{
                        Toast.makeText(this@AddCardActivity,getString(R.string.not_your_card),Toast.LENGTH_SHORT).show()
                    }
                    NFC_CARD_TYPE_WRONG->{
                        Toast.makeText(this@AddCardActivity,getString(R.string.non_m1_card),Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(this@AddCardActivity,getString(R.string.unknown_error),Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onEncode(isFinish: Boolean) {

            }

        })
        init()
    }

    override fun showSuccess(msg: String) {

    }

    fun dealSync(){

        // The listener has to be assigned before the dialog is shown. Choosing in the dialog calls
        // addCard(isGate) on the current aFragment, even when that instance is not the attached
        // tab.
        syncListener = object : BaseActivity.SyncListener {
            override fun onChoose() {
                aFragment!!.addCard(isGate)
            }

        }

        showSyncDialog(SYNC_ADD,isGate,isAccessControl,isWifi,is_show)
    }

    /**
     * The key and section go to readData unchanged.
     */
    fun dealData(key: String, section: Int) {
        readData(key, section)
    }

    @Throws(IOException::class)
    fun writeData(bean: NfcBean) {
        // Example: section 5 gives 5 % 4 = 1 and is written, while section 7 gives 3 and only
        // shows a toast. The skip value is fixed at 2 here.
        if ((bean.section % 4) == 3) {
            Toast.makeText(this, getString(R.string.data_error_card_writing_interrupted), Toast.LENGTH_SHORT).show()
        } else {
            val writeDataList = ArrayList<NfcWriteBean>()
            writeDataList.add(NfcWriteBean(bean.section, bean.syncdata))
            writeDataInSameSectionAndSetSkip(bean.key,writeDataList,2)
        }
    }

    @Throws(IOException::class)
    fun writeDatas(bean: NfcBean, bean2: NfcBean, bean3: NfcBean, skip: Int) {
        // One bad section cancels the whole batch. For example, sections 4, 5 and 7 write nothing,
        // because 7 % 4 = 3. Only bean.key is used for all three entries, so the keys of bean2 and
        // bean3 play no part.
        if ((bean.section % 4) == 3 || (bean2.section % 4) == 3 || (bean3.section % 4) == 3) {
            Toast.makeText(this, getString(R.string.data_error_card_writing_interrupted), Toast.LENGTH_SHORT).show()
        } else {
            val writeDataList = ArrayList<NfcWriteBean>()
            writeDataList.add(NfcWriteBean(bean.section, bean.syncdata))
            writeDataList.add(NfcWriteBean(bean2.section, bean2.syncdata))
            writeDataList.add(NfcWriteBean(bean3.section, bean3.syncdata))
            writeDataInSameSectionAndSetSkip(bean.key,writeDataList,skip)
        }
    }

    @Throws(IOException::class)
    fun writeUnKnowData(bean: NfcBean, skip: Int) {
        if ((bean.section % 4) == 3) {
            Toast.makeText(this, getString(R.string.data_error_card_writing_interrupted), Toast.LENGTH_SHORT).show()
        } else {
            val writeDataList = ArrayList<NfcWriteBean>()
            writeDataList.add(NfcWriteBean(bean.section, bean.syncdata))
            writeDataInSameSectionAndSetSkip(bean.key,writeDataList,skip)
        }
    }

    override fun onStop() {
        super.onStop()
        // The isRegistered check makes this a no-op when the activity was never registered with
        // EventBus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Returns the "lora" extra, which is null when the intent did not carry it.
     */
    fun getId(): String? {
        return lora_id
    }
}
