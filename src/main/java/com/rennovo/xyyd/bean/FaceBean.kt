package com.rennovo.xyyd.bean

data class FaceBean(
    var id: Int,
    var face_id: Int,
    var palm_id: Int,
    var is_remote: Int,
    var is_coercion: Int
) {
    /** An uploaded face (faceList): its image address and note; outside equals, as lock faces have none. */
    var face_img: String = ""
    var note: String = ""
}
