/*
 * A data class of a key, an Int section and syncdata; NfcCardFragment hands it to writeData.
 */
package com.rennovo.xyyd.bean

data class NfcBean(
    var key: String,
    var section: Int,
    var syncdata: String
)
