/*
 * A plain class of uid, a time string and an Int is_check.
 */
package com.rennovo.xyyd.bean.json

class CpuCodeJson(var uid: Int, var time: String, var is_check: Int)
