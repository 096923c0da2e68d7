package com.rennovo.xyyd.fragment

import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.AddCardActivity
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.base.BaseNfcActivity
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AddCardPresenter
import com.rennovo.xyyd.mvp.presenter.ReadCardPresenter
import com.rennovo.xyyd.mvp.view.AddCardView
import com.rennovo.xyyd.mvp.view.ReadCardView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.fragment_nfc_card.*

/**
 * The NFC card tab of AddCardActivity. The user lays an M1 card on the phone (its number shows),
 * names it and taps add: the user's card key and check data come from the server
 * (quitCardDecode), AddCardActivity.writeData puts the check data into the card's block, and once
 * it is written the card is added to the lock on the server (addOneCard). Success closes the
 * screen and marks the card list for reloading.
 */
class NfcCardFragment : BaseFragment(), ReadCardView.View, AddCardView.View {

    val presenter: ReadCardPresenter by lazy { ReadCardPresenter() }
    val presenter2: AddCardPresenter by lazy { AddCardPresenter() }

    var mActivity: AddCardActivity? = null
    var uid = 0
    var lock_id = 0
    var mac_id = ""
    var manage_id = ""
    var manage_uid = 0
    var card_num = ""
    var note = ""

    /** Set by AddCardActivity before the fragment is attached. */
    fun setData(lock_id: Int, mac_id: String, manage_id: String, manage_uid: Int) {
        this.lock_id = lock_id
        this.mac_id = mac_id
        this.manage_id = manage_id
        this.manage_uid = manage_uid
    }

    override fun getLayoutId(): Int = R.layout.fragment_nfc_card

    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        mActivity = requireActivity() as AddCardActivity
        tv_next.setOnClickListener {
            hideKeyboard(et_note)
            note = et_note.text.toString()
            if (Util.isEmpty(card_num)) {
                Toast.makeText(requireActivity(), getString(R.string.nfc_card_put), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(note)) {
                Toast.makeText(requireActivity(), getString(R.string.set_note_name), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showProgressDialog("")
            presenter.quitCardDecode(uid)
        }
    }

    override fun onResume() {
        super.onResume()
        // Replaces the activity's listener, which AddCardActivity sets again on every resume.
        mActivity!!.setListener(object : BaseNfcActivity.NfcListener {
            override fun idGet(id: String) {
                card_num = id
                tv_card.text = id
            }

            override fun nfcFinish() {
                presenter2.addOneCard(uid, mac_id, card_num, manage_id.toInt(), 0, 0, note)
            }

            override fun onError(code: Int) {
                cancelProgressDialog()
                val msg = when (code) {
                    mActivity!!.NFC_NOT_SUPPORT -> R.string.nfc_not_support
                    mActivity!!.NFC_KEY_WRONG -> R.string.nfc_card_read_fail
                    mActivity!!.NFC_CARD_WRONG -> R.string.not_your_card
                    mActivity!!.NFC_CARD_TYPE_WRONG -> R.string.non_m1_card
                    else -> R.string.unknown_error
                }
                Toast.makeText(requireActivity(), getString(msg), Toast.LENGTH_SHORT).show()
            }

            override fun onEncode(isFinish: Boolean) {}
            override fun nfcOn() {}
            override fun readNum(number: String) {}
        })
    }

    /** The user's key and check data: written into the card laid on the phone. */
    override fun write(bean: NfcBean) {
        mActivity!!.writeData(bean)
        // writeData refuses a sector-trailer block with a toast and writes nothing.
        if (bean.section % 4 == 3) cancelProgressDialog()
    }

    /** The card is on the server; addOneCard makes it valid at once. */
    override fun addTwo(list: List<LockInfo>, card_id: Int) {
        cancelProgressDialog()
        Toast.makeText(requireActivity(), getString(R.string.add_success), Toast.LENGTH_SHORT).show()
        MyApp.isDataChangeNeedUpdateList = true
        requireActivity().finish()
    }

    override fun showError(msg: String) {
        cancelProgressDialog()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun showDeleteSuccess() {
        TODO("Not yet implemented")
    }

    override fun showInfo(list: List<UserInfo>) {
        TODO("Not yet implemented")
    }

    override fun addOne(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun addTwoInAccessControlSuccess() {
        TODO("Not yet implemented")
    }
}
