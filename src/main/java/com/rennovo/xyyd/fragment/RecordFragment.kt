/*
 * Shows one lock's open records in a list that grows page by page. initView wires the refresh
 * layout and loads page 1. showOpenLockList, the presenter's callback, starts the list over on
 * page 1 and appends later pages. It also turns load-more off at the last page. page and
 * recordList are the state these calls share.
 */
package com.rennovo.xyyd.fragment

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.adapter.LockRecordAdapter2
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.OpenLockListPresenter
import com.rennovo.xyyd.mvp.view.OpenLockListView
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

/**
 * The records tab of BluetoothActivity: the openings of its lock (getLockId), newest first, paged;
 * pull to refresh. BluetoothActivity calls refresh() after a later open.
 */
class RecordFragment : BaseFragment(), OpenLockListView.View {

    companion object {
        fun getInstance(): RecordFragment = RecordFragment()
    }

    val presenter by lazy { OpenLockListPresenter() }
    var uid = 0
    var lock_id = 0
    /**
     * This is the page to request. Refresh resets it to 1, and load-more raises it just before
     * asking.
     */
    var page = 1
    var pageSize = 20
    var adapter: LockRecordAdapter2? = null
    /**
     * The fragment owns this list and hands it to the adapter once. It is cleared and filled in
     * place, so notifyDataSetChanged is enough to show new rows.
     */
    val recordList = mutableListOf<LockRecordAdapter2.HistoryHolder>()

    override fun getLayoutId(): Int = R.layout.fragment_record

    override fun initView() {
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        lock_id = (requireActivity() as BluetoothActivity).getLockId()
        val smartRefresh = requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        smartRefresh.setRefreshHeader(MyClassicsHeader(requireContext()))
        smartRefresh.setRefreshFooter(MyClassicsFooter(requireContext()).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefresh.setOnRefreshListener {
            refresh()
            // The header stops after one second whatever the request does; rows change only when
            // showOpenLockList arrives.
            it.finishRefresh(1000)
        }
        smartRefresh.setOnLoadMoreListener {
            // For example, with page 1 shown, this makes the next request ask for page 2.
            page++
            presenter.getOpenLockList(uid, lock_id, page, pageSize)
            it.finishLoadMore()
        }
        refresh()
    }

    /** Loads the first page again; does nothing while the tab is not shown. */
    fun refresh() {
        // initView calls refresh once the view exists, so skipping here loses no first load.
        if (view == null) return
        page = 1
        presenter.getOpenLockList(uid, lock_id, page, pageSize)
    }

    override fun showOpenLockList(openLockList: BaseList<OpenLockHistory>) {
        val root = view ?: return
        val smartRefresh = root.findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        // For example, current_page 3 of last_page 3 turns load-more off, while page 2 of 3 leaves
        // it on.
        if (openLockList.current_page >= openLockList.last_page) {
            smartRefresh.setNoMoreData(true)
        } else {
            smartRefresh.setNoMoreData(false)
        }
        // A first page replaces the list, so a pull to refresh does not double it; later pages
        // append.
        if (openLockList.current_page <= 1) {
            recordList.clear()
        }
        openLockList.data.forEach { recordList.add(LockRecordAdapter2.HistoryHolder(false, "", it)) }
        // The empty image shows only when the whole accumulated list is empty, not merely this
        // page.
        root.findViewById<ImageView>(R.id.iv_list_empty).visibility = if (recordList.isEmpty()) View.VISIBLE else View.GONE
        if (adapter == null) {
            adapter = LockRecordAdapter2(requireActivity(), recordList)
            val recyclerView = root.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /** Only the activity's log sync asks for these frames. */
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // An error can arrive after the fragment has left its activity, where requireActivity
        // would throw; isAdded guards the toast.
        if (isAdded) {
            Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
        }
    }
}
