package com.rennovo.xyyd.bean.json

/**
 * img is the face photo as Base64.
 */
class OpenLockAndFaceJson(var uid: Int, var mac_id: String, var manage_id: Int, var img: String)
