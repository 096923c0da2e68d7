package com.rennovo.xyyd.bean

/**
 * Built by MarvelUtils.getDevice in this argument order: name, mac, fw, bat, tag, fwb, mode, alm,
 * fpd. Which parsed field each of deviceType, deviceBigType and model holds is a reading of the
 * parser, not something the callers fix.
 */
data class DeviceData(
    var deviceName: String?,
    var deviceMac: String,
    var deviceVersion: String,
    var devicePower: String,
    var deviceType: String,
    var deviceBigType: String,
    var deviceMode: String,
    var deviceAlarm: String,
    var model: String,
)
