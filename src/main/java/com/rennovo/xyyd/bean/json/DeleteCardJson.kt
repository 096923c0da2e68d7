package com.rennovo.xyyd.bean.json

/**
 * 删除电子卡
 */
data class DeleteCardJson(var uid:Int,var  id:Int)
