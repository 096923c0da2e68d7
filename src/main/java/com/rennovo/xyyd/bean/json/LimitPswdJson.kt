/*
 * A plain class of uid, lock_id, type, note, and start and end times held as strings.
 */
package com.rennovo.xyyd.bean.json

class LimitPswdJson(var uid: Int, var lock_id: Int, var type: Int, var note: String, var start_time: String, var end_time: String)
