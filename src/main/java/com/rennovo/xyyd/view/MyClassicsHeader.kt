package com.rennovo.xyyd.view

import android.content.Context
import com.rennovo.xyyd.R
import com.scwang.smartrefresh.layout.header.ClassicsHeader

class MyClassicsHeader(mContext: Context?) : ClassicsHeader(mContext) {
    /**
     * Runs after the ClassicsHeader constructor, so the app's label replaces the default. The app
     * has no strings for pulling, release and finish, so those keep the header's own.
     */
    init {
        mTextRefreshing = context.getString(R.string.my_upload_now)
    }
}
