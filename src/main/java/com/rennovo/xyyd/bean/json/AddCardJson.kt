/*
 * Ten required fields; start_time and end_time are Ints, unlike the String mac_id and card_num.
 */
package com.rennovo.xyyd.bean.json

class AddCardJson (
    var uid: Int,
    var mac_id: String,
    var card_num: String,
    var manage_id: Int,
    var type: Int,
    var end_time: Int,
    var start_time:Int,
    var isGateWay: Int,
    var is_lora: Int,
    var note:String,
) {
}
