/*
 * A plain class of uid, an Int id and an Int face_id.
 */
package com.rennovo.xyyd.bean.json

class DeleteFaceByGateWayJson(var uid: Int, var id: Int, var face_id: Int)
