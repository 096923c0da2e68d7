/*
 * Holds uid, card_num and mobile; the data class supplies value equality and copy.
 */
package com.rennovo.xyyd.bean.json

data class DecodeJson(var uid:Int,var card_num:String,var mobile:String)
