/*
 * Holds a registration flag and factory serial number as one mutable value.
 */
package com.rennovo.xyyd.bean

data class FactBean(
    var isRegister: Int,
    var factorySn: String
)
