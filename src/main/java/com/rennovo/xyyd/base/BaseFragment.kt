/*
 * Fragment base that hands navigation, progress dialogs and GPS and location prompts to the
 * BaseActivity hosting it. showError and showSuccess only close the progress dialog and ignore
 * msg. lastLogin closes every activity so the user logs in again.
 */
package com.rennovo.xyyd.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.rennovo.xyyd.MyApp

/** Base of the tab and card fragments: inflates [getLayoutId], then [initView]; dialogs are the host screen's. */
abstract class BaseFragment : Fragment(), IBaseView {

    abstract fun getLayoutId(): Int
    abstract fun initView()

    /**
     * Looked up on each use, so it throws when the fragment is detached or its activity is not a
     * BaseActivity.
     */
    private val host get() = requireActivity() as BaseActivity

    /**
     * attachToRoot is false because the fragment manager adds the view to container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun showError(msg: String) {
        cancelProgressDialog()
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
    }

    override fun lastLogin() {
        MyApp.instance!!.finishAllActivityAndReLogin()
    }

    fun showProgressDialog(msg: String) = host.showProgressDialog(msg)

    /**
     * Uses a safe cast instead of host, so it does nothing rather than crash when the fragment is
     * detached.
     */
    fun cancelProgressDialog() {
        (activity as? BaseActivity)?.cancelProgressDialog()
    }

    fun goPage(cls: Class<*>) = host.goPage(cls)

    fun goPage(cls: Class<*>, bundle: Bundle) = host.goPage(cls, bundle)

    fun exploreView(view: View) = host.extendView(view)

    fun checkGPSIsOpen(): Boolean = host.checkGPSIsOpen()

    fun showAskLocationDialog() = host.showAskLocationDialog()

    fun hideKeyboard(view: View) {
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
