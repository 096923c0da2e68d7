/*
 * Holds a response's code, message and a lockInfo payload of any type.
 */
package com.rennovo.xyyd.base.rxjava

data class BaseBean2<T>(var code: Int, var msg: String, var lockInfo: T)
