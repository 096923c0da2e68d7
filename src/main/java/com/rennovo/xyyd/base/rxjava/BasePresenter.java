/*
 * Keeps the attached view and every RxJava subscription passed to addSubscription, so detachView
 * can drop both at once. Subclasses call checkViewAttached before requesting data and turn
 * failures into user messages with throwException.
 */
package com.rennovo.xyyd.base.rxjava;

import com.google.gson.JsonParseException;
import com.rennovo.xyyd.base.IBaseView;
import com.rennovo.xyyd.base.IPresenter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BasePresenter<V extends IBaseView> implements IPresenter<V> {

    protected V mRootVIew;

    /**
     * clear() is used rather than dispose(), so the container stays usable and the presenter can
     * attach and subscribe again.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public V getMRootVIew() {
        return mRootVIew;
    }

    @Override
    public void attachView(V mRootView) {
        this.mRootVIew = mRootView;
    }

    @Override
    public void detachView() {
        mRootVIew = null;
        compositeDisposable.clear();
    }

    public void checkViewAttached() {
        // After detachView, or before any attachView, requests fail fast here instead of reaching
        // a null view.
        if (mRootVIew == null) {
            throw new IllegalStateException("Please call IPresenter.attachView(IBaseView) before requesting data to the IPresenter");
        }
    }

    public void addSubscription(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    /**
     * Timeouts, connection or host lookup failures and Gson parse errors get fixed messages. Any
     * other error gives its own message, or a fixed unknown-error text when that message is null.
     */
    public String throwException(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            return "网络连接超时";
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return "网络连接异常";
        } else if (e instanceof JsonParseException) {
            return "数据解析异常";
        }
        return e.getMessage() == null ? "未知错误" : e.getMessage();
    }
}
