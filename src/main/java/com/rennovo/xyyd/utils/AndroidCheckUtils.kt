package com.rennovo.xyyd.utils

import java.util.TimeZone

object AndroidCheckUtils {

    /** The phone's offset from UTC now, in seconds, daylight saving included. */
    val timeOffset: Int
        get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000

    val timeZone: String
        get() = TimeZone.getDefault().id

    /** Now, in epoch seconds. */
    val timestap: Long
        get() = System.currentTimeMillis() / 1000
}
