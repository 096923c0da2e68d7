/*
 * Shows the user's cards in a vertical RecyclerView, acting as the view side of an MvPresenter.
 * initView attaches this activity to the presenter and reads the user id from preferences. It then
 * requests the first page of cards along with decode and encrypt info. Results come back through
 * the MvView.View callbacks, where showCardList appends each page to clist. The adapter is built
 * on the first result and only notified after that.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.ManageCardAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.json.ManageCardBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.MvPresenter
import com.rennovo.xyyd.mvp.view.MvView

class ManageCardActivity : BaseActivity() , MvView.View {
    override fun initIntentData(intent: Intent) {

    }

    /**
     * Created on first use in initView; attachView runs before the requests so their results can
     * reach this view.
     */
    private val presenter: MvPresenter by lazy { MvPresenter() }
    private var adapter: ManageCardAdapter? = null
    /**
     * Shared with the adapter by reference, so new rows appear by adding to this list and then
     * calling notifyDataSetChanged.
     */
    private var clist: ArrayList<ManageCardBean> = arrayListOf()
    /**
     * Read from UserPreference.USERID and defaults to 0 when unset.
     */
    private var uid = 0
    /**
     * Page index sent with the card request; pageSize sets how many cards are asked for per page.
     */
    private var page = 0
    private val pageSize = 15
    override fun getLayoutId(): Int {
        return R.layout.activity_manage_card
    }

    override fun initView() {
        extendView(findViewById(R.id.naviView))
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.manage_card)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
        }
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID,0)
        presenter.getCardList(uid,page,pageSize)
        presenter.getDecodeInfo(uid)
        presenter.getEncryptInfo(uid)
    }

    override fun showSuccess(msg: String) {

    }

    override fun showDeviceList(deviceList: BaseList<Device>) {

    }

    /**
     * Appends rather than replaces, so repeated calls accumulate: two pages of 15 give 30 rows.
     * The first call also attaches the adapter and a vertical LinearLayoutManager, and later calls
     * only refresh the adapter.
     */
    override fun showCardList(list: BaseList<ManageCardBean>) {
        clist.addAll(list.data)
        if(adapter==null) {
            adapter = ManageCardAdapter(this, clist)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }else{
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showNfcDatas(list: MutableList<NfcBean>) {

    }

    override fun showGroupList(groupList: MutableList<Category>) {

    }

    override fun encrypt(bean: EncryptBean) {

    }
}
