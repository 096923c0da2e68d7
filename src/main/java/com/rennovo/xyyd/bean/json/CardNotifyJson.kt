/*
 * A plain class of uid, card_id, an action string and an Int is_now.
 */
package com.rennovo.xyyd.bean.json

class CardNotifyJson(var uid: Int, var card_id: Int, var action: String, var is_now: Int)
