/*
 * A plain class holding only uid and an Int manage_id.
 */
package com.rennovo.xyyd.bean.json

class LockInfoJson(var uid: Int, var manage_id: Int)
