/*
 * A plain class of uid, lock_id, is_admin, page and pageSize, all of them Int.
 */
package com.rennovo.xyyd.bean.json

class SearchUserJson(var uid: Int, var lock_id: Int, var is_admin: Int, var page: Int, var pageSize: Int)
