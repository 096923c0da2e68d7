/*
 * A data class of one user's fields. big_lock_ids and floor are its only nullable fields, and
 * is_face is the only one with a default, 0, so callers may leave it out.
 */
package com.rennovo.xyyd.bean

data class UserBean(
    var manage_id: Int,
    var nickname: String,
    var avatar: String,
    var mobile: String,
    var is_admin: Int,
    var type: Int,
    var note: String,
    var start_time: String,
    var end_time: String,
    var power_password: Int,
    var card_power: Int,
    var fingerprint_power: Int,
    var mobile_password_power: Int,
    var big_lock_ids: String?,
    var floor: String?,
    var week_days: String,
    var day_start_time: String,
    var day_end_time: String,
    var is_face: Int = 0,
)
