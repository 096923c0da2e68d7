/*
 * A data class of a card's id, card_num, note and Int end_time.
 */
package com.rennovo.xyyd.bean

data class MainCardBean(var id: Int, var card_num: String, var note: String, var end_time: Int)
