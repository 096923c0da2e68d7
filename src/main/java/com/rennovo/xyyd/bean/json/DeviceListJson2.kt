/*
 * A plain class of nine fields: paging, room_category_id held as text, sort_field and sort_type
 * strings, and two Ints.
 */
package com.rennovo.xyyd.bean.json

class DeviceListJson2(var uid: Int, var page: Int, var pageSize: Int, var room_category_id: String, var factorySn: Int,
                      var sort_field: String, var sort_type: String, var big_lock_type: Int, var dispenser: Int)
