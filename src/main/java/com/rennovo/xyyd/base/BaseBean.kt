/*
 * Holds a response's status code, error number, message and a payload of any type.
 */
package com.rennovo.xyyd.base

data class BaseBean<T>(var statusCode: Int, var errno: Int, var errmsg: String, var data: T)
