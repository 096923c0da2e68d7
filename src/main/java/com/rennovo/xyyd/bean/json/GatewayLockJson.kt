/*
 * Has GatewayJson's uid and gateway_id plus a mac_id string; it is a plain class.
 */
package com.rennovo.xyyd.bean.json

class GatewayLockJson(var uid: Int, var gateway_id: Int, var mac_id: String)
