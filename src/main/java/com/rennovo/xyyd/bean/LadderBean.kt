/*
 * A data class of text, status and number fields, compared field by field.
 */
package com.rennovo.xyyd.bean

data class LadderBean(var text: String, var status: String, var number: Int)
