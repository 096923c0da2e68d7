/*
 * Shows the users authorized on one lock in two tabs, normal and admin, with pull-to-refresh,
 * paged loading and swipe-to-delete. Intent extras supply the lock id and feature flags. Each
 * request goes through SearchUserPresenter, and its replies come back to showUserList, showSuccess
 * and showError. userList is the single list behind the adapter: every fresh load clears it first,
 * and each reply appends one page to it. page holds the last page received and goes back to 1 on
 * refresh, on a tab switch, or on return when MyApp.isDataChangeNeedUpdateList is set.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.UserInfoAdapter
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.SearchUserPresenter
import com.rennovo.xyyd.mvp.view.SearchUserView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.rennovo.xyyd.view.WrapContentLinearLayoutManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

class UserManageActivity : BaseActivity(), SearchUserView.View {
    /**
     * Selected tab, sent as the admin parameter of each search: 0 for the normal list, 1 for the
     * admin list. It is separate from isAdmin, which comes from the intent.
     */
    var is_admin = 0
    val presenter by lazy { SearchUserPresenter() }
    var uid: Int? = 0
    var lock_id = 0
    var page = 1
    var pageSize = 15
    var userList: MutableList<UserBean>? = ArrayList()
    var adapter: UserInfoAdapter? = null
    var bottomOffsetDecoration: BaseActivity.BottomOffsetDecoration? = null
    /**
     * Feature flags from the intent, passed on to the child screens. They default to 1 when the
     * extra is absent.
     */
    var p: Int? = 0
    var f: Int? = 0
    var c: Int? = 0
    var isAccessControl = 0
    var isLadder = 0
    /**
     * Row index of a delete request still in flight, or -1 when none is pending. showSuccess reads
     * it.
     */
    var deletePosition = -1
    var isAdmin = 0
    var con: Configuration? = null
    var isNoNeedRefresh = false

    override fun initIntentData(intent: Intent) {
        // The same values leave this screen under different keys: "password"/"card"/"fingerprint"
        // for PhoneAuthorityActivity and "p"/"c"/"f" for AuthorityManageActivity.
        p = intent.getIntExtra("password", 1)
        f = intent.getIntExtra("fingerprint", 1)
        c = intent.getIntExtra("card", 1)
        lock_id = intent.getIntExtra("lock_id", 0)
        isAdmin = intent.getIntExtra("admin", 0)
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isLadder = intent.getIntExtra("isLadder", 0)
        LogUtil.i("api", "p =$p c = $c f = $f")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so any Bluetooth connection opened by a child
        // screen is dropped here.
        MyApp.instance!!.disConnectBle()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_manage
    }

    override fun initView() {
        extendView(findViewById<View>(R.id.naviView))
        val tittleName = findViewById<TextView>(R.id.tv_tittle)
        tittleName.text = getString(R.string.authority_manage)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        extendView(findViewById<View>(R.id.naviView))
        val ivAdd = findViewById<ImageView>(R.id.iv_add)
        ivAdd.visibility = View.GONE
        findViewById<TextView>(R.id.tv_add).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("id", lock_id)
            bundle.putInt("password", p!!)
            bundle.putInt("card", c!!)
            bundle.putInt("fingerprint", f!!)
            bundle.putInt("isAccessControl", isAccessControl)
            bundle.putInt("isLadder", isLadder)
            bundle.putInt("admin", isAdmin)
            goPage(PhoneAuthorityActivity::class.java, bundle)
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setRefreshHeader(MyClassicsHeader(this@UserManageActivity))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setRefreshFooter(MyClassicsFooter(this@UserManageActivity).setSpinnerStyle(SpinnerStyle.Scale))
        //刷新监听
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener { refreshlayout ->
            userList!!.clear()
            page = 1
            pageSize = 15
            showProgressDialog("")
            presenter.searchUserData(uid!!, lock_id, is_admin, page, pageSize)
            // The spinner is closed after a fixed 1000 ms, whether or not the reply has arrived.
            // The progress dialog stays up until showUserList or showError runs.
            refreshlayout.finishRefresh(1000)
        }
        //加载更多
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            // The next page is asked for, and page advances only when its reply arrives
            // (showUserList), so a failed load-more asks for the same page again. The reply is
            // appended after the rows already shown.
            showProgressDialog("")
            presenter.searchUserData(uid!!, lock_id, is_admin, page + 1, pageSize)
            it.finishLoadMore()
        }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
            .layoutManager = WrapContentLinearLayoutManager(this@UserManageActivity, RecyclerView.VERTICAL, false)
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
            .setSwipeMenuCreator { swipeLeftMenu, rightMenu, viewType ->
                val deleteItem = SwipeMenuItem(this@UserManageActivity)
                    .setBackground(R.color.red)
                    .setText(getString(R.string.delete))
                    .setTextColor(Color.WHITE)
                    .setTextSize(14)
                    .setWidth(AndroidSizeUtil.dp2px(this@UserManageActivity, 80f))
                // The delete button is given the row's height: rows with viewType 1 get 118 dp and
                // all other rows 90 dp.
                if (viewType == 1) {
                    deleteItem.setHeight(AndroidSizeUtil.dp2px(this@UserManageActivity, 118f))
                } else {
                    deleteItem.setHeight(AndroidSizeUtil.dp2px(this@UserManageActivity, 90f))
                }
                rightMenu.addMenuItem(deleteItem)
            }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)
            .setSwipeMenuItemClickListener(object : SwipeMenuItemClickListener {
                override fun onItemClick(menuBridge: SwipeMenuBridge?) { // 任何操作必须先关闭菜单，否则可能出现Item菜单打开状态错乱。
                    menuBridge!!.closeMenu()
                    val bean = userList!![menuBridge.adapterPosition]
                    LogUtil.i("api","is === $isAdmin  is2 ==== $is_admin")
                    // Delete is allowed when the intent marks the user as admin, or when the
                    // normal tab is shown. A non-admin looking at the admin tab only gets the
                    // no-power toast. The row click in showUserList applies the same rule.
                    if(isAdmin ==1 || is_admin != 1){
                        // The position is saved so that showSuccess can remove that row once the
                        // server confirms.
                        deletePosition = menuBridge.adapterPosition
                        showProgressDialog("")
                        presenter.deleteManager(uid!!, bean.manage_id.toString(), lock_id)
                    }else {
                        Toast.makeText(this@UserManageActivity,getString(R.string.no_power),Toast.LENGTH_SHORT).show()
                    }
                }
            })
        // uid is read only here, before the first request. The listeners set up above read uid
        // when they fire, so they see this value.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The view is attached before the first search so that its reply can reach showUserList.
        presenter.attachView(this)
        showProgressDialog("")
        presenter.searchUserData(uid!!, lock_id, 0, page, pageSize)
        findViewById<LinearLayout>(R.id.ll_normal).setOnClickListener {
            is_admin = 0
            setNormalView()
        }
        findViewById<LinearLayout>(R.id.ll_admin).setOnClickListener {
            is_admin = 1
            setAdminView()
        }
    }


    override fun showUserList(list: BaseList<UserBean>) {
        cancelProgressDialog()
        // Paging stops at the last page. For example, current_page 2 with last_page 2 disables
        // load-more, and current_page 1 with last_page 3 keeps it on.
        if (list.current_page >= list.last_page) {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(false)    //是否启用上拉加载功能
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        // Storing the page that came back makes the next load-more request current_page + 1.
        page = list.current_page
        userList!!.addAll(list.data)

        // The adapter is built once around the same userList instance. Later replies change that
        // list in place, so a notifyDataSetChanged is enough.
        if (adapter == null) {
            adapter = UserInfoAdapter(this@UserManageActivity, userList!!)
            adapter!!.setListener(object : UserInfoAdapter.OnRootClickListener {
                override fun onClick(manage_id: Int, mobile_password_power:Int) {
                    LogUtil.i("api","is === $isAdmin  is2 ==== $is_admin")
                    // The rule is the same as for swipe-delete: either the intent admin flag is 1,
                    // or the normal tab is active.
                    if (isAdmin == 1 || is_admin != 1){
                        val bundle = Bundle()
                        bundle.putInt("id", lock_id)
                        bundle.putInt("mId", manage_id)
                        bundle.putInt("p", p!!)
                        bundle.putInt("c", c!!)
                        bundle.putInt("f", f!!)
                        bundle.putInt("mobile_password_power", mobile_password_power)
                        bundle.putInt("isAccessControl", isAccessControl)
                        bundle.putInt("isLadder", isLadder)
                        bundle.putInt("admin", isAdmin)
                        LogUtil.i("api","isLadder == $isLadder")
                        isNoNeedRefresh = true
                        goPage(AuthorityManageActivity::class.java, bundle)
                    }else{
                        Toast.makeText(this@UserManageActivity,getString(R.string.no_power),Toast.LENGTH_SHORT).show()
                    }
                }
            })
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
        // The empty image checks the whole accumulated list, not just this reply.
        if (userList!!.isEmpty()) {
            findViewById<ImageView>(R.id.iv_list_empty)!!.visibility = View.VISIBLE
        } else
            findViewById<ImageView>(R.id.iv_list_empty)!!.visibility = View.GONE
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this@UserManageActivity,msg,Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // A removal happens only when a delete is pending and its index still exists. If a refresh
        // emptied the list before the reply came back, nothing is removed. Example: with
        // deletePosition 3 and 5 rows, row 3 is removed and the index resets to -1. The reset
        // stops a later success reply from removing a row.
        if (deletePosition != -1 && deletePosition < userList!!.size) {
            userList!!.removeAt(deletePosition)
            adapter?.notifyItemRemoved(deletePosition)
            deletePosition = -1
        }
        cancelProgressDialog()
    }

    /**
     * Clears the list and fetches the current page of normal users. Callers reset page first so
     * that the fetch starts at page 1.
     */
    private fun getNormalUserList(){
        userList!!.clear()
        showProgressDialog("")
        presenter.searchUserData(uid!!, lock_id, 0, page, pageSize)
    }

    private fun getAdminUserList(){
        userList!!.clear()
        showProgressDialog("")
        presenter.searchUserData(uid!!, lock_id, 1, page, pageSize)
    }

    /**
     * Switching tabs resets paging and reloads. It then styles the chosen tab 16 sp bold and shows
     * its underline, while the other tab goes to 14 sp regular with its underline hidden.
     */
    private fun setNormalView(){
        is_admin =0
        page = 1
        pageSize = 15
        getNormalUserList()
        findViewById<TextView>(R.id.tv_normal).textSize = 16.0f
        findViewById<TextView>(R.id.tv_admin).textSize = 14.0f
        findViewById<TextView>(R.id.tv_normal).setTypeface(Typeface.DEFAULT_BOLD)
        findViewById<TextView>(R.id.tv_admin).setTypeface(Typeface.DEFAULT)
        findViewById<View>(R.id.v_normal).visibility = View.VISIBLE
        findViewById<View>(R.id.v_admin).visibility = View.INVISIBLE
    }

    private fun setAdminView(){
        is_admin = 1
        page = 1
        pageSize = 15
        getAdminUserList()
        findViewById<TextView>(R.id.tv_normal).textSize = 14.0f
        findViewById<TextView>(R.id.tv_admin).textSize = 16.0f
        findViewById<TextView>(R.id.tv_normal).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(R.id.tv_admin).setTypeface(Typeface.DEFAULT_BOLD)
        findViewById<View>(R.id.v_normal).visibility = View.INVISIBLE
        findViewById<View>(R.id.v_admin).visibility = View.VISIBLE
    }

    override fun onRestart() {
        super.onRestart()
        // The flag is set elsewhere in MyApp when data changes. It is cleared here so that the
        // reload runs once. The reload then fetches page 1 of whichever tab is selected.
        if(MyApp.isDataChangeNeedUpdateList){
            MyApp.isDataChangeNeedUpdateList = false
            showProgressDialog("")
            page =1
            pageSize = 15
            userList!!.clear()
            presenter.searchUserData(uid!!, lock_id, is_admin, page, pageSize)
        }
    }
}
