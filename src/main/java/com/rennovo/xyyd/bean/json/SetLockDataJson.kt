/*
 * A plain class of eight fields; besides uid, room_category_id is its only Int.
 */
package com.rennovo.xyyd.bean.json

class SetLockDataJson(var uid: Int, var mac_id: String, var note: String, var img: String, var notice: String, var cover: String,
                      var room_desc: String, var room_category_id: Int)
