/*
 * Holds one device record as a plain value object with 39 mutable constructor properties and no
 * logic of its own. Implementing Serializable lets Java object serialization write and read an
 * instance whole.
 */
package com.rennovo.xyyd.bean

import java.io.Serializable

/**
 * As a data class it gets equals, hashCode, toString, copy and componentN over all 39 properties,
 * so two instances are equal only when every field matches. No property has a default, so every
 * argument must be passed, and only type accepts null. Because all fields are var, changing one
 * also changes hashCode.
 */
data class Device(var manage_id:Int, var manage_uid:Int,var start_time:String,var end_time:String,
                            var is_admin:Int,
                            var is_face:Int,
                            var note:String,
                            var image:String,
                            var create_time:String,
                            var lock_type:String,
                            var lock_id:Int,
                            var mac_id:String,
                            var bluetooth:String,
                            var quantity:Double,
                            var userCount:Int,
                            var manageStatus:Int,
                            var adminName:String,
                            var password:String,
                            var isChecked:String,
                            var staff_id:Int,
                            var room_category_id:Int,
                            var passageway:Int,
                            var double_auth:Int,
                            var prevent_open:Int,
                            var AccessControlOnline:Int,
                            var big_lock_type:String,
                            var card_encryption:Int,
                            var volume:Int,
                            var language:Int,
                            var is_reset:Int,
                            var direction_opendoor:Int,
                            var firmware_model:String,
                            var type:Int?,
                            var title:String,
                            var name:String,
                            var isOnline:Int,
                            var data_type:Int,
                            var gateway_id:Int,
                            var lock_count:Int) : Serializable {
}
