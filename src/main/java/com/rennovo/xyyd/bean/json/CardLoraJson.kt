/*
 * Has CardIdJson's fields plus an Int is_lora; it is a plain class, not a data class.
 */
package com.rennovo.xyyd.bean.json

class CardLoraJson(var uid: Int, var card_id: Int, var is_lora: Int)
