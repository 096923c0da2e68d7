/*
 * A plain class with Int start and end times, plus isGateWay and is_lora Int fields.
 */
package com.rennovo.xyyd.bean.json

class AddPwdJson(var uid: Int, var mac_id: String, var start_time: Int, var end_time: Int, var password: String, var note: String, var isGateWay: Int, var is_lora: Int)
