/*
 * Drives the lock screen shown inside BluetoothActivity: an open button, battery and online
 * status, a notice banner, a camera preview for type "6" devices, an action grid and elevator
 * floor buttons. Device data is read from the hosting activity, and four presenters report back
 * through the view interfaces this class implements. initView must run first because it sets
 * mActivity and isReady. getShowInfo then sets isLockRemote, which chooses between the plain views
 * and their "2" twins. A remote unlock goes from a presenter call to showRemoteSuccess, then
 * tcpCheck, a TCP reply or a 30 s timeout, and finally remoteSuccess or remoteFail.
 */
package com.rennovo.xyyd.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidquery.AQuery
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.activity.WebRtcDeviceActivity
import com.rennovo.xyyd.adapter.ItemAdapter2
import com.rennovo.xyyd.adapter.LadderControlAdapter2
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.ItemBean
import com.rennovo.xyyd.bean.LadderBean
import com.rennovo.xyyd.bean.LadderControlHolder
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.mvp.presenter.GatewayPresenter
import com.rennovo.xyyd.mvp.presenter.LadderPresenter
import com.rennovo.xyyd.mvp.presenter.LockSettingPresenter
import com.rennovo.xyyd.mvp.presenter.UpdateUserPresenter
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.mvp.view.LadderView
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.mvp.view.UpdateUserView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.TcpClient2
import com.rennovo.xyyd.utils.Util
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Implements the four presenter view contracts, so every presenter result for this screen lands in
 * one of the overrides below.
 */
class BluetoothFragment : BaseFragment(), LockSettingView.View, GatewayView.View,
    LadderView.View, UpdateUserView.View {

    /**
     * starOpen clears this when the spinner starts, and endOpen sets it again.
     */
    var enablaClick = true

    /**
     * The four presenters are created lazily on first use, and initView attaches all of them to
     * this fragment.
     */
    val presenter by lazy { LockSettingPresenter() }
    val presenter2 by lazy { GatewayPresenter() }
    val presenter3 by lazy { LadderPresenter() }
    val presenter4 by lazy { UpdateUserPresenter() }
    /**
     * Time in milliseconds of the last tap that openClick accepted. It starts at 0, so the first
     * tap always passes the 5 s gap.
     */
    var lastClick: Long = 0
    /**
     * The pulse animation from R.anim.open, which getShowInfo starts on whichever open button is
     * visible.
     */
    var animation: Animation? = null

    private val TAG = "api"
    /**
     * Set in initView. Most methods dereference it with !!, so they must not run before initView.
     */
    var mActivity: BluetoothActivity? = null

    var mRoot: LinearLayout? = null
    /**
     * True when the device type is "6" or "06". It then selects iv_open2, iv_load2, iv_remote2 and
     * iv_lora2 instead of the plain views.
     */
    var isLockRemote = false
    /**
     * True from the end of initView until onDestroyView. getShowInfo does nothing while it is
     * false.
     */
    var isReady = false
    override fun getLayoutId(): Int {
        return R.layout.fragment_bluetooth
    }

    var adapter: ItemAdapter2? = null
    var ladderAdapter: LadderControlAdapter2? = null
    var mAQuery: AQuery? = null
    var mImagePoster: ImageView? = null

    companion object {
        /**
         * Always attaches an empty arguments Bundle; the fragment takes all of its data from
         * BluetoothActivity instead.
         */
        fun getInstance(): BluetoothFragment {
            val fragment = BluetoothFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Attaches the presenters, caches the host activity and wires the refresh button. The update
     * request's result comes back through setUpdateSuccess, which turns the icon red.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        mActivity = requireActivity() as BluetoothActivity

        requireView().findViewById<ImageView>(R.id.iv_refresh).setOnClickListener {
            // The tap is ignored until the activity has device info, because the request needs its
            // lock_id.
            if (mActivity == null) return@setOnClickListener
            if (mActivity!!.deviceInfo == null) return@setOnClickListener
            presenter.update(
                mActivity!!.uid,
                mActivity!!.deviceInfo!!.lock_id,
                1
            )


        }
        isReady = true
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the surrounding layout does not shift
     * when Bluetooth toggles.
     */
    fun showBluetooth(isBluetoothOn: Boolean) {
        if (isBluetoothOn) {
            requireView().findViewById<ImageView>(R.id.iv_bluetooth).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_bluetooth).visibility = View.INVISIBLE
        }
    }

    /**
     * Debounces taps to one every 5 s. For example, with lastClick at 7000, a tap at 10000 (gap
     * 3000) is dropped, and a tap at 12500 (gap 5500) calls openLock and stores 12500.
     */
    private fun openClick() {
        val now = System.currentTimeMillis()
        LogUtil.i(TAG, "n === $now l === $lastClick")
        if (now - lastClick > 5000) {
            lastClick = now
            (requireActivity() as BluetoothActivity).openLock()
        }
    }

    /**
     * LoRa devices take precedence over access control. Returning false leaves the long press
     * unconsumed, so Android still delivers the normal click on release, which goes to openClick.
     */
    private fun openLongClick(): Boolean {
        LogUtil.i(TAG, "type === " + mActivity!!.isLoraType)
        if (mActivity!!.isLoraType != 0) {

            // Uses mode 2 for the LoRa path. The presenter's reply arrives in showRemoteSuccess,
            // which starts the TCP wait.
            presenter2.remoteByLora(
                mActivity!!.uid,
                mActivity!!.lock_id,
                mActivity!!.device!!.mac_id,
                2
            )

            showOpen()
            setHint(getString(R.string.unlocking))

            return true
        } else if ((requireActivity() as BluetoothActivity).isAccessControl == 1) {

            showOpen()
            setHint(getString(R.string.unlocking))
            // Uses mode 1 on the access-control gateway path. The spinner and hint are shown
            // before the request is sent.
            presenter2.remoteByGateway(
                mActivity!!.uid,
                mActivity!!.lock_id,
                mActivity!!.device!!.mac_id,
                1
            )
            return true
        }
        return false
    }

    /**
     * Drops the TCP connection while the screen is hidden. showElc() stops the battery refresh
     * spin and redraws the last cached battery state.
     */
    override fun onPause() {
        super.onPause()

        mTcpClient?.release()
        showElc()

    }

    /**
     * Redraws battery and status from elcBean, the values of the last showElc call. Before any
     * call it only clears the animation.
     */
    fun showElc() {
        requireView().findViewById<ImageView>(R.id.iv_bat).clearAnimation()
        if (elcBean != null) {
            showElc(
                elcBean!!.battery,
                elcBean!!.type, elcBean!!.isOnLine
            )
        }


    }

    /**
     * Which image gets the GIF depends on isLockRemote, so getShowInfo must have run first. A
     * denied result skips the GIF, and stopAnimation clears the running animation.
     */
    fun refresh(result: Int, stopAnimation: Boolean) {
        // Either image may be the one on screen, so the same branch as getShowInfo picks the
        // target.
        var iv_open: ImageView
        if (isLockRemote) {
            iv_open = requireView().findViewById(R.id.iv_open2)

        } else {
            iv_open = requireView().findViewById(R.id.iv_open)
        }

        // The drawable id is only compared and never displayed. Any value other than tab1_denied
        // plays the open GIF.
        if (result != R.drawable.tab1_denied) {
            val options: RequestOptions =
                RequestOptions()
                    .skipMemoryCache(true)
            Glide.with(this).asGif().apply(options)
                .load(R.mipmap.gif_open)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide continue its normal failure handling for the
                        // target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable,
                        model: Any,
                        target: Target<GifDrawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // play the unlock animation once
                        resource?.setLoopCount(1)
                        // Returning false lets Glide put the GIF into iv_open itself after the
                        // loop count is set.
                        return false
                    }
                }).into(iv_open)
        }
        // Only remoteFail passes true; it stops the pulse left on the open button.
        if (stopAnimation) iv_open.clearAnimation()
    }

    /**
     * The result arrives in showLadderList.
     */
    fun getLadder() {

        presenter3.getLadderList(mActivity!!.uid, mActivity!!.lock_id)


    }

    /**
     * First step of a chain: showUserInfo stores the manager's floor list, then calls getLadder,
     * whose result builds the floor grid.
     */
    fun getAdmin0UserInfo() {
        presenter4.getUserInfo(mActivity!!.uid, mActivity!!.manage_id)
    }

    override fun showSetSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * The same list instance is handed to ladderAdapter. It is therefore cleared and refilled in
     * place and followed by a notify, never replaced.
     */
    var ladderList: ArrayList<LadderControlHolder>? = ArrayList()
    /**
     * For non-admins (is_admin 0), a floor is enabled only if its 1-based position appears in the
     * comma list auFloor. With auFloor "1,3" and four floors, positions 0 and 2 are enabled, and
     * an empty auFloor enables none. Admins get the floors whose status is not "0".
     */
    override fun showLadderList(list: List<LadderBean>) {
        showLadder()
        ladderList!!.clear()
        list.forEachIndexed { index, it ->
            ladderList!!.add(
                LadderControlHolder(
                    it.text,
                    if (mActivity!!.is_admin == 0) !Util.isEmpty(auFloor) && auFloor.split(",")
                        .indexOf((index + 1).toString()) != -1 else it.status != "0",
                    false,
                    it.number
                )
            )
        }
        // Shows the grid and creates the adapter on first use. Later calls only notify it.
        notifyLadderAdapter()
    }

    override fun writeData(bean: NfcBean) {
        TODO("Not yet implemented")
    }

    override fun showPay(bean: WXPayBean) {
        TODO("Not yet implemented")
    }

    override fun showUserInfo(info: UserBean) {
        // A null floor keeps the previous auFloor rather than clearing it.
        if (info.floor != null) {
            auFloor = info.floor!!
        }
        getLadder()


    }

    override fun showError(msg: String) {
        super.showError(msg)
        // requireActivity throws once the fragment is detached, so a late error is only logged by
        // the base class.
        if (isAdded) {
            Toast.makeText(
                requireActivity(),
                msg,
                Toast.LENGTH_SHORT
            ).show()
            cancelProgressDialog()
        }
    }

    override fun showGateList(list: BaseList<GateBean>) {

    }

    /**
     * Lays out the open area for the current device: the remote layout for type "6", the
     * open-button pulse and listeners, hint texts, the device image, the notice banner and the
     * battery. showGateway calls it on every onResume, so each step must hold up when repeated.
     */
    fun getShowInfo(
        img: String,
        notice: String,
        battery: Float,
        type: String,
        isOnLine: Int
    ) {

        LogUtil.i(
            TAG,
            "device == $isReady   $img   $notice  " + isOnLine
        )
        // Before initView the views and mActivity are not ready, so the call is dropped. It is not
        // queued for later.
        if (!isReady) {

            return
        }

        // The MAC is kept for the preview file name here and for the bundle that initRemote sends
        // to the video screen.
        mac = mActivity!!.mac
        isLockRemote = type == "6" || type == "06"
        if (isLockRemote) {

            requireView().findViewById<LinearLayout>(R.id.ll_sound).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_hint3).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_open).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_load).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.fl_remote_Open).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_preview).visibility = View.VISIBLE

            // getShowInfo runs on every resume. The flag makes the 18 dp leftward shift of
            // ll_status happen only once, so it does not add up.
            if (!isRemoteMoveCompeted) {
                isRemoteMoveCompeted = true
                val ll_status = requireView().findViewById<LinearLayout>(R.id.ll_status)
                ll_status.x = ll_status.x - AndroidSizeUtil.dp2px(requireContext(), 18f)
            }
            // Colons are removed and letters upper-cased, so "aa:bb:cc" becomes "AABBCC", and the
            // cached preview is images/AABBCC.jpg under the external cache dir.
            val macHex = mac!!.replace(":", "").uppercase(Locale.ROOT)

            val fileName = "$macHex.jpg"
            val filePath =
                requireActivity().externalCacheDir!!.absolutePath + "/images/" + fileName
            try {
                val path = File(filePath)
                // When no cached snapshot exists, nothing is loaded and the preview keeps its
                // current content.
                if (path.exists()) {
                    Util.loadLocalImgOrVideo(
                        requireView().findViewById<ImageView>(R.id.iv_preview),
                        path,
                        R.drawable.shape_corner12_black,
                        AndroidSizeUtil.dp2px(requireContext(), 12f),
                        0f
                    )
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The online state comes from the activity's device.isOnline, not from the isOnLine
            // argument.
            initRemote(mActivity!!.device!!.isOnline)
        }

        // Only non-ladder devices get the pulsing open button. Each call replaces the earlier
        // listeners, because setOn*Listener keeps one listener per view.
        if (mActivity!!.isLadder == 0) {
            animation = AnimationUtils.loadAnimation(requireContext(), R.anim.open)
            if (isLockRemote) {

                requireView().findViewById<ImageView>(R.id.iv_open2).startAnimation(animation)

                requireView().findViewById<ImageView>(R.id.iv_open2).setOnLongClickListener {
                    openLongClick()

                }
                requireView().findViewById<ImageView>(R.id.iv_open2).setOnClickListener {
                    openClick()
                }
            } else {

                requireView().findViewById<ImageView>(R.id.iv_open).startAnimation(animation)

                requireView().findViewById<ImageView>(R.id.iv_open).setOnLongClickListener {
                    openLongClick()
                }
                requireView().findViewById<ImageView>(R.id.iv_open).setOnClickListener {
                    openClick()
                }
            }

        }
        // && binds tighter than ||, so this reads: LoRa device, or (access control and access
        // control online).
        if (mActivity!!.isLoraType != 0
            || mActivity!!.isAccessControl == 1 && mActivity!!.isAccessControlOnline == 1
        ) {

            requireView().findViewById<TextView>(R.id.tv_hint).text =
                getString(R.string.unlock_remotely)
            requireView().findViewById<TextView>(R.id.tv_hint2).text =
                getString(R.string.unlock_remotely)

        }
        // Both buttons get the image because getShowInfo can switch between them on a later call.
        if (!Util.isEmpty(img)) {
            Util.loadServiceRoundImg(
                requireView().findViewById<ImageView>(R.id.iv_open),
                img,
                R.mipmap.welcome_icon
            )


        }
        if (!Util.isEmpty(img)) {
            Util.loadServiceRoundImg(
                requireView().findViewById<ImageView>(R.id.iv_open2),
                img,
                R.mipmap.welcome_icon
            )
        }

        // With a notice, the banner appears. Without one, it is hidden.
        if (!Util.isEmpty(notice)) {
            requireView().findViewById<LinearLayout>(R.id.ll_sound).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_notice).text = notice
            // lineCount is only known after layout, so the three-line limit is applied in a global
            // layout listener rather than right after setting the text.
            requireView().findViewById<TextView>(R.id.tv_notice).viewTreeObserver.addOnGlobalLayoutListener {
                if (requireView().findViewById<TextView>(R.id.tv_notice) == null) return@addOnGlobalLayoutListener
                // Only notices longer than three lines are cut with an ellipsis and made tappable
                // to open the full text.
                if (requireView().findViewById<TextView>(R.id.tv_notice).lineCount > 3) {

                    requireView().findViewById<TextView>(R.id.tv_notice).maxLines = 3
                    requireView().findViewById<TextView>(R.id.tv_notice)
                        .ellipsize = TextUtils.TruncateAt.END
                    requireView().findViewById<TextView>(R.id.tv_notice)
                        .setOnClickListener {
                            showNotice(notice)
                        }
                }

            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_sound).visibility = View.GONE

        }
        // The battery and status row is drawn last, from the caller's values.
        showElc(battery, type, isOnLine)
    }

    /**
     * Shows the full notice in a dialog that the OK button dismisses.
     */
    fun showNotice(notice: String) {
        val dialog = Dialog(requireContext(), R.style.TransparentDialog)
        val view: View =
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_dialog_show_notice, null)
        val tv_notice: TextView = view.findViewById(R.id.tv_notice)
        view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            dialog.dismiss()
        }
        tv_notice.text = notice
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Caches the arguments in elcBean so showElc() can redraw them later. Types "2"/"02" and
     * "5"/"05" show only an online icon, while all other types show the battery level and its
     * percentage.
     */
    fun showElc(
        battery: Float, type: String,
        isOnLine: Int
    ) {
        elcBean = ElcBean(battery, type, isOnLine)
        // These types have no battery display. The status icon follows the isOnLine argument.
        if (type == "2" || type == "02" || type == "5" || type == "05") {
            requireView().findViewById<ImageView>(R.id.iv_bat).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_bat).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_status).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_status)
                .setImageResource(if (isOnLine == 1) R.mipmap.device_on else R.mipmap.device_off)
        } else {

            requireView().findViewById<ImageView>(R.id.iv_bat).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_bat).visibility = View.VISIBLE

            requireView().findViewById<ImageView>(R.id.iv_status).visibility = View.GONE
            // Type "6" shows the online icon next to the battery, but reads the activity's
            // device.isOnline, not the argument.
            if (type == "6" || type == "06") {
                requireView().findViewById<ImageView>(R.id.iv_status).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_status)
                    .setImageResource(if (mActivity!!.device!!.isOnline == 1) R.mipmap.device_on else R.mipmap.device_off)
            }

            // battery is a fraction from 0 to 1. For example, 0.6 picks b50, 0.3 picks b25, and
            // anything under 0.25 picks b10.
            if (battery.toDouble() >= 1) {
                requireView().findViewById<ImageView>(R.id.iv_bat).setImageResource(R.drawable.b100)
            } else if (battery.toDouble() >= 0.75 && battery < 1) {
                requireView().findViewById<ImageView>(R.id.iv_bat).setImageResource(R.drawable.b75)
            } else if (battery.toDouble() >= 0.5 && battery.toDouble() < 0.75) {
                requireView().findViewById<ImageView>(R.id.iv_bat).setImageResource(R.drawable.b50)
            } else if (battery.toDouble() >= 0.25 && battery.toDouble() < 0.5) {
                requireView().findViewById<ImageView>(R.id.iv_bat).setImageResource(R.drawable.b25)

            } else if (battery.toDouble() >= 0.10 && battery.toDouble() < 0.25) {
                requireView().findViewById<ImageView>(R.id.iv_bat).setImageResource(R.drawable.b10)

            } else if (battery.toDouble() < 0.10) {
                requireView().findViewById<ImageView>(R.id.iv_bat).setImageResource(R.drawable.b10)

            } else {
                requireView().findViewById<ImageView>(R.id.iv_bat).setImageResource(R.drawable.b10)

            }
            // Only LoRa type 1 reacts to the tap. It requests a fresh level and shows a spinning
            // refresh icon. After 2 s showElc() restores the cached icon, and after 30 s the
            // activity fetches the new value.
            requireView().findViewById<ImageView>(R.id.iv_bat)
                .setOnClickListener {

                    if (mActivity!!.isLoraType == 1) {
                        presenter2.updateQuantity(
                            mActivity!!.uid,
                            mActivity!!.lock_id,
                            mActivity!!.mac
                        )
                        requireView().findViewById<ImageView>(R.id.iv_bat)
                            .setImageResource(R.mipmap.refresh)
                        requireView().findViewById<ImageView>(R.id.iv_bat)
                            .startAnimation(
                                AnimationUtils.loadAnimation(
                                    context,
                                    R.anim.rotate
                                )
                            )
                        requireView().findViewById<ImageView>(R.id.iv_bat)
                            .postDelayed({
                                showElc()
                            }, 2000)
                        requireView().findViewById<ImageView>(R.id.iv_bat)
                            .postDelayed({
                                mActivity!!.getNewBat()
                            }, 30000)
                    }

                }
            // The percentage is truncated, not rounded, so 0.999 shows "99".
            requireView().findViewById<TextView>(R.id.tv_bat).text =
                (battery * 100).toInt().toString()
        }

    }


    override fun showInfo(info: GateBean) {


    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {

    }

    override fun showRemoteSuccess() {

    }

    override fun upgradeSetSuccess() {
    }

    override fun showSuccess(msg: String) {
        super.showSuccess(msg)

    }

    /**
     * Reply to the refresh button's update request. The red refresh icon marks the pending update.
     */
    override fun setUpdateSuccess() {
        showRefresh(true)
    }

    /**
     * The server accepted the remote request. The final result then comes over TCP through
     * tcpCheck. Value 2 marks the LoRa path, so a later remoteSuccess also uploads the LoRa log.
     */
    override fun showRemoteSuccess(isWifi: Int) {
        if (isWifi == 2) {
            isLoraOpenRemote = true
        }
        tcpCheck(isWifi)
    }

    /**
     * Rebuilds the screen from the activity's current state each time the fragment returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        showRefresh(mActivity!!.isRefresh)
        showGateway()
    }

    /**
     * refresh_r marks a pending update, and refresh is the idle icon.
     */
    fun showRefresh(is_update: Boolean) {
        requireView().findViewById<ImageView>(R.id.iv_refresh)
            .setImageResource(if (is_update) R.mipmap.refresh_r else R.mipmap.refresh)
    }

    override fun getTime(info: LockInfo) {
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    override fun syncTime(info: LockInfo) {
    }

    override fun resetLock(list: List<LockInfo>) {
    }

    override fun resetSucceed() {
    }

    /**
     * Last values passed to showElc. They are null until the first call.
     */
    var elcBean: ElcBean? = null

    /**
     * A snapshot of one battery and status draw, so showElc() can repeat it.
     */
    data class ElcBean(var battery: Float, var type: String, var isOnLine: Int)

    /**
     * Comma-separated 1-based floor numbers allowed to a non-admin, filled by showUserInfo.
     * Entries must match exactly, so " 3" with a space would not enable floor 3.
     */
    var auFloor = ""
    /**
     * The first call builds the adapter over this list with a two-column grid. Later calls only
     * notify, so the caller must mutate the list instance the adapter first received.
     */
    fun setItem(itemList: ArrayList<ItemBean>) {
        if (adapter == null) {
            adapter = ItemAdapter2(
                requireActivity(),
                itemList as MutableList<ItemBean?>
            )

            requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
                GridLayoutManager(
                    requireActivity(),
                    2,
                    RecyclerView.VERTICAL,
                    false
                )

            // Item taps are handed to the activity by type.
            adapter!!.setListener(object : ItemAdapter2.ItemClickListener {
                override fun onClick(type: Int) {

                    (requireActivity() as BluetoothActivity).dealAct(type)
                }
            })
        } else {
            adapter!!.notifyDataSetChanged()


        }
    }

    /**
     * Swaps the single open button for the floor grid. It hides the button, spinner and first two
     * hints and shows tv_hint3 with the message for online or offline access control.
     */
    fun showLadder() {

        requireView().findViewById<ImageView>(R.id.iv_open).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_load).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_hint2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_hint3).visibility = View.VISIBLE

        if (mActivity!!.isAccessControlOnline == 1) {

            requireView().findViewById<TextView>(R.id.tv_hint3)
                .setText(getString(R.string.ladder_hint))
        } else {

            requireView().findViewById<TextView>(R.id.tv_hint3)
                .setText(getString(R.string.ladder_hint2))
        }
    }

    /**
     * Called with the result of a floor request. position must be a valid ladderList index. A
     * success highlight is cleared after 3 s by a Handler bound to the calling thread's looper.
     */
    fun updateLadder(position: Int, isSuccess: Boolean) {
        cancelProgressDialog()
        ladderList!![position].isChoose = isSuccess
        ladderAdapter!!.endLoading(position)
        if (isSuccess) {
            Handler().postDelayed({
                LogUtil.i(TAG, "----------------------")
                ladderList!![position].isChoose = false
                ladderAdapter!!.notifyItemChanged(position)
            }, 3000)
        }
        if (mActivity!!.isAccessControlOnline == 1) {
            requireView().findViewById<TextView>(R.id.tv_hint)
                .setText(getString(R.string.ladder_hint))
            requireView().findViewById<TextView>(R.id.tv_hint2)
                .setText(getString(R.string.ladder_hint))
        } else {
            requireView().findViewById<TextView>(R.id.tv_hint)
                .setText(getString(R.string.ladder_hint2))
            requireView().findViewById<TextView>(R.id.tv_hint2)
                .setText(getString(R.string.ladder_hint2))
        }
    }

    /**
     * Shows the floor grid and builds its adapter once. The column count is fixed at creation:
     * exactly 8 floors use 3 columns (rows of 3, 3 and 2), and any other count uses 4.
     */
    private fun notifyLadderAdapter() {
        requireView().findViewById<RecyclerView>(R.id.rv_ladder).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.fl_ladder).visibility = View.VISIBLE
        if (ladderAdapter == null) {
            ladderAdapter = LadderControlAdapter2(
                requireActivity(),
                ladderList!! as MutableList<LadderControlHolder?>
            )

            // Both callbacks store the chosen index and LADDER_OPEN on the activity before
            // opening. The activity reads them when the result comes back. Positions outside the
            // list are ignored.
            ladderAdapter!!.setListener(object : LadderControlAdapter2.LadderChooseListener {
                override fun onChoose(position: Int) {
                    if (position >= 0 && position < ladderList!!.size) {

                        mActivity!!.chooseLadder = position
                        mActivity!!.ladderOptType = BluetoothActivity.OptType.LADDER_OPEN
                        ladderAdapter!!.showLoading(position)
                        (requireActivity() as BluetoothActivity).openLock()

                    }
                }

                // With access control online, a long press sends the 1-based floor directly, so
                // position 2 sends "3". Otherwise it behaves like a tap.
                override fun onLongClick(position: Int) {
                    if (mActivity!!.isAccessControlOnline == 1) {
                        if (position >= 0 && position < ladderList!!.size) {

                            mActivity!!.chooseLadder = position
                            mActivity!!.ladderOptType = BluetoothActivity.OptType.LADDER_OPEN
                            ladderAdapter!!.showLoading(position)
                            mActivity!!.openLockFloor2((position + 1).toString())
                        }

                    } else if (position >= 0 && position < ladderList!!.size) {

                        mActivity!!.chooseLadder = position
                        mActivity!!.ladderOptType = BluetoothActivity.OptType.LADDER_OPEN
                        ladderAdapter!!.showLoading(position)
                        (requireActivity() as BluetoothActivity).openLock()

                    }
                }

            })

            requireView().findViewById<RecyclerView>(R.id.rv_ladder).adapter = ladderAdapter
            requireView().findViewById<RecyclerView>(R.id.rv_ladder).layoutManager =
                if (ladderList!!.size == 8) GridLayoutManager(
                    requireActivity(),
                    3
                ) else GridLayoutManager(requireActivity(), 4)

        } else {

            ladderAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Posts to the UI thread, so it can be called from background callbacks. isAdded is checked
     * again inside, because the fragment may detach before the Runnable runs. The catch covers
     * requireActivity throwing when it is already detached.
     */
    fun setHint(hint: String) {
        try {
            requireActivity().runOnUiThread(Runnable {
                if (!isAdded) return@Runnable
                requireView().findViewById<TextView>(R.id.tv_hint)
                    .setText(hint)
                requireView().findViewById<TextView>(R.id.tv_hint2).setText(hint)
                requireView().findViewById<TextView>(R.id.tv_hint3).setText(hint)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the pulse on both open buttons and reveals the spinner matching isLockRemote. It
     * returns the rotate animation for the caller to start on that spinner.
     */
    private fun starOpen(): Animation {
        enablaClick = false
        requireView().findViewById<ImageView>(R.id.iv_open).clearAnimation()
        requireView().findViewById<ImageView>(R.id.iv_open2).clearAnimation()
        if (isLockRemote) {
            requireView().findViewById<ImageView>(R.id.iv_load2).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_load).setVisibility(View.VISIBLE)
        }
        return AnimationUtils.loadAnimation(requireActivity(), R.anim.rotate)
    }

    /**
     * Ladder devices (isLadder 1) get only a hint text and no spinner.
     */
    fun showOpen() {
        if (!isAdded) return
        if ((mActivity)!!.isLadder != 1) {
            if (isLockRemote) {
                requireView().findViewById<ImageView>(R.id.iv_load2)
                    .startAnimation(starOpen())
            } else {
                requireView().findViewById<ImageView>(R.id.iv_load)
                    .startAnimation(starOpen())
            }
        } else {
            setHint(getString(R.string.call_ladder))
        }
    }

    /**
     * Hides both spinners whichever layout is in use, so the spinner is cleared even if
     * isLockRemote changed since showOpen.
     */
    fun endOpen() {
        enablaClick = true
        if (requireView().findViewById<ImageView>(R.id.iv_load) != null) requireView().findViewById<ImageView>(
            R.id.iv_load
        ).clearAnimation()
        if (requireView().findViewById<ImageView>(R.id.iv_load) != null) requireView().findViewById<ImageView>(
            R.id.iv_load
        ).visibility = View.INVISIBLE
        if (requireView().findViewById<ImageView>(R.id.iv_load2) != null) requireView().findViewById<ImageView>(
            R.id.iv_load2
        ).clearAnimation()
        if (requireView().findViewById<ImageView>(R.id.iv_load2) != null) requireView().findViewById<ImageView>(
            R.id.iv_load2
        ).visibility = View.INVISIBLE

    }

    /**
     * Redraws the open area from the activity's device, then adds the LoRa badge and remote
     * button. Those steps come after getShowInfo because it sets isLockRemote, which picks the
     * views.
     */
    fun showGateway() {
        getShowInfo(
            mActivity!!.img,
            mActivity!!.notice,
            mActivity!!.device!!.quantity.toFloat(),
            mActivity!!.device!!.big_lock_type,
            mActivity!!.device!!.AccessControlOnline
        )

        if ((mActivity)!!.isLoraType != 0) {
            if (isLockRemote) {
                requireView().findViewById<ImageView>(R.id.iv_lora2).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_lora).visibility = View.VISIBLE
            }
        }
        if ((mActivity)!!.isGatewayType != 0
        ) {
            if (isLockRemote) {
                showRemote(requireView().findViewById<ImageView>(R.id.iv_remote2))
            } else {
                showRemote(requireView().findViewById<ImageView>(R.id.iv_remote))
            }
        }
    }

    /**
     * Runs once after a LoRa remote open succeeds, guarded by isLoraOpenRemote in remoteSuccess.
     */
    private fun loraUpdateLog() {
        presenter2.loraUpdateLog(
            mActivity!!.uid,
            mActivity!!.lock_id,
            mActivity!!.device!!.mac_id
        )


    }

    /**
     * isRemoteAble blocks repeat taps until remoteSuccess, remoteFail or the 30 s timeout in
     * remoteConnect resets it. The request's acceptance arrives in showRemoteSuccess.
     */
    fun showRemote(remote: ImageView) {
        remote.visibility = View.VISIBLE
        remote.setOnClickListener {
            if (!isRemoteAble) return@setOnClickListener
            isRemoteAble = false
            requireView().findViewById<ImageView>(R.id.iv_remote).visibility = View.INVISIBLE
            setHint(getString(R.string.unlocking))
            showOpen()
            presenter2.remoteByGateway(
                mActivity!!.uid,
                mActivity!!.lock_id,
                mActivity!!.device!!.mac_id
            )

        }
    }

    /**
     * Cleared only by the showRemote button. remoteSuccess and remoteFail set it back to true.
     */
    var isRemoteAble = true
    /**
     * outFlag turns late results into no-ops after onDestroyView. The pending timeout is not
     * cancelled here, but with isRemoteAble back to true it does nothing.
     */
    fun remoteSuccess() {
        if (outFlag) return
        isRemoteAble = true
        endOpen()
        setHint(getString(R.string.open_lock_success))
        refresh(R.drawable.right, false)
        if (isLoraOpenRemote) {
            isLoraOpenRemote = false
            loraUpdateLog()
        }
        if ((mActivity)!!.isGatewayType != 0) {
            if (isLockRemote) {
                requireView().findViewById<ImageView>(R.id.iv_remote2).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_remote).visibility = View.VISIBLE
            }
        }
        mTcpClient!!.release()
    }

    /**
     * Also called by the 30 s timeout. Passing true to refresh stops the pulse on the open button,
     * and showPriDialog(4) is raised after the UI is reset.
     */
    fun remoteFail() {
        if (outFlag) return
        isRemoteAble = true
        endOpen()
        setHint(getString(R.string.open_lock_fail))

        refresh(R.drawable.tab1_denied, true)
        if ((mActivity)!!.isGatewayType != 0) {
            if (isLockRemote) {
                requireView().findViewById<ImageView>(R.id.iv_remote2).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_remote).visibility = View.VISIBLE
            }
        }
        mActivity!!.showPriDialog(4)
        mTcpClient!!.release()
    }

    /**
     * Created on the first tcpCheck and then reused. onPause and each remote result release it,
     * and remoteConnect reconnects when connectStatus is false.
     */
    var mTcpClient: TcpClient2? = null
    /**
     * The handler belongs to the looper of the thread that first calls tcpCheck, so remoteSuccess
     * and remoteFail run there. Message 1001 carries the device result.
     */
    fun tcpCheck(isWifi: Int) {
        if (mTcpClient == null) mTcpClient =
            TcpClient2(
                Config.TCP_HOST,
                Config.TCP_PORT,
                object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)

                        if (msg.what == 1001) {

                            // Compares with equals, so only the String "1" counts as success. Any
                            // other object, including an Integer 1, takes the failure path.
                            if ("1" == msg.obj) {
                                remoteSuccess()
                            } else {
                                remoteFail()
                            }
                        }
                    }
                }

            )
        remoteConnect(isWifi)
    }

    /**
     * Guards the one-time 18 dp shift of ll_status in getShowInfo.
     */
    var isRemoteMoveCompeted = false

    /**
     * Holds the 30 s remote timeout. It is bound to the looper of the thread that creates the
     * fragment.
     */
    private val remoteTimeout = Handler()

    /**
     * Copied from the activity in getShowInfo, and used for the preview file name and the video
     * screen bundle.
     */
    var mac: String? = ""

    /**
     * The message is a prefix picked by isWifi plus the lock id. For example, isWifi 1 and lock_id
     * 42 give "4_42". Any value other than 0 or 1, including 2, uses "5_".
     */
    fun remoteConnect(isWifi: Int) {
        var prefix = ""
        when (isWifi) {
            0 -> {
                prefix = "2_"
            }
            1 -> {
                prefix = "4_"
            }
            else -> {
                prefix = "5_"
            }
        }
        LogUtil.i("TcpClient2", "isconnect == " + mTcpClient!!.connectStatus)


        if (!mTcpClient!!.connectStatus) {
            mTcpClient!!.connectServerAndSendData(prefix + mActivity!!.deviceInfo!!.lock_id)
        } else {
            mTcpClient!!.sendData(prefix + mActivity!!.deviceInfo!!.lock_id)
        }
        // This is a 30 s timeout. isRemoteAble is cleared only by the showRemote button, so the
        // timeout reports failure only for that path, and only if neither remoteSuccess nor
        // remoteFail has reset the flag by then. An earlier attempt's timeout is dropped first.
        remoteTimeout.removeCallbacksAndMessages(null)
        remoteTimeout.postDelayed({
            if (!isRemoteAble) {
                remoteFail()
            }
        }, 30000)

    }

    /**
     * An offline device shows the offline label and gets no preview tap handler. An online one
     * opens WebRtcDeviceActivity with the MAC under the "mac" key.
     */
    fun initRemote(isOnLine: Int) {
        if (isOnLine != 1) {
            requireView().findViewById<TextView>(R.id.tv_off_line).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_preview).setOnClickListener {
                val bundle = Bundle()
                bundle.putString("mac", mac)
                goPage(WebRtcDeviceActivity::class.java, bundle)
            }
        }
    }

    /**
     * outFlag is set before the view goes away, so TCP replies or timeouts that arrive later skip
     * remoteSuccess and remoteFail. isReady false makes getShowInfo return early.
     */
    override fun onDestroyView() {
        outFlag = true
        super.onDestroyView()

        isReady = false
    }

    /**
     * Set by showRemoteSuccess(2) and cleared by remoteSuccess after it uploads the LoRa log.
     */
    var isLoraOpenRemote = false
    /**
     * Once set by onDestroyView, it is never cleared in this class.
     */
    var outFlag = false
}
