/*
 * Like DeleteHandByBlueJson without mac_id, but adding isGateWay and is_lora as Ints.
 */
package com.rennovo.xyyd.bean.json

class DeleteHandByGatewayJson(var uid: Int, var palm_id: Int, var isGateWay: Int, var is_lora: Int)
