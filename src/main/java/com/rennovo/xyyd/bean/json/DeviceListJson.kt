/*
 * A plain class of uid, page, pageSize, searchData, type and factorySn, all of them mutable.
 */
package com.rennovo.xyyd.bean.json

class DeviceListJson(var uid: Int, var page: Int, var pageSize: Int, var searchData: String, var type: Int, var factorySn: Int)
