package com.rennovo.xyyd

/**
 * Reads hex text as an Int ("55" gives 85, "64" gives 100), or default when it is not hex. The
 * scan-record fields are single bytes written as hex.
 */
fun String.toIntOrDefault(default: Int): Int = toIntOrNull(16) ?: default
