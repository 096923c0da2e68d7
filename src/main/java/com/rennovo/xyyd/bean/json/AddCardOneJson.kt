/*
 * Five required fields, with uid, manage_id, start_time and end_time as Ints.
 */
package com.rennovo.xyyd.bean.json

class AddCardOneJson(
    var uid:Int,
    var mac_id:String,
    var manage_id:Int,
    var start_time:Int,
    var end_time:Int
) {
}
