package com.rennovo.xyyd.bean

// Defaults let ProtocalUtils.parse16ToObject call BleData() and fill the fields one by one.
data class BleData(
    var isBleEnd: Boolean = false,
    var type: String = "",
    var id: String = "",
    var attrNumber: Int = 0,
    var mapStr: MutableMap<String, String>? = HashMap(),
    var result: String = ""
)
