/*
 * Mutable data class of six constructor properties, and generated equality compares all six.
 */
package com.rennovo.xyyd.bean

data class CheckBean(
    var create_time: String,
    var manageMobile: String,
    var factory_sn: Int,
    var factory_sn_code: String,
    var feature_version: Int,
    var model: Int
)
