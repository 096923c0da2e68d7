/*
 * Holds a mutable list of items with card_id and is_update integers.
 */
package com.rennovo.xyyd.base

data class BaseData<T>(var sendLockData: MutableList<T>, var card_id: Int, var is_update: Int)
