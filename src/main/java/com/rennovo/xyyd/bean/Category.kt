package com.rennovo.xyyd.bean

data class Category(
    var name: String,
    var room_category_id: Int,
    // Nullable: DeivceFragment tests parent_id != null before comparing it.
    var parent_id: Int?
)
