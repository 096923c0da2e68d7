/*
 * Takes fourteen constructor fields, none with defaults, so every caller must supply each value,
 * in order or by name.
 */
package com.rennovo.xyyd.bean.json

class AddAdminJson(
    var uid: Int,
    var mac_id:String,
    var bluetooth:String,
    var quantity:String,
    var lockType:String,
    var bigLockType:Int,
    var version:Int,
    var isTest:Int,
    var room_category_id:Int,
    var parent_room_category_id:Int,
    var model:String,
    var is_new_openid:Int,
    var copy:Int,
    var lock_id: Int,) {
}
