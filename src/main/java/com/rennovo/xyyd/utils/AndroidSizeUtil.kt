package com.rennovo.xyyd.utils

import android.content.Context

object AndroidSizeUtil {

    fun dp2px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
