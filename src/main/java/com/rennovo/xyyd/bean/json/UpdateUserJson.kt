/*
 * Has NewAddUserJson's seventeen fields, with manage_id in place of mobile. It is a separate plain
 * class, so neither class can stand in for the other.
 */
package com.rennovo.xyyd.bean.json

class UpdateUserJson(var uid: Int, var manage_id: Int, var start_time: Int, var end_time: Int, var is_face: Int, var lock_id: Int,
                     var card_power: Int, var fingerprint_power: Int, var power_password: Int, var mobile_password_power: Int,
                     var type: Int, var note: String, var week_days: String, var day_start_time: String, var day_end_time: String,
                     var big_lock_ids: String, var floor: String)
