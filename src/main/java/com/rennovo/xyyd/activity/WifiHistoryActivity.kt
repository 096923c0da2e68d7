/*
 * Asks DeviceListPresenter for the user's devices, keeps the entries that carry a network name,
 * and returns one to the caller on a tap. showDeviceList is the presenter's callback. It replaces
 * list, which the item click indexes, and builds the adapter from that same list, so row positions
 * and list indexes match. The other DeviceListView callbacks do nothing here, and errors appear as
 * a toast.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.DeviceListPresenter
import com.rennovo.xyyd.mvp.view.DeviceListView
import kotlinx.android.synthetic.main.activity_wifi_history.*

/**
 * The Wi-Fi networks already set on the user's card senders (the server keeps each one's name and
 * password). Tapping one hands them back under "name" and "pwd".
 */
class WifiHistoryActivity : BaseActivity(), DeviceListView.View {

    // Created on first use in initView, where the view is attached before the request is made.
    val presenter by lazy { DeviceListPresenter() }
    var list = listOf<Device>()

    override fun getLayoutId(): Int = R.layout.activity_wifi_history

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.wifi_history_title)
        presenter.attachView(this)
        // 0 when no user id is stored.
        val uid = UserPreference.getInt(UserPreference.USERID, 0)
        // big_lock_type 11 with dispenser 1: the card senders only.
        presenter.getDeviceList(uid, 1, 1000, "", 0, "", "", 11, 1)
        // The position indexes list directly, because the adapter rows were built from list.map in
        // the same order.
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("name", list[position].name).putExtra("pwd", list[position].password))
            finish()
        }
    }

    override fun showDeviceList(deviceList: BaseList<Device>) {
        // Keeps only data_type 1 entries with a non-empty name. Entries with the same name and
        // password are kept once, the first seen. The newline separator keeps name "ab" with
        // password "c" apart from name "a" with password "bc".
        list = deviceList.data.filter { it.data_type == 1 && !it.name.isNullOrEmpty() }.distinctBy { it.name + "\n" + it.password }
        // The empty-state image shows when nothing survives the filter.
        iv_list_empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, list.map { it.name })
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun refreshUserInfo(info: UserInfo) {
    }

    override fun deleteSuccess(data: String) {
    }

    override fun showSuccess(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
