/*
 * Holds one device's uid, mac_id, factory_sn, feature_version and model values.
 */
package com.rennovo.xyyd.bean.json

data class Check2Json(
    var uid: Int,
    var mac_id: String,
    var factory_sn: Int,
    var feature_version: Int,
    var model: Int,
)
