/*
 * Declares an empty class with no members; every instance holds nothing.
 */
package com.rennovo.xyyd.bean

class BreakfastInfo
