/*
 * Mutable pair of a time string and an integer, and generated equality compares both.
 */
package com.rennovo.xyyd.bean

data class CodeHolder(
    var time: String,
    var cpu_encryption_num: Int
)
