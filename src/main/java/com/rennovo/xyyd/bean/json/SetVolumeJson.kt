/*
 * A plain class of uid, mac_id and an Int type.
 */
package com.rennovo.xyyd.bean.json

class SetVolumeJson(var uid: Int, var mac_id: String, var type: Int)
