/*
 * A plain class of uid, gateway_id, bluetooth, note, mac_id and cover, all of them mutable.
 */
package com.rennovo.xyyd.bean.json

class AddGatewayJson(var uid: Int, var gateway_id: Int, var bluetooth: String, var note: String, var mac_id: String, var cover: String)
