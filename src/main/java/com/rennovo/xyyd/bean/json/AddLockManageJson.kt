/*
 * A plain class of eight mutable fields, uid through an Int lockType, with no equals override.
 */
package com.rennovo.xyyd.bean.json

class AddLockManageJson(var uid: Int, var mac_id: String, var bluetooth: String, var note: String, var quantity: String, var open_id: String, var key: String, var lockType: Int)
