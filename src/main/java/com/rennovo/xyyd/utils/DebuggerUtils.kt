package com.rennovo.xyyd.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.os.Process

object DebuggerUtils {

    /**
     * Ends the process when a debugger is attached to a build that is not debuggable, as on a
     * tampered or rooted phone. A debuggable build, or no debugger, goes on as usual.
     */
    fun checkDebuggableInNotDebugModel(context: Context) {
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (!debuggable && Debug.isDebuggerConnected()) {
            LogUtil.e("api", "debugger attached to a release build")
            Process.killProcess(Process.myPid())
        }
    }
}
