/*
 * A plain class of uid, an Int face_id and an action string.
 */
package com.rennovo.xyyd.bean.json

class FaceNotifyJson(var uid: Int, var face_id: Int, var action: String)
