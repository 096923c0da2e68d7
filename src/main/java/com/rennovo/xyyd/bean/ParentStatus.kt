/*
 * A data class of an Int status and a parentMobile string, compared field by field.
 */
package com.rennovo.xyyd.bean

data class ParentStatus(var status: Int, var parentMobile: String)
