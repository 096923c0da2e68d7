/*
 * Drives a card add through the NfcListener callbacks of BaseMixActivity and the replies from
 * CpuPresenter. The card type read gates a getCode request, and showCode writes the returned
 * number to the card. onEncode(true) then sends addCpuCard, and showSuccess ends the write.
 * cardNum, code and endTime are shared between these steps, so each must be set before addCpuCard
 * runs.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.bumptech.glide.Glide
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.BaseMixActivity
import com.rennovo.xyyd.bean.CpuCardBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.CpuPresenter
import com.rennovo.xyyd.mvp.view.CpuView
import com.rennovo.xyyd.utils.NfcUtil
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_cpu_card.*

/**
 * Adds one of the user's CPU cards (ManagerCardActivity's fourth tab): with an end time picked
 * (the name may stay empty), the card tapped gets a number from the server (getCode), the card's
 * file is created holding that number, then addCpuCard records the card and the list reloads on
 * return.
 */
class CpuCardActivity : BaseMixActivity(), CpuView.View {

    val presenter: CpuPresenter by lazy { CpuPresenter() }
    var uid = 0
    // The card id from idGet, sent unchanged to addCpuCard.
    var cardNum = ""
    /** End time in epoch seconds; 0 until picked. */
    var endTime = 0
    /** The number getCode gave this card. */
    var code = 0

    override fun getLayoutId(): Int = R.layout.activity_cpu_card

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        rl_back.setOnClickListener { finish() }
        tv_tittle.text = getString(R.string.cpu_card_add)
        Glide.with(this).asGif().load(R.mipmap.gif_card2).into(iv_card)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        fl_time.setOnClickListener {
            // The picker starts from the time shown and reports the pick through onPick.
            Util.onHourMimuteTimePickerWithListener(this, tv_time, tv_time.text.toString(), object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    endTime = time
                }
            })
        }
        setListener(object : NfcListener {
            override fun nfcOn() {
            }

            override fun nfcFinish() {
            }

            override fun readNum(number: String) {
            }

            override fun onEncode(isFinish: Boolean) {
                if (isFinish) {
                    // The end time goes as its decimal seconds, so endTime 3600 is sent as "3600";
                    // the name is trimmed and may be empty.
                    presenter.addCpuCard(uid, cardNum, code, endTime.toString(), 0, et_name.text.toString().trim())
                }
            }

            override fun onReadCardType(type: Int) {
                // A non-CPU card stops here before any request is made, while no dialog is open
                // yet.
                if (type != CPU_CARD) {
                    toast(R.string.nfc_non_cpu_card)
                    return
                }
                // 0 means no end time was picked, so nothing is requested.
                if (endTime == 0) {
                    toast(R.string.card_choose_valid_until)
                    return
                }
                showProgressDialog("")
                presenter.getCode(uid, endTime.toString(), 0)
            }

            override fun encryptFinish() {
            }

            override fun decodeFinish() {
            }

            override fun onCardDecoded() {
            }

            override fun idGet(id: String) {
                cardNum = id
            }

            // Inside this method, code is the error code parameter, not the card number field.
            override fun onError(code: Int) {
                cancelProgressDialog()
                when (code) {
                    NFC_NOT_SUPPORT -> toast(R.string.the_device_does_not_support_nfc)
                    NFC_KEY_WRONG -> toast(R.string.the_card_was_encrypted_before_encryption)
                    NFC_CARD_WRONG -> toast(R.string.not_your_card)
                    NFC_CARD_TYPE_WRONG -> toast(R.string.nfc_non_cpu_card)
                    else -> toast(R.string.data_error_card_writing_interrupted)
                }
            }
        })
    }

    private fun toast(res: Int) {
        Toast.makeText(this, getString(res), Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // NFC is set up again on every resume, including the first.
        initNfc()
    }

    /** The card's number: its file is created holding it. */
    override fun showCode(code: Int, time: String) {
        this.code = code
        // The number goes in as lowercase hex before dataRepair, so 255 becomes "ff".
        encryptAndCreateFileToCupCard(NfcUtil.dataRepair(Integer.toHexString(code)))
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        // The card write is ended only after the server has recorded the card.
        finishWrite()
        toast(R.string.card_add_success)
        // Flags the card list to reload on return.
        MyApp.isDataChangeNeedUpdateList = true
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showCardList(list: BaseList<CpuCardBean>) {
    }

    override fun showLockAesKeys(keys: List<String>) {
    }
}
