/*
 * A plain class; unlike in NewAddUserJson, start_time and end_time here are strings.
 */
package com.rennovo.xyyd.bean.json

class AddUserJson(var uid: Int, var mobile: String, var start_time: String, var end_time: String, var is_face: Int, var lock_id: Int)
