/*
 * A plain class of uid, gateway_id and a version string.
 */
package com.rennovo.xyyd.bean.json

class UpdateGatewayJson(var uid: Int, var gateway_id: Int, var version: String)
