/*
 * A plain class of uid and an Int gateway_id; GatewayLockJson adds a mac_id to these.
 */
package com.rennovo.xyyd.bean.json

class GatewayJson(var uid: Int, var gateway_id: Int)
