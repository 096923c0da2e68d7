/*
 * A plain class of uid, mac_id, password_id, isGateWay and is_lora fields.
 */
package com.rennovo.xyyd.bean.json

class DeletePwdJson(var uid: Int, var mac_id: String, var password_id: Int, var isGateWay: Int, var is_lora: Int)
