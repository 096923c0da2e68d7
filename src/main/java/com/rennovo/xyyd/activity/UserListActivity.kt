/*
 * Pages through the admin's users and returns the one tapped. page and mList carry state across
 * calls: pull-to-refresh resets page to 1 and clears mList, and load-more advances page. showList
 * appends each reply, builds the adapter on the first reply and only notifies it afterwards.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.ContactAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.ContactBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.ContactPresenter
import com.rennovo.xyyd.mvp.view.ContactView
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import kotlinx.android.synthetic.main.activity_user_list.*

/**
 * The users of the admin's locks, to pick one when granting access (PhoneAuthorityActivity): a tap
 * returns result code 1001 with the user's mobile as "id".
 */
class UserListActivity : BaseActivity(), ContactView.View {
    var page = 1
    var pageSize = 15
    var uid = 0
    var adapter: ContactAdapter? = null
    val presenter by lazy { ContactPresenter() }
    val mList: ArrayList<ContactBean> = arrayListOf()

    override fun getLayoutId(): Int = R.layout.activity_user_list

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        tv_tittle.text = getString(R.string.pick_user_title)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefresh.setOnRefreshListener {
            page = 1
            mList.clear()
            presenter.getUserList(uid, page, pageSize)
            // The refresh animation ends after one second whatever the reply, and load-more below
            // ends at once; neither waits for the request.
            it.finishRefresh(1000)
        }
        smartRefresh.setOnLoadMoreListener {
            page++
            presenter.getUserList(uid, page, pageSize)
            it.finishLoadMore()
        }
        presenter.getUserList(uid, page, pageSize)
    }

    override fun showList(list: BaseList<ContactBean>) {
        // Load-more stays on while pages remain: current_page 2 of last_page 3 keeps it on, and 3
        // of 3 turns it off.
        smartRefresh.setEnableLoadMore(list.current_page < list.last_page)
        // Replies are appended, so the list only starts over through the clear in the refresh
        // listener.
        mList.addAll(list.data)
        iv_list_empty.visibility = if (mList.isEmpty()) View.VISIBLE else View.GONE
        if (adapter == null) {
            // The adapter keeps the same mList, which is why later appends need only
            // notifyDataSetChanged.
            adapter = ContactAdapter(this, mList) {
                // The result code is 1001, not RESULT_OK, so the caller must check for 1001.
                setResult(1001, Intent().putExtra("id", it.mobile))
                finish()
            }
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }
}
