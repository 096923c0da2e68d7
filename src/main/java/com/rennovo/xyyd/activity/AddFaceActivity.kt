/*
 * Lets the user pick one face photo, upload it, and then register it with a note. Tapping the
 * image checks the camera and storage/media permissions, asking through a dialog and AndPermission
 * request 222 if they are missing, then opens a single-image gallery. The picked file goes to
 * UploadFilePresenter, whose doWhitImageUrl callback stores the returned path in mPath and shows
 * it. Confirm requires both mPath and a note before calling FacePresenter.uploadFace, and success
 * closes the screen. isUpdate tells showError whether a failure came from that registration.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.FacePresenter
import com.rennovo.xyyd.mvp.presenter.UploadFilePresenter
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.mvp.view.UploadFileView
import com.rennovo.xyyd.utils.GlideEngine
import com.rennovo.xyyd.utils.ImageLoaderUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.io.File

/**
 * 添加人脸
 */
class AddFaceActivity : BaseActivity(), UploadFileView.View, FaceView.View {

    /**
     * 本地图片地址
     */
    var mPath = ""

    /**
     * Read from UserPreference in initView with a default of 0, then passed with !! to both
     * presenters.
     */
    var uid:Int? = 0

    /**
     * 上传图片
     */
    val presenter1 by lazy { UploadFilePresenter() }

    val presenter by lazy { FacePresenter() }

    /**
     * 上传图片后上传接口
     */
    var isUpdate:Boolean = false
    override fun initView() {
        val statusBarView = findViewById<View>(R.id.naviView)
        extendView(statusBarView)
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.create_face)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        // Both presenters must be attached before any request, because their results come back
        // through this activity's view callbacks.
        presenter1.attachView(this)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID,0)
        findViewById<ImageView>(R.id.iv_face).setOnClickListener {
            // From TIRAMISU (33) on, the legacy storage permission is never granted, so those
            // versions ask for READ_MEDIA_IMAGES and older ones for WRITE_EXTERNAL_STORAGE.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU) {
                askP(Manifest.permission.READ_MEDIA_IMAGES)
            }else {
                askP(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            // Cleared so that a failed photo upload does not wipe a previously uploaded mPath in
            // showError.
            isUpdate = false
        }
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val note = findViewById<EditText>(R.id.ed_note).text.toString()
            // mPath is empty until a picked image has been uploaded, and a note is also required.
            if(Util.isEmpty(mPath)){
                Toast.makeText(this, getString(R.string.no_face_uploaded),Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(Util.isEmpty(note)){
                Toast.makeText(this, getString(R.string.set_note_name),Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Set before the request so that showError treats a failure as a registration failure
            // and clears the photo.
            isUpdate = true
            showProgressDialog("")
            presenter.uploadFace(uid!!,mPath,note)
        }
    }

    /**
     * 打开相册
     */
    private fun openCarme(src:Int) {
        // Only one image can be picked, so result[0] is the only entry; cancelling leaves
        // everything unchanged.
        PictureSelector.create(this).openGallery(SelectMimeType.ofImage()).setImageEngine(GlideEngine.createGlideEngine()).setMaxSelectNum(1).forResult(object: OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) {
                // This is the local path. Only doWhitImageUrl sets mPath, to the path returned by
                // the upload, so a failed upload leaves mPath as it was.
                val path = result[0].path
                // The selector's path is turned into an absolute file path; the !! below throws if
                // that lookup returns null.
                val imageAbsolutePath = ImageLoaderUtils.getImageAbsolutePath(this@AddFaceActivity, Uri.parse(path))
                val file = File(imageAbsolutePath!!)
                presenter1.upload(uid!!,"face",file,-1)
                LogUtil.i("api","path = $path")
            }
            override fun onCancel() {}
        })
    }
    /**
     * 获取相机
     */
    private fun askP(per:String){
        // Only when CAMERA and the given storage permission are both held does the gallery open
        // without the dialog.
        if (AndPermission.hasPermission(this,Manifest.permission.CAMERA,per)) {
            openCarme(1)
        }else{
            showCarDialog(object: BaseActivity.PermissonGetter {
                override fun onGet() {
                    // Request code 222 routes the outcome to the two annotated methods below.
                    AndPermission.with(this@AddFaceActivity).requestCode(222).callback(this@AddFaceActivity).permission(Manifest.permission.CAMERA,per).start()
                }
            })
        }
    }
    /**
     * When granted, this stores SC as 1 and then opens the gallery.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        //同意了，跳转相册
        UserPreference.putInt(UserPreference.SC,1)
        openCarme(1)
    }

    /**
     * When denied, this stores SC as 1 just like the granted case, but the gallery is not opened.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        //拒绝权限
        UserPreference.putInt(UserPreference.SC,1)
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_face
    }

    /**
     * Runs after a photo upload succeeds: it closes the dialog, keeps the server path that Confirm
     * sends, and shows the image with R.drawable.add as the fallback.
     */
    override fun doWhitImageUrl(path: String, order: Int) {
        cancelProgressDialog()
        mPath = path
        Util.loadServiceRectangleImg(findViewById(R.id.iv_face),path,R.drawable.add)
    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    /**
     * Every failure closes the progress dialog and shows msg as a toast.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
        // After a failed registration, the user has to pick and upload a photo again before
        // Confirm accepts it.
        if(isUpdate){
            mPath = ""
            findViewById<ImageView>(R.id.iv_face).setImageResource(R.drawable.add)
        }
    }

    /**
     * Closes the dialog shown at Confirm, then closes the screen.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        finish()
    }

    override fun showFaceList(list: BaseList<FaceBean>) {

    }

    override fun showBleInfoList(list: MutableList<FaceBleBean>) {
        TODO("Not yet implemented")
    }

    override fun addFace(list: MutableList<LockInfo>, face_id: Int) {
        TODO("Not yet implemented")
    }

    override fun notifySuccess() {
        TODO("Not yet implemented")
    }

    override fun showDecryptResult(result: String) {
        TODO("Not yet implemented")
    }

    override fun addOrDeletePwd(list: MutableList<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun showAddFaceId(id: Int) {
        TODO("Not yet implemented")
    }
}
