/*
 * A plain class holding uid, mac_id and an Int bind_type, all of them mutable.
 */
package com.rennovo.xyyd.bean.json

class AddSuccessJson(var uid: Int, var mac_id: String, var bind_type: Int)
