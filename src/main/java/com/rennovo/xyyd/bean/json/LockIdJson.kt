/*
 * A plain class in which lock_id is a String, unlike the Int in the other classes.
 */
package com.rennovo.xyyd.bean.json

class LockIdJson(var uid: Int, var lock_id: String)
