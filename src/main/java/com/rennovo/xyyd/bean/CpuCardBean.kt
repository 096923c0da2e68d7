/*
 * Mutable data class of six properties, and generated equals, hashCode and copy cover all six.
 */
package com.rennovo.xyyd.bean

data class CpuCardBean(
    var id: Int,
    var card_num: String,
    var lockNum: Int,
    var lock_num: Int,
    var time: Int,
    var nickname: String
)
