/*
 * A data class of three strings, k, v and l, compared field by field.
 */
package com.rennovo.xyyd.bean.json

data class LockInfo(var k: String, var v: String, var l: String)
