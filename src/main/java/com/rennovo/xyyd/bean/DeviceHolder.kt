/*
 * Pairs a value of generic type T with a mutable list of Category.
 */
package com.rennovo.xyyd.bean

data class DeviceHolder<T>(
    var lockList: T,
    var category_list: MutableList<Category>
)
