/*
 * A data class of a card id, a card number and two Int fields, compared field by field.
 */
package com.rennovo.xyyd.bean

data class CardInfo(
    var card_id: Int,
    var card_num: String,
    var is_nfc: Int,
    var is_coercion: Int
)
