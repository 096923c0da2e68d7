/*
 * Groups one user's password, card and fingerprint numbers with profile data and string
 * timestamps.
 */
package com.rennovo.xyyd.bean

data class GBean(
    var manager_id: Int,
    var uid: Int,
    var type: Int,
    var password: String,
    var card_num: String,
    var fingerprint_num: String,
    var create_time: String,
    var update_time: String,
    var status: Int,
    var nickname: String,
    var avatar: String,
)
