/*
 * A plain class of uid, manage_id and an Int type.
 */
package com.rennovo.xyyd.bean.json

class GetPass2Json(var uid: Int, var manage_id: Int, var type: Int)
