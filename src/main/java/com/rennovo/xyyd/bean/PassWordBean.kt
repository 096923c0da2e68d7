package com.rennovo.xyyd.bean

/**
 * start_time is in seconds; update_time is seconds as text.
 */
data class PassWordBean(
    var password_id: Int,
    var is_custom: Int,
    var is_coercion: Int,
    var start_time: Long,
    var update_time: String,
)
