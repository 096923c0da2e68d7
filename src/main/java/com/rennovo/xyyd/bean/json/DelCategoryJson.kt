/*
 * Pairs uid with room_category_id; both Ints are mutable and compared by value.
 */
package com.rennovo.xyyd.bean.json

data class DelCategoryJson(var uid:Int,var room_category_id:Int)
