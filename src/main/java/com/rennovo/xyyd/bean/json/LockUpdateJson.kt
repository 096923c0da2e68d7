/*
 * A plain class of uid, lock_id and an Int is_update.
 */
package com.rennovo.xyyd.bean.json

class LockUpdateJson(var uid: Int, var lock_id: Int, var is_update: Int)
