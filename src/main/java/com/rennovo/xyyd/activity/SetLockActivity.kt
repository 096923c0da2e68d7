/*
 * Collects a new device's name, group and picture before AddLockActivity. initView asks for
 * buildings and groups, and their replies fill builds and groups. chooseGroup lists the groups
 * with their building names, and choosePhoto uploads one gallery picture whose server path arrives
 * in doWhitImageUrl. Next bundles the current values as they stand at tap time.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Category
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.CategoryPresenter2
import com.rennovo.xyyd.mvp.presenter.UploadFilePresenter
import com.rennovo.xyyd.mvp.view.CategoryView2
import com.rennovo.xyyd.mvp.view.UploadFileView
import com.rennovo.xyyd.utils.GlideEngine
import com.rennovo.xyyd.utils.ImageLoaderUtils
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_set_lock.*
import java.io.File

/**
 * What a device is added with: its name, its group and its picture. Next opens AddLockActivity
 * with them as "note", "id" and "pid" (the group and its building), "path" (the uploaded picture)
 * and "type" (the kind of device, as handed here; a lock when none is).
 */
class SetLockActivity : BaseActivity(), CategoryView2.View, UploadFileView.View {

    val presenter by lazy { CategoryPresenter2() }
    val presenter1 by lazy { UploadFilePresenter() }

    var uid = 0
    /**
     * Used when the intent has no "type" extra.
     */
    var type = AddLockActivity.TYPE_LOCK
    /**
     * id and pid stay 0 for no group; path stays empty until an upload succeeds.
     */
    var id = 0
    var pid = 0
    var path = ""
    /**
     * Both lists start empty and are replaced whole by the replies, so until groups arrives the
     * dialog offers only the no-group item.
     */
    var groups = listOf<Category>()
    var builds = listOf<Category>()

    override fun getLayoutId(): Int = R.layout.activity_set_lock

    override fun initIntentData(intent: Intent) {
        type = intent.getIntExtra("type", AddLockActivity.TYPE_LOCK)
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.set_lock_title)
        presenter.attachView(this)
        presenter1.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.parentCategoryList(uid, 1, 1000)
        // The two requests are independent and may answer in either order; groupName reads builds
        // only when the dialog opens.
        presenter.categoryList(uid, 1, 1000)
        fl_group.setOnClickListener { chooseGroup() }
        fl_photo.setOnClickListener { choosePhoto() }
        tv_next.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", type)
            bundle.putString("note", et_name.text.toString().trim())
            bundle.putInt("id", id)
            bundle.putInt("pid", pid)
            bundle.putString("path", path)
            goPage(AddLockActivity::class.java, bundle)
        }
    }

    /** A group is shown under its building's name. */
    private fun groupName(c: Category): String =
        (builds.find { it.room_category_id == c.parent_id }?.name?.plus(" ") ?: "") + c.name

    private fun chooseGroup() {
        // Item 0 is the no-group choice, so group i sits at position i + 1: with groups [A, B],
        // tapping position 2 picks groups[1], which is B.
        val names = arrayOf(getString(R.string.set_lock_no_group)) + groups.map { groupName(it) }
        AlertDialog.Builder(this).setTitle(R.string.set_lock_group).setItems(names) { _, which ->
            id = if (which == 0) 0 else groups[which - 1].room_category_id
            // A group without a parent_id gives pid 0.
            pid = if (which == 0) 0 else groups[which - 1].parent_id ?: 0
            tv_group.text = names[which]
        }.show()
    }

    private fun choosePhoto() {
        PictureSelector.create(this).openGallery(SelectMimeType.ofImage()).setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(1).forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // Only the first item is read, since at most one can be picked. If its path
                    // cannot be turned into a file path, nothing is uploaded and no dialog is
                    // shown.
                    val file = ImageLoaderUtils.getImageAbsolutePath(this@SetLockActivity, Uri.parse(result[0].path))
                    if (file == null) return
                    showProgressDialog("")
                    // The address comes back in doWhitImageUrl.
                    presenter1.upload(uid, "lock", File(file), 0)
                }

                // Cancelling the picker leaves path and the preview unchanged.
                override fun onCancel() {}
            })
    }

    override fun showCategoryList(list: List<Category>) {
        groups = list
    }

    override fun showBuildList(list: List<Category>) {
        builds = list
    }

    override fun doWhitImageUrl(path: String, order: Int) {
        cancelProgressDialog()
        this.path = path
        // order is not used here; the picture is previewed from the server path.
        Util.loadServiceRectangleImg(iv_photo, path, R.drawable.add)
    }

    override fun showSuccess(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
