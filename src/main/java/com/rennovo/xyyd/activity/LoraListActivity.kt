/*
 * Shows the user's gateways in pages of pageSize items, with pull-to-refresh, load-more and
 * swipe-to-delete. Each fetch goes through presenter.gatewayList, and its answer arrives in
 * showGateList. showGateList appends to gList, shows or hides the empty image, sets the load-more
 * state, and creates the adapter on its first call. Pull-to-refresh, onRestart and showSuccess all
 * reload the same way: they clear gList, notify the adapter, set page back to 1 and request again.
 * The adapter keeps a reference to gList, so changes to that list appear after
 * notifyDataSetChanged.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.LoraAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.LoraPresenter
import com.rennovo.xyyd.mvp.view.LoraView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

/**
 * 网关列表
 *
 */
class LoraListActivity : BaseActivity(),LoraView.View {

    override fun getLayoutId(): Int {
        return R.layout.activity_lora_list
    }
    override fun initIntentData(intent: Intent) {
    }

    val presenter by lazy { LoraPresenter() }
    var adapter: LoraAdapter? = null


    override fun initView() {
        extendView(findViewById(R.id.naviView))
        presenter.attachView(this)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.lora)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            goPage(AddLoraActivity::class.java)
        }
        uid = UserPreference.getInt(UserPreference.USERID,0)
        // Requests the first page. The adapter stays null until this answer reaches showGateList.
        presenter.gatewayList(uid!!,page,pageSize)

//初始化 SmartRefreshLayout 相关信息
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(true)

        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))

//刷新
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setOnRefreshListener { refreshlayout ->
            gList!!.clear()
            adapter?.notifyDataSetChanged()
            // Because gList was cleared just before, the page-1 answer replaces the old list
            // instead of being added to it.
            page = 1
            presenter.gatewayList(uid!!,page,pageSize)
            // The refresh header closes after 1000 ms, whether or not the response has arrived by
            // then.
            refreshlayout!!.finishRefresh(1000)

        }
//加载更多
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setOnLoadMoreListener {
            // page goes up before the request, and showGateList adds the answer to gList. With
            // pageSize 20, two loads after the first page leave gList holding up to 60 items.
            page++
            presenter.gatewayList(uid!!,page,pageSize)
            it!!.finishLoadMore()
        }

        // 设置监听器。
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
            .setSwipeMenuCreator(SwipeMenuCreator { leftMenu, rightMenu, position ->
                val width: Int = AndroidSizeUtil.dp2px(this,80f)

                // 1. MATCH_PARENT 自适应高度，保持和Item一样高;
                // 2. 指定具体的高，比如80;
                // 3. WRAP_CONTENT，自身高度，不推荐;
                val height = AndroidSizeUtil.dp2px(this,84f)

                // Every row gets one red delete button on its right side, 80 dp wide and 84 dp
                // tall, converted to pixels for the screen density.
                val deleteItem =
                    SwipeMenuItem(this)
                        .setBackground(R.color.red)
                        .setText(getString(R.string.delete))
                        .setTextColor(Color.WHITE)
                        .setTextSize(18)
                        .setWidth(width)
                        .setHeight(height)
                deleteItem.setText(getString(R.string.delete))

                rightMenu!!.addMenuItem(deleteItem) // 添加菜单到右侧。
            })


// 菜单点击监听。
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener(object :
            SwipeMenuItemClickListener {
            override fun onItemClick(menuBridge: SwipeMenuBridge?) {

                menuBridge!!.closeMenu()
                // The menu is closed before the item's position is read.
                val adapterPosition: Int = menuBridge.adapterPosition // RecyclerView的Item的position。

                //删除操作
                if (gList!!.isEmpty()) {
                    return
                }
                // The position is checked against gList before indexing into it. The delete sends
                // that row's gateway_id, and the list is not changed here.
                if (adapterPosition < gList!!.size) {
                    val gateway_id = gList!![adapterPosition].gateway_id
                    presenter.deleteLock(uid!!,gateway_id)
                }
            }
        })
    
    }


    var uid: Int? = 0
    var page = 1
    var pageSize = 20
    var gList: ArrayList<GateBean>? = arrayListOf()

    override fun showGateList(list: BaseList<GateBean>) {
        // When current_page has reached last_page, there is nothing more to load. If page 1 came
        // back with data, the footer shows "no more data". If page 1 came back empty, load-more is
        // turned off completely. On a later page, "no more data" is shown as well. In every other
        // case load-more is turned back on.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setNoMoreData(true)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(false)
                }
            } else {
                findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setNoMoreData(true)
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(true)
        }
        // This always adds to gList; any caller that wants a fresh list must clear gList first.
        gList!!.addAll(list.data)
        // The empty image depends on the whole gList, not just this page, so a later page with no
        // items does not show it.
        if (gList!!.isEmpty()){
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.GONE

        }
        // The adapter and layout manager are set up only once; later answers only notify the
        // adapter, which shares gList.
        if (adapter == null) {
            adapter = LoraAdapter(this,gList!!)
            adapter!!.setOnItemClickListener(object : LoraAdapter.OnItemClickLisenter{
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    goPage(GatewayInfoActivity::class.java , Bundle().apply {
                        // Tapping a row opens GatewayInfoActivity with that row's gateway_id and
                        // type 1.
                        putInt("id",gList!![position].gateway_id)
                        putInt("type", 1)
                    })

                }

            })
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = adapter!!
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        }else{
            adapter?.notifyDataSetChanged()
        }
    }

    override fun showInfo(info: GateBean) {
        TODO("Not yet implemented")
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        TODO("Not yet implemented")
    }

    override fun deleteSuccess(data: String) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    /**
     * Each time the activity comes back after being stopped, it reloads from page 1, so changes
     * made on other screens show up in the list.
     */
    override fun onRestart() {
        super.onRestart()
        gList!!.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter.gatewayList(uid!!,page,pageSize)
    }

    /**
     * Any success from the presenter is handled as a full reload: gList is cleared and page 1 is
     * requested again.
     */
    override fun showSuccess(msg: String) {
        gList!!.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter.gatewayList(uid!!,page,pageSize)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // After the base handling runs, the error message is also shown as a short toast.
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
    }


}
