/*
 * A plain class of uid, lock_id, mac_id and an Int isWifi.
 */
package com.rennovo.xyyd.bean.json

class RemoteJson(var uid: Int, var lock_id: Int, var mac_id: String, var isWifi: Int)
