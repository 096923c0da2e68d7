/*
 * A data class of six strings, appId through paySign, compared field by field.
 */
package com.rennovo.xyyd.bean

data class PayBean(
    var appId: String,
    var package_name: String,
    var nonceStr: String,
    var timeStamp: String,
    var signType: String,
    var paySign: String
)
