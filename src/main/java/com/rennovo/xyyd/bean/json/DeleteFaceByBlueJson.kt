/*
 * Holds uid, mac_id and face_id; value equality covers all three properties.
 */
package com.rennovo.xyyd.bean.json

data class DeleteFaceByBlueJson(var uid:Int,var mac_id:String,var face_id:Int)
