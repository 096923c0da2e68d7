/*
 * A plain class of uid and card_num, with the card number held as a String.
 */
package com.rennovo.xyyd.bean.json

class CardNumJson(var uid: Int, var card_num: String)
