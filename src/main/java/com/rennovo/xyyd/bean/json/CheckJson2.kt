package com.rennovo.xyyd.bean.json

/**
 * 验证蓝牙
 */
data class CheckJson2 (var uid:Int,var mac_id:String,var factory_sn:Int,var feature_version:Int,var model:Int)
