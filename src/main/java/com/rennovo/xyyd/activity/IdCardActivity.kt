package com.rennovo.xyyd.activity

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.utils.ByteTool

import kotlinx.android.synthetic.main.activity_id_card.*

/**
 * Identity registration on a phone with NFC: the user (extra "phone") holds an ID card to the phone;
 * once it is read, the face check (IdentityAuthenActivity) completes the registration, with this
 * screen's extras ("device" and "result" when opened for a face lock).
 */
class IdCardActivity : BaseActivity() {
    private var nfcAdapter: NfcAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_id_card

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_tittle.text = getString(R.string.id_card_register)
        tv_phone.text = intent.getStringExtra("phone")
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter == null) tv_status.text = getString(R.string.nfc_not_support)
    }

    /** While shown, a card held to the phone comes to onNewIntent. */
    override fun onResume() {
        super.onResume()
        val pending = PendingIntent.getActivity(this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE)
        nfcAdapter?.enableForegroundDispatch(this, pending, null, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        if (tag == null) {
            tv_status.text = getString(R.string.nfc_card_read_fail)
            return
        }
        tv_status.text = getString(R.string.id_card_read, ByteTool.bytesToHex(tag.id))
        MyApp.instance!!.setFaceConfig()
        startActivity(Intent(this, IdentityAuthenActivity::class.java).putExtras(getIntent()))
        finish()
    }

    override fun showSuccess(msg: String) {
    }
}
