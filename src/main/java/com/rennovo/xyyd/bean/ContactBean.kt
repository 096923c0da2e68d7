package com.rennovo.xyyd.bean

/**
 * Two contacts are equal only when uid, nickname, avatar and mobile all match.
 */
data class ContactBean(var uid: Int, var nickname: String, var avatar: String, var mobile: String = "") {
}
