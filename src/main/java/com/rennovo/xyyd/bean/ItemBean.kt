/*
 * An entry of the lists FunctionFragment shows: a name, an Int img and an Int type.
 */
package com.rennovo.xyyd.bean

data class ItemBean(var name: String, var img: Int, var type: Int)
