/*
 * Holds mutable uid, card_num and syncdata; equality compares all three.
 */
package com.rennovo.xyyd.bean.json

data class CheckDataBean(var uid:Int, var card_num:String, var syncdata:String)
