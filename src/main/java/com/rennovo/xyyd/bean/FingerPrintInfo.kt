/*
 * Carries one fingerprint record with its time window, status, owner details, and remote and
 * coercion flags.
 */
package com.rennovo.xyyd.bean

data class FingerPrintInfo(
    var fingerprint_id: Int,
    var is_admin: Int,
    var manage_id: Int,
    var start_time: Int,
    var end_time: Int,
    var status: Int,
    var note: String,
    var avatar: String,
    var mobile: String,
    var uid: Int,
    var is_remote: Int, //远程授权
    var is_coercion: Int, //胁迫
    var id: Int,
)
