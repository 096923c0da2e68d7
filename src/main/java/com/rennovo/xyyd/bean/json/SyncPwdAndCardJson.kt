/*
 * A plain class of uid, lock_id, type, pwd and isWifi, all of them Int.
 */
package com.rennovo.xyyd.bean.json

class SyncPwdAndCardJson(var uid: Int, var lock_id: Int, var type: Int, var pwd: Int, var isWifi: Int)
