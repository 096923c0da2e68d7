/*
 * A plain class of uid and mac_id, plus Int setType, result_Type and value.
 */
package com.rennovo.xyyd.bean.json

class SetCallBackJson(var uid: Int, var mac_id: String, var setType: Int, var result_Type: Int, var value: Int)
