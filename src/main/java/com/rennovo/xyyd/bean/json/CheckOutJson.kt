package com.rennovo.xyyd.bean.json

/**
 * 结算房间
 */
class CheckOutJson(var uid:Int,var mac_id:String,var manage_id:String,var startTime:Int,var endTime:Int)
