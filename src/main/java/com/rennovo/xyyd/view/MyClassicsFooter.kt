/*
 * A SmartRefreshLayout classic load-more footer whose status texts are replaced with the app's
 * string resources.
 */
package com.rennovo.xyyd.view

import android.content.Context
import com.rennovo.xyyd.R
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

class MyClassicsFooter(var mContext: Context) : ClassicsFooter(mContext) {
    init {
        // These run in init, after the ClassicsFooter constructor, so they replace whatever texts
        // that constructor set.
        mTextFinish=context.getString(R.string.load_suc)
        mTextPulling=context.getString(R.string.up_get_more)
        mTextRelease=context.getString(R.string.release_to_load)
        mTextLoading=context.getString(R.string.loading)
        mTextRefreshing=context.getString(R.string.my_upload_now)
        mTextFailed=context.getString(R.string.my_upload_fail)
        mTextNothing=context.getString(R.string.no_more_data)
    }
}
