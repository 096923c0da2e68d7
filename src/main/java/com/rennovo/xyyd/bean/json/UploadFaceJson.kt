/*
 * A plain class of uid, face_img and note; FaceBean holds the same two strings.
 */
package com.rennovo.xyyd.bean.json

class UploadFaceJson(var uid: Int, var face_img: String, var note: String)
