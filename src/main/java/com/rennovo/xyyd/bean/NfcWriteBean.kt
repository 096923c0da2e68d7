/*
 * A data class of an Int section and its syncdata string, with no key.
 */
package com.rennovo.xyyd.bean

data class NfcWriteBean(var section: Int, var syncdata: String)
