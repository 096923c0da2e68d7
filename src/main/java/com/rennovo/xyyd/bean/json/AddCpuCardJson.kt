/*
 * A plain class of uid, card_num, lockNum, time, is_check and nickname fields.
 */
package com.rennovo.xyyd.bean.json

class AddCpuCardJson(var uid: Int, var card_num: String, var lockNum: Int, var time: String, var is_check: Int, var nickname: String)
