/*
 * Has PassBean's fields, but with uid in place of manager_id; as a plain class it uses identity
 * equality.
 */
package com.rennovo.xyyd.bean.json

class AddPassJson(var uid: Int, var type: Int, var password: String, var card_num: String, var note: String)
