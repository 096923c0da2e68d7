/*
 * A data class holding two strings, one and two; instances are equal when both match.
 */
package com.rennovo.xyyd.bean

data class FaceBleBean(
    var one: String,
    var two: String
)
