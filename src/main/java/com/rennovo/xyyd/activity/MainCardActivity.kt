/*
 * The steps run in a fixed order. initNfc runs on each resume, and a tapped card first reports its
 * id through idGet, which fills cardNum. onReadCardType then checks the card and the form and asks
 * for the key. showKey writes and locks the card, and encryptFinish records it with m1Add. NFC
 * failures reach onError, which maps each code to a message. Success marks MyApp's list as stale
 * and closes the screen.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.bumptech.glide.Glide
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.BaseMixActivity
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.MainCardBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.MainCardPresenter
import com.rennovo.xyyd.mvp.view.MainCardView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_main_card.*

/**
 * Adds one of the user's M1 cards (ManagerCardActivity's third tab): with a note and an end time
 * filled in, the card tapped gets the user's key (getCardKey) on sector 13 and a zero block 52,
 * which ManagerCardActivity reads and raises when the card is deleted; then m1Add records it and
 * the list reloads on return.
 */
class MainCardActivity : BaseMixActivity(), MainCardView.View {

    val presenter: MainCardPresenter by lazy { MainCardPresenter() }
    var uid = 0
    // cardNum keeps the last id reported by idGet and is empty until a card has been read.
    var cardNum = ""
    /** End time in epoch seconds; 0 until picked. */
    var endTime = 0

    override fun getLayoutId(): Int = R.layout.activity_main_card

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        rl_back.setOnClickListener { finish() }
        tv_tittle.text = getString(R.string.main_card_add)
        Glide.with(this).asGif().load(R.mipmap.gif_card2).into(iv_card)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        fl_time.setOnClickListener {
            // The picker reports the chosen time through onPick. Only that callback sets endTime,
            // so the check in onReadCardType fails until a time has been picked.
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
            }

            // The checks run in order: card type, then note, then end time. The first one that
            // fails shows its toast and stops, so no key is requested and nothing is written.
            override fun onReadCardType(type: Int) {
                if (type != M1_CARD) {
                    toast(R.string.non_m1_card)
                    return
                }
                if (Util.isEmpty(et_note.text.toString().trim())) {
                    toast(R.string.note_set)
                    return
                }
                if (endTime == 0) {
                    toast(R.string.card_choose_valid_until)
                    return
                }
                showProgressDialog("")
                // The progress dialog shown here stays up until showSuccess, showError or onError
                // closes it.
                presenter.getCardKey(uid)
            }

            override fun encryptFinish() {
                // The note is read again at this point, so any edit made while the card was being
                // written is what gets recorded.
                presenter.m1Add(uid, cardNum, et_note.text.toString().trim(), endTime)
            }

            override fun decodeFinish() {
            }

            override fun onCardDecoded() {
            }

            override fun idGet(id: String) {
                cardNum = id
            }

            override fun onError(code: Int) {
                cancelProgressDialog()
                // Codes other than the four listed fall through to the generic "writing
                // interrupted" message.
                when (code) {
                    NFC_NOT_SUPPORT -> toast(R.string.the_device_does_not_support_nfc)
                    NFC_KEY_WRONG -> toast(R.string.the_card_was_encrypted_before_encryption)
                    NFC_CARD_WRONG -> toast(R.string.not_your_card)
                    NFC_CARD_TYPE_WRONG -> toast(R.string.non_m1_card)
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
        // initNfc runs on every resume, not only on first start, so NFC is set up again each time
        // the screen comes back.
        initNfc()
    }

    /** The user's key: sector 13 of the card tapped is locked with it. */
    override fun showKey(key: String) {
        writeAndEncryptThreeSection(EncryptBean(key, getDefaultNumber()), 13, 0, 0)
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        toast(R.string.card_add_success)
        // The flag is set before finish, so it is already true when the previous screen resumes.
        MyApp.isDataChangeNeedUpdateList = true
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun deleteSuccess() {
    }

    override fun showCardList2(list: BaseList<MainCardBean>) {
    }

    override fun notifySuccess() {
    }

    override fun handleData(bean: NfcBean) {
    }

    override fun showCardData(data: NfcBean) {
    }
}
