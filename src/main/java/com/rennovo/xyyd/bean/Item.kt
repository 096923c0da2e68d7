/*
 * A data class of a key, a value and an Int lenght, compared field by field.
 */
package com.rennovo.xyyd.bean

data class Item(
    var key: String,
    var value: String,
    var lenght: Int
)
