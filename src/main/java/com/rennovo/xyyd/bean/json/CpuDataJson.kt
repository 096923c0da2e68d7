/*
 * A plain class of uid and one macIds string, without any data-class members.
 */
package com.rennovo.xyyd.bean.json

class CpuDataJson(var uid: Int, var macIds: String)
