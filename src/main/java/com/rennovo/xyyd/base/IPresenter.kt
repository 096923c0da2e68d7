/*
 * Binds a presenter to its view V and releases it; V is only consumed.
 */
package com.rennovo.xyyd.base

interface IPresenter<in V : IBaseView> {

    fun attachView(mRootView: V)

    fun detachView()
}
