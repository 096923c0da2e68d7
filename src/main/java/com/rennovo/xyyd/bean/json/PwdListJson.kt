/*
 * A plain class of uid and mac_id, with page and pageSize.
 */
package com.rennovo.xyyd.bean.json

class PwdListJson(var uid: Int, var mac_id: String, var page: Int, var pageSize: Int)
