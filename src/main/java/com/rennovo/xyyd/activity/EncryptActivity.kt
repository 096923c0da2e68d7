/*
 * Runs one screen that either encrypts an NFC card (type 1) or removes its encryption (type 2).
 * initView loads up to three saved sector numbers, shows a 15-cell sector grid in encrypt mode,
 * asks the presenter for the card count and registers an NfcListener. For an M1 card, the listener
 * sends the card id to the presenter, which calls back into encrypt, clearAllSection or handleData
 * to do the card work. When that work completes, encryptFinish, decodeFinish or onEncode reports
 * the result, and showSuccess then refreshes the count. card_num is filled by idGet and read by
 * every presenter call made for that card.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.EncryptAreaAdapter
import com.rennovo.xyyd.base.BaseMixActivity
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.EncryptPresenter
import com.rennovo.xyyd.mvp.view.EncryptView
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_encrypt.*

class EncryptActivity : BaseMixActivity(), EncryptView.View {
    val presenter: EncryptPresenter by lazy { EncryptPresenter() }
    // Any value other than 1 or 2 skips both mode branches in initView, so no title is set.
    var type = 0 // 1:加密 2：取消加密
    var uid: Int? = 0
    var card_num: String? = ""
    // Holds the id of the last card that succeeded, so encrypt mode can reject the same card
    // swiped again.
    var old_card_num: String? = ""
    var encryptReady = true //是否准备好可以加密
    // A sector value of 0 means that slot is unused; the three defaults match the fallback string
    // below.
    var section1 = 13 //扇区1
    var section2 = 14 //扇区2
    var section3 = 15 //扇区3

    override fun getLayoutId(): Int {
        return R.layout.activity_encrypt
    }

    override fun initIntentData(intent: Intent) {
        type = intent.getIntExtra("type", 0)
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        rl_back.setOnClickListener { finish() }
        val str = UserPreference.getString(UserPreference.SECTION, "13,14,15")
        // The stored value must be three comma-separated parts, or the default is used. For
        // example, "5,0,0" is kept, while "5,6" falls back to "13,14,15".
        val s = if (Util.isEmpty(str) || !str!!.contains(",") || str.split(",").size != 3) "13,14,15"
        else str
        section1 = s.split(",")[0].toInt()
        section2 = s.split(",")[1].toInt()
        section3 = s.split(",")[2].toInt()
        // Counts the non-zero sectors. "5,0,0" gives 1, and "0,0,0" gives 0, which leaves
        // encryptReady false.
        val count = (if (section1 != 0) 1 else 0) + (if (section2 != 0) 1 else 0) +
                (if (section3 != 0) 1 else 0)
        tv_count.text = if (Util.isChinese(this)) "指定扇区($count)个" else "${getString(R.string.designated_sector)} ($count)"
        encryptReady = count > 0

        if (type == 1) { //加密
            tv_tittle.text = getString(R.string.card_encrpty)
            val data = arrayListOf<String>()
            // Adds labels "1" to "15" only; the adapter's positions 0 to 14 map back to these
            // sectors by adding 1 below.
            for (i in 1 until 16) {
                data.add(i.toString())
            }
            ll_count.visibility = View.VISIBLE
            val adapter = EncryptAreaAdapter(this, data)
            adapter.setChooseArea(section1, section2, section3)
            adapter.setListener(object : EncryptAreaAdapter.AreaClickListener {
                override fun onClick(chooseCount: Int, chooseAreas: Array<Int>) {
                    tv_count.text = if (Util.isChinese(this@EncryptActivity)) "指定扇区($chooseCount)个" else
                        "${getString(R.string.designated_sector)} ($chooseCount)"
                    // Sorting puts the smallest values first, so any entry that becomes 0 after
                    // adding 1 is at the front. The two checks below then move a non-zero sector
                    // into section1. For example, [-1,-1,4] gives 0,0,5, which ends as 5,0,0, and
                    // [-1,2,6] gives 3,0,7.
                    chooseAreas.sort()
                    encryptReady = chooseCount > 0
                    section1 = chooseAreas[0] + 1
                    section2 = chooseAreas[1] + 1
                    section3 = chooseAreas[2] + 1
                    if (section1 == 0) {
                        section1 = section2
                        section2 = 0
                    }
                    if (section1 == 0) {
                        section1 = section3
                        section3 = 0
                    }
                }
            })
            recycler.adapter = adapter
            recycler.layoutManager = GridLayoutManager(this, 5)
        } else if (type == 2) {
            tv_tittle.text = getString(R.string.card_cancel_encrypt)
            ll_count.visibility = View.INVISIBLE
        }
        Glide.with(this).asGif().load(R.mipmap.gif_card2).into(iv_card)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The count comes back through showCardNum.
        presenter.getEncryptCardNum(uid!!)
        setListener(object : BaseMixActivity.NfcListener {//nfc接口回调
            override fun nfcOn() {

            }

            override fun nfcFinish() {

            }

            override fun readNum(number: String) {

            }

            override fun onEncode(isFinish: Boolean) {
                // Reports success to the presenter only when isFinish is true; a false result does
                // nothing here.
                if (isFinish) {
                    if (type == 1) //加密
                        presenter.sendCardEncryptionSyntony(uid!!, card_num!!)
                    else //解密
                        presenter.sendCardDecodeSyntony(uid!!, card_num!!)
                }
            }

            override fun onReadCardType(ctype: Int) {
                // CPU cards are handled directly by these base-class methods, while M1 cards go
                // through the presenter, which answers through encrypt or clearAllSection.
                if (ctype == CPU_CARD) { //CPU卡
                    if (type == 1) //加密
                        encryptAndCreateFileToCupCard()
                    else //解密
                        clearCpuCard()
                } else if (ctype == M1_CARD) { //普通卡
                    if (type == 1) { //加密
                        if (encryptReady) { //选了加密区域
                            // showSuccess copies card_num to old_card_num. If the same card is
                            // read again, idGet restores the same id, so this check matches and
                            // shows a toast.
                            if (card_num == old_card_num) { //重复刷卡
                                Toast.makeText(this@EncryptActivity, getString(R.string.repeated_cards), Toast.LENGTH_SHORT).show()
                            } else {
                                val mobile = UserPreference.getString(UserPreference.MOBILE, "")
                                presenter.sendCardEncryption(uid!!, card_num!!, mobile!!)
                            }
                        } else { //未选加密区域
                            Toast.makeText(this@EncryptActivity, getString(R.string.at_least_one_sector_needs_to_be_selected_for_encryption), Toast.LENGTH_SHORT).show()
                        }
                    } else { //解密
                        // Decoding sends an empty string as its third argument, whereas encryption
                        // sends the stored mobile number.
                        presenter.sendCardDecode(uid!!, card_num!!, "")
                    }
                }
            }

            override fun encryptFinish() {
                presenter.sendCardEncryptionSyntony(uid!!, card_num!!)
            }

            override fun decodeFinish() {
                presenter.sendCardDecodeSyntony(uid!!, card_num!!)
            }

            override fun onCardDecoded() {
                Toast.makeText(this@EncryptActivity, getString(R.string.cancel_encryption_successfully), Toast.LENGTH_SHORT).show()
            }

            override fun idGet(id: String) {
                card_num = id
            }

            override fun onError(code: Int) {
                // Any code not listed here is ignored without a message. NFC_KEY_WRONG gets a
                // different message in each mode.
                when (code) {
                    NFC_NOT_SUPPORT -> Toast.makeText(this@EncryptActivity, getString(R.string.the_device_does_not_support_nfc), Toast.LENGTH_SHORT).show()
                    NFC_KEY_WRONG -> if (type == 1) {
                        Toast.makeText(this@EncryptActivity, getString(R.string.the_card_was_encrypted_before_encryption), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@EncryptActivity, getString(R.string.the_card_was_already_unencrypted_before_it_was_unencrypted), Toast.LENGTH_SHORT).show()
                    }
                    NFC_CARD_WRONG -> Toast.makeText(this@EncryptActivity, getString(R.string.not_your_card), Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Runs initNfc on every resume, not only once at creation.
        initNfc()
    }

    override fun encrypt(bean: EncryptBean) {
        // Saves the chosen sectors before writing, so the next launch preselects them and counts
        // them.
        UserPreference.putString(UserPreference.SECTION, "$section1,$section2,$section3")
        writeAndEncryptThreeSection(bean, section1, section2, section3)
    }

    override fun clearAllSection(bean: EncryptBean) {
        // Uses the key and sync data from the presenter's response to clear the M1 sectors.
        clearAllM1Section(bean.key, bean.syncdata)
    }

    override fun handleData(bean: NfcBean) {
        LogUtil.i("api", "key = ${bean.key} section = ${bean.section}")
        readData(bean.key, bean.section)
    }

    override fun showCardNum(num: Int) {
        tv_num.text = num.toString()
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // Refreshes the count first. Both branches then move card_num to old_card_num and clear
        // it, so a later swipe must set the id again through idGet.
        presenter.getEncryptCardNum(uid!!)
        if (type == 1) { //加密
            Toast.makeText(this, getString(R.string.encryption_successful), Toast.LENGTH_SHORT).show()
            old_card_num = card_num
            card_num = ""
        } else {  //解密
            Toast.makeText(this, getString(R.string.cancel_encryption_successfully), Toast.LENGTH_SHORT).show()
            old_card_num = card_num
            card_num = ""
        }
    }
}
