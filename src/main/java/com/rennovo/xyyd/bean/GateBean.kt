/*
 * Describes one gateway with its Bluetooth and MAC identifiers, signal, versions, online flag and
 * lock count.
 */
package com.rennovo.xyyd.bean

data class GateBean(
    var gateway_id: Int,
    var note: String,
    var bluetooth: String,
    var mac_id: String,
    var signal: String,
    var cover: String,
    var version: String,
    var isOnline: Int,
    var lastVersion: String,
    var lock_count: Int,
)
