/*
 * A plain class of uid and lock_id, with page and pageSize fields.
 */
package com.rennovo.xyyd.bean.json

class LockPageJson(var uid: Int, var lock_id: Int, var page: Int, var pageSize: Int)
