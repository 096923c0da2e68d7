/*
 * A plain class of uid, manage_id and an Int room_category_id.
 */
package com.rennovo.xyyd.bean.json

class SetGroupJson(var uid: Int, var manage_id: Int, var room_category_id: Int)
