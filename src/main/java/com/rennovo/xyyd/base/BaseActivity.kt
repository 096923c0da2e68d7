package com.rennovo.xyyd.base

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.constants.Constants
import com.rennovo.xyyd.utils.ByteTool

/**
 * Base of every screen: sets the layout, hands the intent to [initIntentData] before [initView],
 * keeps itself in MyApp's activity list, and holds the dialogs the screens share.
 */
abstract class BaseActivity : AppCompatActivity(), IBaseView {

    companion object {
        const val SYNC_BY_BLE = 1
        const val SYNC_BY_GATEWAY = 2
        const val SYNC_DELAY = 3
        const val SYNC_ADD = 1
        const val SYNC_DELETE = 2
        const val SELECT_TYPE_READ = 1
        const val SELECT_TYPE_WRITE = 2
        const val SELECT_WAY_GATE = 1
    }

    /** Called once the user has chosen how a change reaches the lock; the choice is in [syncWay]. */
    interface SyncListener {
        fun onChoose()
    }

    /** Called once the user agrees to a permission or setting that the next step needs. */
    interface PermissonGetter {
        fun onGet()
    }

    /** Leaves room under the last row of a list. */
    class BottomOffsetDecoration(private val bottomOffset: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) == state.itemCount - 1) outRect.bottom = bottomOffset
        }
    }

    var syncWay = SYNC_BY_BLE
    var syncListener: SyncListener? = null
    private var progressDialog: ProgressDialog? = null

    abstract fun getLayoutId(): Int
    abstract fun initView()
    abstract fun initIntentData(intent: Intent)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApp.instance?.addActivity(this)
        setContentView(getLayoutId())
        initIntentData(intent)
        initView()
    }

    override fun onDestroy() {
        cancelProgressDialog()
        MyApp.instance?.removeActivity(this)
        super.onDestroy()
    }

    override fun showError(msg: String) {
        cancelProgressDialog()
    }

    override fun lastLogin() {
        MyApp.instance!!.finishAllActivityAndReLogin()
    }

    fun showProgressDialog(msg: String) {
        if (isFinishing) return
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this).apply { setCancelable(false) }
        }
        progressDialog!!.setMessage(msg.ifEmpty { getString(R.string.loading) })
        progressDialog!!.show()
    }

    fun showProgressMessage(msg: String) {
        if (progressDialog?.isShowing == true) progressDialog!!.setMessage(msg) else showProgressDialog(msg)
    }

    fun cancelProgressDialog() {
        progressDialog?.dismiss()
    }

    fun goPage(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    fun goPage(cls: Class<*>, bundle: Bundle) {
        startActivity(Intent(this, cls).putExtras(bundle))
    }

    fun finishAllActivity() {
        MyApp.instance!!.finishAllActivity()
    }

    fun finishAllActivityAndGo(cls: Class<*>) {
        goPage(cls)
        finishAllActivity()
    }

    /** Pads a title bar by the status bar's height, for screens drawn under it. */
    fun extendView(view: View) {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val top = if (id > 0) resources.getDimensionPixelSize(id) else 0
        view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
    }

    fun closeKeyBord(view: View, context: Context) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun checkGPSIsOpen(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun ask(title: Int, message: String, sure: Int, onSure: (() -> Unit)?): AlertDialog =
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(sure) { _, _ -> onSure?.invoke() }
            .setNegativeButton(R.string.cancel, null).show()

    /** Bluetooth is off or the lock could not be reached; [isOff] says which. */
    fun showBleWorngDialog(isOff: Boolean) {
        cancelProgressDialog()
        if (isOff) ask(R.string.disable_title, getString(R.string.disable_hint), R.string.sure, null)
        else ask(R.string.hint, getString(R.string.coonect_fail_retry), R.string.sure, null)
    }

    fun showBleWorngDialog2(isOff: Boolean) = showBleWorngDialog(isOff)

    fun showFailAndRetry(isOff: Boolean) = showBleWorngDialog(isOff)

    fun showAskLocationDialog() {
        ask(R.string.hint, getString(R.string.need_bluetooth_and_address), R.string.go_to_set) {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    fun showLocDialog(getter: PermissonGetter) {
        ask(R.string.pri_title, getString(R.string.location_permission_hint), R.string.sure) { getter.onGet() }
    }

    fun showSavDialog(getter: PermissonGetter) {
        ask(R.string.pri_title, getString(R.string.storage_permission_hint), R.string.sure) { getter.onGet() }
    }

    fun showCarDialog(getter: PermissonGetter) {
        ask(R.string.pri_title, getString(R.string.camera_permission_hint), R.string.sure) { getter.onGet() }
    }

    fun showCarDialog2(getter: PermissonGetter) = showCarDialog(getter)

    /**
     * Asks how an added or deleted entry reaches the lock: over Bluetooth, through the gateway
     * (when the lock has one) or later when the Wi-Fi lock wakes (Wi-Fi locks). With one way only,
     * that way is taken without asking, once the caller has set its listener (some set it after).
     */
    fun showSyncDialog(type: Int, isGate: Int, isAccessControl: Int, isWifi: Int, is_show: Int, isFace: Int = 0) {
        val ways = arrayListOf(SYNC_BY_BLE)
        if (isGate == 1) ways.add(SYNC_BY_GATEWAY)
        if (isWifi == 1) ways.add(SYNC_DELAY)
        chooseWay(if (type == SYNC_DELETE) R.string.sync_delete_way else R.string.sync_add_way, ways)
    }

    fun showFaceSyncDialog(isGatewayType: Int, isDelete: Boolean, is_show: Int) {
        showSyncDialog(if (isDelete) SYNC_DELETE else SYNC_ADD, isGatewayType, 0, 0, is_show, 1)
    }

    /** Reading from or writing to a lock that has a gateway: through the gateway or over Bluetooth. */
    fun showSelectDialog(type: Int, way: Int) {
        chooseWay(if (type == SELECT_TYPE_READ) R.string.select_read_way else R.string.select_write_way,
            listOf(SYNC_BY_BLE, SYNC_BY_GATEWAY))
    }

    private fun chooseWay(title: Int, ways: List<Int>) {
        val names = mapOf(SYNC_BY_BLE to R.string.sync_by_ble, SYNC_BY_GATEWAY to R.string.sync_by_gateway,
            SYNC_DELAY to R.string.sync_delay)
        if (ways.size == 1) {
            syncWay = ways[0]
            window.decorView.post { syncListener?.onChoose() }
            return
        }
        AlertDialog.Builder(this).setTitle(title)
            .setItems(ways.map { getString(names[it]!!) }.toTypedArray()) { _, which ->
                syncWay = ways[which]
                syncListener?.onChoose()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** Sends a text command ("WIFI=name,pwd") to the connected card sender. */
    fun writeCodeToCardSender(code: String) {
        MyApp.instance!!.writeHexStringIntoCardSender(MyApp.globalLock!!.bledevice, localClassName,
            ByteTool.bytesToHex(code.toByteArray()), Constants.BLE_REQUEST_DATA_SUC, Constants.BLE_REQUEST_DATA_FAIL)
    }
}
