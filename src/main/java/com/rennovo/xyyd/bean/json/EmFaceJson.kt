/*
 * A plain class of nine fields, in which start_time and end_time are strings.
 */
package com.rennovo.xyyd.bean.json

class EmFaceJson(var uid: Int, var lock_id: Int, var isLocal: Int, var face_id: Int, var note: String, var start_time: String, var end_time: String, var is_lora_send: Int, var isGateWay: Int)
