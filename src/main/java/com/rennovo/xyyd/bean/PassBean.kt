/*
 * A data class of manager_id, type, password, card_num and note, compared field by field.
 */
package com.rennovo.xyyd.bean

data class PassBean(var manager_id: Int, var type: Int, var password: String, var card_num: String, var note: String)
