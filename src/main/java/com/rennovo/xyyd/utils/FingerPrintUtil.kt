/*
 * Declares an empty singleton object with no members.
 */
package com.rennovo.xyyd.utils

object FingerPrintUtil
