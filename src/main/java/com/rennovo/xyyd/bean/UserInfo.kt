/*
 * Holds one user's profile and account fields as a single value that Java serialization can write
 * out and read back whole.
 */
package com.rennovo.xyyd.bean

import java.io.Serializable

/**
 * Every property is a non-null var with no default, so each constructor call must pass every
 * value; equals, hashCode, copy and toString are generated from all of them, so changing any field
 * changes its hash.
 */
data class UserInfo(
        var uid: String,
        var mobile:String,
        var nickname:String,
        var user_name:String,
        var sex:Int,
        var avatar:String,
        var province:String,
        var city:String,
        var union_id:String,
        var open_id:String,
        var is_auth:Int,
        var status:Int,
        var note:String,
        var create_time:String,
        var start_time:String,
        var end_time:String,
        var is_face:Int,
        var img:String,
        var manage_id:Int,
        var id_card_no:String,
        var nation:String,
        var address:String,
        var birthday:String,
        var img_url:String,
        var update_time:String,
        var des_key:String,
        var is_encryption:Int,
        var encryption_num:Int,
        var email: String,
        var roomNumber: String,
        var mac_id: String,
        var cash_money: String,
        var member_type: Int,
        var face_img_url: String,
        var registrationId: String,
        var token: String,
        var oa_open_id: String) : Serializable {
}
