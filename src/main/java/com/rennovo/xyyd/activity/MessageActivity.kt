/*
 * Shows the user's messages as a paged list with pull-to-refresh, load-more and swipe-to-delete.
 * page, pageSize and mList are shared by every path. Refresh and a successful delete reset to page
 * 1 and clear the list, load-more moves to the next page, and showMessageList appends each result
 * and sets the footer state. The adapter is built once from the first result and keeps a reference
 * to mList, so later changes only need a notify.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.MessageAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.MessageBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.MessagePresenter
import com.rennovo.xyyd.mvp.view.MessageView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : BaseActivity(), MessageView.View {
    // 1-based page number sent to the presenter. It is incremented before each load-more request.
    var page = 1
    var pageSize = 15
    var adapter: MessageAdapter? = null
    val presenter by lazy { MessagePresenter() }
    // The adapter is built on this same list object. Updates must clear or append in place and
    // then notify, never assign a new list.
    var mList: ArrayList<MessageBean>? = arrayListOf<MessageBean>()
    // 0 when no user id is stored. The !! uses below rely on it being set from getInt.
    var uid: Int? = 0


    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_message
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)

        tv_title.text = getString(R.string.message2)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        if (Util.isChinese(this) && UserPreference.getInt(UserPreference.BIND, 0) == 0) {
            fl_wx.visibility = View.VISIBLE
            fl_wx.setOnClickListener {
                goPage(WxBindActivity::class.java)
            }
        }
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)

        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Clearing and notifying before the request removes stale rows at once.
        // finishRefresh(1000) stops the header after a fixed delay, not when data arrives.
        smartRefresh.setOnRefreshListener {
            page = 1
            pageSize = 15
            mList!!.clear()
            adapter?.notifyDataSetChanged()
            presenter.getMessageList(uid!!, page, pageSize)
            it.finishRefresh(1000)
        }
        // finishLoadMore is called right after the request is sent, not when its result comes
        // back.
        smartRefresh.setOnLoadMoreListener {
            page++
            presenter.getMessageList(uid!!, page, pageSize)
            it.finishLoadMore()
        }

        // Every row gets one red item on the right side, 80dp wide and full height. Its text field
        // is set to the reset string and then overwritten with the delete string.
        recyclerView.setSwipeMenuCreator { swipeLeftMenu, swipeRightMenu, position ->
            run {
                val width = AndroidSizeUtil.dp2px(this, 80F)
                val resetItem = SwipeMenuItem(this)
                    .setBackground(R.color.red)
                    .setText(getString(R.string.reset))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                swipeRightMenu.addMenuItem(resetItem)
                resetItem.text = getString(R.string.delete)
            }
        }
        recyclerView.setSwipeMenuItemClickListener {
            run {
               val position=it.adapterPosition
                // Checking the size skips clicks whose position is past the end of mList, for
                // example after a refresh has emptied it.
                if (!mList!!.isEmpty()) {
                    if (position < mList!!.size) {
                        it.closeMenu()
                        showProgressDialog("")
                        // The progress dialog opened here is closed in showSuccess.
                        presenter.deleteMessage(uid!!, mList!![position].message_id)
                    }
                }
            }
        }
        presenter.getMessageList(uid!!, page, pageSize)

    }

    override fun showMessageList(list: BaseList<MessageBean>) {
        // Sets the footer state. With current 3 and last 3 on page 3, no more data is marked. On
        // page 1 with empty data, load-more is turned off entirely. With current 1 and last 4,
        // load-more stays on.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    smartRefresh.setNoMoreData(true)
                } else {
                    smartRefresh.setEnableLoadMore(false)
                }
            } else {
                smartRefresh.setNoMoreData(true)
            }
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        // Appends rather than replaces, so refresh and delete must clear mList first to avoid
        // duplicate rows.
        mList!!.addAll(list.data)
        if (mList!!.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        // The first result creates the adapter and a vertical layout manager. Later results only
        // notify.
        if (adapter == null) {
            adapter = MessageAdapter(this, mList!!)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        } else {
            adapter?.notifyDataSetChanged()
        }
    }


    // After a delete, the whole list is reloaded from page 1 instead of removing one row, so
    // paging starts over.
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        page = 1
        pageSize = 15
        mList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getMessageList(uid!!, page, pageSize)
    }


}
