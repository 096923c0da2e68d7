package com.rennovo.xyyd.bean

/**
 * start_time and end_time (0 = no limit) are in seconds; update_time is seconds as text.
 */
data class PassWordBean(
    var password_id: Int,
    var is_custom: Int,
    var is_coercion: Int,
    var start_time: Long,
    var update_time: String,
    var password: String,
    var end_time: Long,
    var note: String,
)
