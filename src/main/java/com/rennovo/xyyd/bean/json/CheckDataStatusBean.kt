/*
 * Wraps one mutable Int status; as a data class, it compares by value.
 */
package com.rennovo.xyyd.bean.json

data class CheckDataStatusBean (var status: Int)
