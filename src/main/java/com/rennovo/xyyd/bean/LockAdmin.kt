/*
 * A data class pairing a mobile string with an Int manage_id; both take part in equality.
 */
package com.rennovo.xyyd.bean

data class LockAdmin(
    var mobile: String,
    var manage_id: Int
)
