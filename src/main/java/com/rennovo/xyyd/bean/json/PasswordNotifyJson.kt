/*
 * A plain class of uid, mac_id, password_id, an action string and is_now.
 */
package com.rennovo.xyyd.bean.json

class PasswordNotifyJson(var uid: Int, var mac_id: String, var password_id: Int, var action: String, var is_now: Int)
