package com.rennovo.xyyd.bean.json

/**
 * 验证唯一
 */
data class CheckJson(var uid:Int,var mobile:String)
