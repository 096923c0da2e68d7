package com.rennovo.xyyd.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.baidu.idl.face.platform.FaceStatusEnum
import com.baidu.idl.face.platform.ui.FaceDetectActivity
import com.baidu.idl.face.platform.utils.Base64Utils
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.UploadFilePresenter
import com.rennovo.xyyd.mvp.view.UploadFileView
import com.rennovo.xyyd.utils.Util

import java.util.HashMap

/**
 * Identity check by face (callers run MyApp.setFaceConfig first): the face SDK takes the user's
 * face, which is uploaded as type "auth"; the server then counts the user as authenticated
 * (ISAUTH 1). Opened for a face lock (extras "device", "result" 1), it goes on to
 * UserFaceOpenDoorActivty with the same extras.
 */
class IdentityAuthenActivity : FaceDetectActivity(), UploadFileView.View {
    private val presenter by lazy { UploadFilePresenter() }
    private var uid = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        tv_tittle.text = getString(R.string.identity_authen)
        iv_result.setOnClickListener { finish() }
    }

    override fun onDetectCompletion(status: FaceStatusEnum?, message: String?, base64ImageMap: HashMap<String, String>) {
        super.onDetectCompletion(status, message, base64ImageMap)
        if (status === FaceStatusEnum.OK) {
            tv_fail_reasion.text = getString(R.string.identity_authen_uploading)
            val file = Util.getFileByBytes(Base64Utils.decode(base64ImageMap["bestImage0"].toString(), 2))
            presenter.upload(uid, "auth", file!!, 0)
        } else if (status === FaceStatusEnum.Error_DetectTimeout || status === FaceStatusEnum.Error_LivenessTimeout || status === FaceStatusEnum.Error_Timeout) {
            Toast.makeText(this, getString(R.string.face_detect_timeout), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            showFail(message ?: "")
        }
    }

    /** The result area in place of the camera; tapping its icon closes the screen. */
    private fun showFail(msg: String) {
        mFrameLayout.visibility = View.GONE
        rl_resultError.visibility = View.VISIBLE
        iv_result.setBackgroundResource(R.drawable.tab1_denied)
        tv_fail_reasion.text = msg
    }

    override fun doWhitImageUrl(path: String, order: Int) {
        UserPreference.putInt(UserPreference.ISAUTH, 1)
        Toast.makeText(this, getString(R.string.identity_authen_success), Toast.LENGTH_SHORT).show()
        if (intent.getSerializableExtra("device") != null) {
            MyApp.instance!!.setFaceConfig()
            startActivity(Intent(this, UserFaceOpenDoorActivty::class.java).putExtras(intent))
        }
        finish()
    }

    override fun showError(msg: String) {
        showFail(msg)
    }

    override fun showSuccess(msg: String) {
    }

    override fun lastLogin() {
        MyApp.instance!!.finishAllActivityAndReLogin()
    }
}
