/*
 * Serves one text-editing form for three uses, chosen by type. initView shapes the fields for the
 * type, and save checks the input for that same type. The two manager types post to
 * ManagerPresenter and finish in showSuccess after raising MyApp.isDataChangeNeedUpdateList. Any
 * other type returns the note to the caller without a server call. showPass is not used.
 */
package com.rennovo.xyyd.activity

import android.app.Activity
import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.ManagerPresenter
import com.rennovo.xyyd.mvp.view.ManagerView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_update_password_note.*

/**
 * Edits one text, by the extra "type":
 * - "manager_card" / "manager_password" (ManagerCardActivity): adds one of the user's general
 *   cards (its number) or general passwords (6 digits), with a note, on the server; the list
 *   reloads on return.
 * - any other ("8": the name of a gateway, LoRa gateway or card sender): shows the extra "data"
 *   for editing and gives the text back as "notice" with RESULT_OK; the caller saves it.
 */
class UpdatePasswordNoteActivity : BaseActivity(), ManagerView.View {

    val presenter: ManagerPresenter by lazy { ManagerPresenter() }
    var type = ""
    var data = ""
    var uid = 0

    override fun getLayoutId(): Int = R.layout.activity_update_password_note

    override fun initIntentData(intent: Intent) {
        type = intent.getStringExtra("type") ?: ""
        // Missing extras become empty strings, and an empty type takes the note-editing branch.
        data = intent.getStringExtra("data") ?: ""
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        rl_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        when (type) {
            "manager_card" -> {
                tv_tittle.text = getString(R.string.general_card_add)
                et_value.visibility = View.VISIBLE
                et_value.hint = getString(R.string.general_card_num_hint)
            }
            "manager_password" -> {
                tv_tittle.text = getString(R.string.general_password_add)
                et_value.visibility = View.VISIBLE
                et_value.hint = getString(R.string.plz_input_pwd_6)
                et_value.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                // The filter caps input at 6 characters; save still checks that the length is
                // exactly 6.
                et_value.filters = arrayOf(InputFilter.LengthFilter(6))
            }
            else -> {
                tv_tittle.text = getString(R.string.note_edit_name)
                et_note.hint = getString(R.string.set_note_name)
                et_note.setText(data)
                // Puts the cursor after the prefilled text.
                et_note.setSelection(et_note.text.length)
            }
        }
        tv_sure.setOnClickListener { save() }
    }

    private fun save() {
        val note = et_note.text.toString().trim()
        val value = et_value.text.toString().trim()
        when (type) {
            "manager_card" -> {
                // Only the hex check applies to the card number; the note may be empty in both
                // manager branches.
                if (!Util.isOnlyHex(value)) {
                    Toast.makeText(this, getString(R.string.general_card_num_hint), Toast.LENGTH_SHORT).show()
                    return
                }
                showProgressDialog("")
                // A card is kind 3 with no password and an upper-cased number, so "a1b2" is sent
                // as "A1B2".
                presenter.addPass(uid, 3, "", value.uppercase(), note)
            }
            "manager_password" -> {
                // Needs exactly six characters, all digits, for example "123456".
                if (value.length != 6 || !Util.isOnNum(value)) {
                    Toast.makeText(this, getString(R.string.plz_input_pwd_6), Toast.LENGTH_SHORT).show()
                    return
                }
                showProgressDialog("")
                // A password is kind 1 with the digits and an empty card number.
                presenter.addPass(uid, 1, value, "", note)
            }
            else -> {
                // Only this branch requires a note; the trimmed text is what is returned.
                if (Util.isEmpty(note)) {
                    Toast.makeText(this, getString(R.string.set_note_name), Toast.LENGTH_SHORT).show()
                    return
                }
                setResult(Activity.RESULT_OK, Intent().putExtra("notice", note))
                finish()
            }
        }
    }

    override fun showPass(list: MutableList<PassBean>) {
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        // showSuccess is reached only through addPass, so only the manager branches raise this
        // flag.
        MyApp.isDataChangeNeedUpdateList = true
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
