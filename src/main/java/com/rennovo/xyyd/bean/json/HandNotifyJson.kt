/*
 * A plain class of uid, an Int palm_id and an action string.
 */
package com.rennovo.xyyd.bean.json

class HandNotifyJson(var uid: Int, var palm_id: Int, var action: String)
