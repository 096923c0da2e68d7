/*
 * Callbacks a presenter drives: error and success messages, and lastLogin.
 */
package com.rennovo.xyyd.base

interface IBaseView {

    fun showError(msg: String)

    fun showSuccess(msg: String)

    fun lastLogin()
}
