/*
 * Runs the launch screen. On the first resume it either shows the privacy dialog or, once privacy
 * has been accepted, asks the presenter for update info. appUpdate may then ask for a storage
 * permission and show an update notice, and each of these branches ends in normal(), which fetches
 * a splash ad into container. When the ad is dismissed or fails, goNext() opens the main screen if
 * a user id is stored, and otherwise the login screen. canJump, which onPause, onResume and next()
 * change, holds back the jump after a dismissal until the activity is in front.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.gyf.barlibrary.ImmersionBar
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.APPBean
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.APPPresenter
import com.rennovo.xyyd.mvp.view.APPView
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.UpdateManager
import com.rennovo.xyyd.utils.Util
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

class WelcomeActivity :BaseActivity(), APPView.View, SplashADListener {

    /**
     * Compared with bean.version in appUpdate. A server version above 101 starts the update path;
     * an equal or lower one goes straight to normal().
     */
    val version = 101

    /**
     * Set by appUpdate. updateVersion reads it and returns early while it is null.
     */
    var upBean: APPBean? = null

    val presenter : APPPresenter by lazy { APPPresenter() }

    private var needStartDemoList = true

    // 用于保存拉取广告或允许广告拉取的时间
    private var fetchSplashADTime: Long = 0
    /**
     * The least time, in milliseconds, that the splash stays up when no ad arrives. onNoAD waits
     * out whatever remains of it.
     */
    private val minSplashTimeWhenNoAD = 2000
    /**
     * Main-looper handler that runs the delayed goNext from onNoAD. onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Two-step gate: the first next() call only sets it, and a later one jumps. For example, an ad
     * click pauses the activity and clears it; a dismissal in the background then sets it; the
     * next onResume calls next(), which jumps.
     */
    var canJump = false

// 开屏广告视图
    private var container: ViewGroup? = null

    // 开屏广告
    private var splashAD: SplashAD? = null

    var isClick = false

    // Set once the privacy dialog or the update check has started, so a later resume (back from
    // the privacy page, after an ad click) does not start them again.
    private var isFlowStarted = false

    override fun showSuccess(msg: String) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On the first launch (VT still 0), file and SC are reset to 0 and VT becomes 1, so this
        // reset runs once per stored preferences.
        val vt = UserPreference.getInt(UserPreference.VT, 0)
        if (vt == 0){
            UserPreference.putInt(UserPreference.file, 0)
            UserPreference.putInt(UserPreference.SC, 0)
            UserPreference.putInt(UserPreference.VT, 1)
        }
        UserPreference.putInt(UserPreference.BIND, 1)
       // Must be set here, because showAd passes container!!.
       container = findViewById<View>(R.id.splash_container) as ViewGroup
    }

    /**
     * 拉取开屏广告
     *
     * @param activity      展示广告的activity
     * @param adContainer   展示广告的大容器
     * @param posId         广告位ID
     * @param adListener    广告状态监听器
     * @param fetchDelay    拉取广告的超时时长
     */
    private fun fetchSplashAD(
        activity: Activity, adContainer: ViewGroup,
        posId: String, adListener: SplashADListener, fetchDelay: Int
    ) {
        // Start time kept so that onNoAD can tell how long the fetch took.
        fetchSplashADTime = System.currentTimeMillis()
        adContainer.visibility = View.VISIBLE
        splashAD = SplashAD(
            activity,
            posId,
            adListener,
            fetchDelay
        )
        // The ad is fetched in full-screen mode and then shown into adContainer. Its progress
        // comes back through the listener callbacks below.
        splashAD!!.fetchFullScreenAdOnly()
        splashAD!!.showFullScreenAd(adContainer)
    }

    /**
     * 广告展示回调
     */
    override fun onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent")
    }

    /**
     * 广告点击回调
     */
    override fun onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked")
    }

    /**
     * 广告倒计时回调
     */
    override fun onADTick(millisUntilFinished: Long) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms")
    }

    /**
     * 广告曝光回调
     */
    override fun onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure")
    }

    /**
     * 广告加载成功回调
     */
    override fun onADLoaded(expireTimestamp: Long) {
        Log.i("AD_DEMO", "SplashADLoaded")
    }

    /**
     * 广告关闭回调
     */
    override fun onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed")
        // Goes through next() rather than goNext(), so the jump waits while the activity is
        // paused.
        next()
    }

    /**
     * 加载广告失败回调
     */
    override fun onNoAD(error: AdError) {
        val str = String.format(
            "LoadSplashADFail, eCode=%d, errorMsg=%s",
            error.errorCode, error.errorMsg
        )
        Log.i("AD_DEMO", str)
        val alreadyDelayMills = System.currentTimeMillis() - fetchSplashADTime //记录到目前为止已经消耗掉的时间
        Log.i("AD_DEMO", "alreadyDelayMills = $alreadyDelayMills")
        // The wait tops the splash up to 2000 ms. A failure after 500 ms waits 1500 ms; one after
        // 2500 ms waits 0.
        val shouldDelayMills = //根据广告填充失败时间计算剩余时间
            if (alreadyDelayMills > minSplashTimeWhenNoAD) 0L else (minSplashTimeWhenNoAD - alreadyDelayMills)
        // This path calls goNext directly and does not check canJump.
        handler.postDelayed({ goNext() }, shouldDelayMills)
    }

    private fun next() {
        if (canJump) {
            goNext()
        } else {
            canJump = true
        }
    }

    override fun onPause() {
        super.onPause()
        canJump = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清空消息以防倒计时结束后影响其他页面
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 禁用系统back键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes back and home presses so they cannot leave the launch flow. Other keys go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun initView() {
        // Attaches this activity to the presenter, which calls back into appUpdate.
        presenter.attachView(this)
    }

    override fun initIntentData(intent: Intent) {
    }




    /**
     * Shared endpoint of the privacy and update branches. PRI 0 means privacy is not yet accepted
     * and shows the dialog; any other value fetches the splash ad.
     */
    fun normal(){
        val pri = UserPreference.getInt(UserPreference.PRI, 0)
        if (pri == 0){
            showPriDialog()
        } else {
            showAd()
        }
    }

    fun showAd(){
        LogUtil.i("AD_DEMO", "load")
        // 5000 is the fetch timeout handed to SplashAD.
        fetchSplashAD(this, container!!, getPosId(), this, 5000)
    }


    fun goNext () {
        // A non-zero USERID sends the user to the main screen; 0 sends them to login. Both
        // branches close this activity.
        if (UserPreference.getInt(UserPreference.USERID, 0) != 0) {
            goPage(MainActivity::class.java)
            finish()
        } else {
            goPage(PswdLoginActivity::class.java)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        //透明状态栏
        ImmersionBar.with(this)
            .fullScreen(true)

        val is_Pri = UserPreference.getInt(UserPreference.PRI, 0)
        LogUtil.i("api", "is === "+is_Pri + "----"+UserPreference.getString(UserPreference.TOKEN, ""))
        // Once privacy is accepted, the update check runs first, and appUpdate routes back to
        // normal(). Otherwise the privacy dialog is shown. Either starts on the first resume only.
        if (!isFlowStarted) {
            isFlowStarted = true
            if (is_Pri != 0) {
                presenter.update()
            } else {
                Log.i("api", "111111111111")
                normal()
            }
        }

        //广告部分
        if (canJump) {
            next()
        }
        canJump = true
    }

    override fun appUpdate(bean: APPBean?) {
        // A null result means there is no update info, so the launch goes straight on.
        if (bean == null) {
            normal()
            return
        }
        this.upBean = bean
        if (version < bean.version) {
            // On API 33 and above, askP skips the permission request and calls updateVersion
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askP(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                askP(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            normal()
        }
    }

    private fun askP(per: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (AndPermission.hasPermission(this, per)) {
                updateVersion()
            } else {
                // After the prompt's onGet fires, AndPermission asks for per with request code
                // 222. The answer arrives in the @PermissionYes(222) or @PermissionNo(222) method
                // below.
                showSavDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@WelcomeActivity).requestCode(222)
                            .callback(this@WelcomeActivity)
                            .permission(per).start()
                    }
                })
            }
        } else {
            updateVersion()
        }
    }

    private fun updateVersion() {
        if (upBean == null) return
        // Both the accept and refuse answers of the notice lead to normal(), so the launch
        // continues either way.
        val updateManager = UpdateManager(this, upBean!!.down_url, upBean!!.is_force)
        updateManager.showNoticeDialog(upBean!!.version, version, object :
            UpdateManager.AppListener {
            override fun onOK() {
                normal()
            }

            override fun onRefuse() {
                normal()
            }
        })
    }

    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        // A grant records file as 1 and goes on to the update notice.
        UserPreference.putInt(UserPreference.file, 1)
        updateVersion()
    }

    /**
     * A denial still records file as 1; the update notice shows all the same, as the download
     * goes to the app's own cache, and it leads on to the start.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.file, 1)
        updateVersion()
    }

    private fun showPriDialog(){
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val contentView = LayoutInflater.from(this).inflate(R.layout.dialog_layout_pri, null)
        val ppView = contentView.findViewById<TextView>(R.id.tv_pp)
        val uaView = contentView.findViewById<TextView>(R.id.tv_ua)
        val sureView = contentView.findViewById<TextView>(R.id.fl_sure)
        val refuseView = contentView.findViewById<TextView>(R.id.fl_refuse)

        // Opens WebActivity with the privacy address matching the device language. The dialog
        // stays open beneath it, and isFlowStarted stops the later resume from showing a second
        // one.
        ppView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("url", if (Util.isChinese(this)) Constants.PRIVACY_ADDRESS else Constants.PRIVACY_ADDRESS_EN)
            goPage(WebActivity::class.java, bundle)
        }

        uaView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("url", if (Util.isChinese(this)) Constants.USER_AGREEMENT else Constants.USER_AGREEMENT_EN)
            goPage(WebActivity::class.java, bundle)
        }

        // Refusing keeps PRI at 0 and opens the login screen, so the dialog appears again on the
        // next launch.
        refuseView.setOnClickListener {
            dialog.dismiss()
            UserPreference.putInt(UserPreference.PRI, 0)
            goPage(PswdLoginActivity::class.java)
            finish()
        }

        // Accepting stores PRI 1 and initialises the app before goNext. On this path neither the
        // update check nor the splash ad runs.
        sureView.setOnClickListener {
            UserPreference.putInt(UserPreference.PRI, 1)
            MyApp.instance!!.init()
            goNext()
            dialog.dismiss()
        }


        dialog.setView(contentView)
        dialog.show()
    }

    /**
     * 获取开屏广告的的广告位ID
     */
    private fun getPosId(): String {
        return "YOUR_SPLASH_POS_ID"
    }

}
