/*
 * A plain class, not a data class, so equals compares identity and two instances with equal fields
 * differ.
 */
package com.rennovo.xyyd.bean.json

class DeleteDeviceJson(var uid:Int,var lock_id:Int,var manage_id:Int)
