/*
 * A plain class of uid, card_num, note and an Int end_time, matching MainCardBean's types.
 */
package com.rennovo.xyyd.bean.json

class AddM1Json(var uid: Int, var card_num: String, var note: String, var end_time: Int)
