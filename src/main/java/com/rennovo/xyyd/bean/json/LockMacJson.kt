/*
 * A plain class of uid, an Int lock_id and a mac_id string.
 */
package com.rennovo.xyyd.bean.json

class LockMacJson(var uid: Int, var lock_id: Int, var mac_id: String)
