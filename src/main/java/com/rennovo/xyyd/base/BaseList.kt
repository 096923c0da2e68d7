/*
 * Holds a list of items with current_page and last_page numbers.
 */
package com.rennovo.xyyd.base

data class BaseList<T>(var data: MutableList<T>, var current_page: Int, var last_page: Int)
