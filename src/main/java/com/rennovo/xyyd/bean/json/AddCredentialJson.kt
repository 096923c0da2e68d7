/*
 * A plain class in which start_time and end_time are Int, while mac_id and note are strings.
 */
package com.rennovo.xyyd.bean.json

class AddCredentialJson(var uid: Int, var mac_id: String, var manage_id: Int, var start_time: Int, var end_time: Int, var note: String)
