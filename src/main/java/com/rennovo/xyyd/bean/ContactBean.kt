package com.rennovo.xyyd.bean

/**
 * Two contacts are equal only when uid, nickname and avatar all match.
 */
data class ContactBean(var uid: Int, var nickname: String, var avatar: String) {
}
