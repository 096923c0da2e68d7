/*
 * A data class wrapping a single encryptData string; instances are equal when the strings match.
 */
package com.rennovo.xyyd.bean

data class Paramer(var encryptData: String)
