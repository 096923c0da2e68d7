/*
 * One open record: history_id, create_time text, manage_id and open_type; RecordFragment lists
 * these records.
 */
package com.rennovo.xyyd.bean

data class OpenLockHistory(
    var history_id: Int,
    var create_time: String,
    var manage_id: Int,
    var open_type: String
)
