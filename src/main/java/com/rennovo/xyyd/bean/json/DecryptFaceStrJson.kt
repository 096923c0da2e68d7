/*
 * Carries uid, mac_id and str together; equals and copy come from the data class.
 */
package com.rennovo.xyyd.bean.json

data class DecryptFaceStrJson(var uid:Int,var mac_id:String,var str:String)
