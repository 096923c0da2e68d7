/*
 * Receives the GDT ad SDK start result; both outcomes are ignored.
 */
package com.rennovo.xyyd

import com.qq.e.comm.managers.GDTAdSdk

class Init2StartListener : GDTAdSdk.OnStartListener{
    override fun onStartSuccess() {
        //SDK 初始化成功
    }
    override fun onStartFailed(e: Exception) {
        //SDK 初始化失败
    }
}
