/*
 * Drives one remote unlock at a time. A long press is accepted only while isRemoteAble is true; it
 * clears that flag, bumps attempt and asks the gateway presenter to open. showRemoteSuccess then
 * sends the TCP request and arms a 30-second timeout. Whichever comes first, the TCP reply or the
 * timeout, goes through remoteResult, which restores isRemoteAble, so a later reply for the same
 * attempt is ignored. showError restores the flag without going through remoteResult.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.DeviceInfo2
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.GatewayPresenter
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.utils.TcpClient2
import kotlinx.android.synthetic.main.activity_remote.*

/**
 * Remote unlocking of one lock (extras "lock" = lock_id, "mac"): a long press asks the server to
 * open it through its gateway (remoteByGateway), then the result is checked over TCP
 * ("2_" + lock_id; "1" opened). Without an answer in 30 s the open counts as failed.
 */
class RemoteActivity : BaseActivity(), GatewayView.View {

    val presenter by lazy { GatewayPresenter() }
    var uid = 0
    var lock_id = 0
    var mac = ""
    var tcpClient: TcpClient2? = null
    // True while no unlock is pending, which blocks a second long press during a request.
    var isRemoteAble = true
    // Counts long presses so that a timeout armed for one attempt cannot end a later one.
    var attempt = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_remote
    }

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock", 0)
        mac = intent.getStringExtra("mac") ?: ""
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_title.text = getString(R.string.remote_set_title)
        iv_back.setOnClickListener { finish() }
        iv_open.setOnLongClickListener {
            if (isRemoteAble) {
                isRemoteAble = false
                attempt++
                tv_hint.text = getString(R.string.unlocking)
                showProgressDialog(getString(R.string.unlocking))
                presenter.remoteByGateway(uid, lock_id, mac)
            }
            // Returning true consumes the long press even when it was ignored.
            true
        }
    }

    /** The server took the open; isWifi picks the TCP request (0 gateway "2_", 1 Wi-Fi "4_", else "5_"). */
    override fun showRemoteSuccess(isWifi: Int) {
        if (tcpClient == null) {
            // The handler runs on the main looper, so remoteResult touches views on the UI thread.
            // Only message 1001 counts, and any obj other than "1" is a failure.
            tcpClient = TcpClient2(Config.TCP_HOST, Config.TCP_PORT, object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == 1001) {
                        remoteResult("1" == msg.obj)
                    }
                }
            })
        }
        val str = when (isWifi) {
            0 -> "2_"
            1 -> "4_"
            else -> "5_"
        } + lock_id
        // A fresh client connects first and then sends; a connected one reuses its connection.
        if (!tcpClient!!.connectStatus) {
            tcpClient!!.connectServerAndSendData(str)
        } else {
            tcpClient!!.sendData(str)
        }
        // For example, attempt 3 arms this timeout; if that attempt ends and a new press makes
        // attempt 4, the check fails and the stale timeout does nothing.
        val current = attempt
        iv_open.postDelayed({
            if (!isRemoteAble && current == attempt) {
                remoteResult(false)
            }
        }, 30000L)
    }

    fun remoteResult(isSuccess: Boolean) {
        // Only the first result for a pending attempt is handled, and none once the screen starts
        // finishing.
        if (isRemoteAble || isFinishing) return
        isRemoteAble = true
        cancelProgressDialog()
        tcpClient?.release()
        val text = getString(if (isSuccess) R.string.open_lock_success else R.string.remote_unlocking_failed)
        tv_hint.text = text
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showRemoteSuccess() {
    }

    override fun showGateList(list: BaseList<GateBean>) {
    }

    override fun showInfo(info: GateBean) {
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
    }

    override fun upgradeSetSuccess() {
    }

    override fun showSuccess(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        isRemoteAble = true
        tv_hint.text = getString(R.string.unlock_remotely)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        tcpClient?.release()
    }
}
