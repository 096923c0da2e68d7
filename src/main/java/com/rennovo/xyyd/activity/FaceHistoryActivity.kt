/*
 * Pages through FacePresenter.faceList 15 faces at a time into fList, which the adapter shows
 * directly. Pull to refresh and returning from another screen both restart from page 1. Load-more
 * asks for the next page, and showFaceList appends it.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.FaceHistoryAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.FacePresenter
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

import kotlinx.android.synthetic.main.activity_face_history.*

/**
 * The faces the user uploaded (FaceSetActivity's history). Tapping one hands its id back to
 * FaceSetActivity (result 1001, extra "id"); "add" uploads a new one in AddFaceActivity.
 */
class FaceHistoryActivity : BaseActivity(), FaceView.View {
    val presenter by lazy { FacePresenter() }
    var uid = 0
    var page = 1
    var pageSize = 15
    var adapter: FaceHistoryAdapter? = null
    // The adapter shares this same list instance, so changes show after notifyDataSetChanged.
    val fList = arrayListOf<FaceBean>()

    override fun getLayoutId(): Int = R.layout.activity_face_history

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_title.text = getString(R.string.face_history)
        iv_back.setOnClickListener { finish() }
        tv_add.setOnClickListener { goPage(AddFaceActivity::class.java) }
        adapter = FaceHistoryAdapter(this, fList)
        adapter!!.setListener(object : FaceHistoryAdapter.ItemClickListener {
            override fun onClick(face: FaceBean) {
                setResult(1001, Intent().putExtra("id", face.face_id))
                finish()
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefresh.setOnRefreshListener {
            reload()
            // The header closes after 1000 ms whether or not the reply has come.
            it.finishRefresh(1000)
        }
        smartRefresh.setOnLoadMoreListener {
            // page is raised before the request, so the next load-more asks for the page after it.
            page++
            presenter.faceList(uid, page, pageSize)
            // Load-more closes at once; showFaceList adds the rows when they arrive.
            it.finishLoadMore()
        }
        reload()
    }

    /** showFaceList appends, so the list starts again from page 1 empty. */
    private fun reload() {
        page = 1
        fList.clear()
        presenter.faceList(uid, page, pageSize)
    }

    /** Back from AddFaceActivity: a new face may be there. */
    override fun onRestart() {
        super.onRestart()
        reload()
    }

    override fun showFaceList(list: BaseList<FaceBean>) {
        // Load-more stops once the reply's page reaches the last one, for example current_page 3
        // of last_page 3.
        smartRefresh.setNoMoreData(list.current_page >= list.last_page)
        fList.addAll(list.data)
        // The empty image appears only when no page has added any face.
        iv_list_empty.visibility = if (fList.isEmpty()) View.VISIBLE else View.GONE
        // The whole list is redrawn after every page.
        adapter!!.notifyDataSetChanged()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }

    // faceList answers only through showFaceList; the other callbacks belong to the lock jobs.
    override fun addFace(list: MutableList<LockInfo>, face_id: Int) {
    }

    override fun addOrDeletePwd(list: MutableList<LockInfo>) {
    }

    override fun notifySuccess() {
    }

    override fun showDecryptResult(result: String) {
    }

    override fun showFaceBleBean(bleStr: String) {
    }

    override fun showBleInfoList(list: MutableList<FaceBleBean>) {
    }

    override fun showAddFaceId(id: Int) {
    }
}
