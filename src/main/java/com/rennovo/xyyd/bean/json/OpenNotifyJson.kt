/*
 * A plain class of uid, mac_id, history_id, an Int status and a battery string.
 */
package com.rennovo.xyyd.bean.json

class OpenNotifyJson(var uid: Int, var mac_id: String, var history_id: Int, var status: Int, var battery: String)
