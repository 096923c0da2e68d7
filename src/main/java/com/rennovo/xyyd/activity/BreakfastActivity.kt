/*
 * On open, asks StoreInformationPresenter for the user's hotel info behind a progress dialog, then
 * shows the outcome as text. A member gets breakfast available or none, and a non-member gets the
 * server's message.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.HotelInfoBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.StoreInformationPresenter
import com.rennovo.xyyd.mvp.view.StoreInformationView
import kotlinx.android.synthetic.main.activity_breakfast.*

/**
 * A hotel guest's breakfast: whether the user's hotel membership (getHotelInfo) includes it.
 */
class BreakfastActivity : BaseActivity(), StoreInformationView.View {
    val presenter by lazy { StoreInformationPresenter() }

    override fun getLayoutId(): Int = R.layout.activity_breakfast

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        tv_tittle.text = getString(R.string.breakfast)
        iv_back.setOnClickListener { finish() }
        showProgressDialog("")
        // User id 0 is sent when none is stored.
        presenter.getInfo(UserPreference.getInt(UserPreference.USERID, 0))
    }

    override fun showHotelInfo(info: HotelInfoBean) {
        cancelProgressDialog()
        // Any nonzero member counts, so member 1 or 2 both show breakfast available; 0 shows none.
        tv_content.text = getString(if (info.member != 0) R.string.breakfast_available else R.string.breakfast_none)
    }

    override fun showNotMember(msg: String) {
        cancelProgressDialog()
        // The server's message is shown as given.
        tv_content.text = msg
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }
}
