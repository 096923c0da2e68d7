/*
 * Holds an app version number, its down_url and an is_force flag.
 */
package com.rennovo.xyyd.bean

data class APPBean(
    var version: Int,
    var down_url: String,
    var is_force: Int
)
