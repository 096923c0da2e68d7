/*
 * A data class with one Int field, member; two instances match when it matches.
 */
package com.rennovo.xyyd.bean

data class HotelInfoBean(var member: Int)
