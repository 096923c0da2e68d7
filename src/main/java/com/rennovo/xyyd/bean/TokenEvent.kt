/*
 * A data class holding one msg string; two events are equal when their text is the same.
 */
package com.rennovo.xyyd.bean

data class TokenEvent(var msg: String)
