/*
 * A plain class of uid, mobile, lock_id and note, with no generated equals or copy.
 */
package com.rennovo.xyyd.bean.json

class AddSecondaryAdminJson(var uid: Int, var mobile: String, var lock_id: Int, var note: String)
