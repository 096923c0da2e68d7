/*
 * A data class pairing a key string with a syncdata string, compared field by field.
 */
package com.rennovo.xyyd.bean

data class EncryptBean(
    var key: String,
    var syncdata: String
)
