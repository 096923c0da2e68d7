/*
 * Data class, so equals, hashCode, copy and toString cover all seven fields.
 */
package com.rennovo.xyyd.bean.json

data class AddCardSenderJson(
    var uid: Int,
    var mac_id: String,
    var model: String,
    var title: String,
    var note: String,
    var name: String,
    var password: String,
)
