/*
 * Holds one room lock record: integer ids plus string fields, with data-class equality and copy.
 */
package com.rennovo.xyyd.bean

data class UserRoomInfoBean (
    var lock_id:Int,
    var mac_id: String,
    var lock_type: String,
    var quantity: String,
    var note:String,
    var bluetooth:String,
    var img:String,
    var manage_id:Int,
    var room_category_id:Int)
{

}
