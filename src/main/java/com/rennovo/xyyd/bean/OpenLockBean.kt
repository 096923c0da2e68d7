/*
 * A data class of a mutable LockInfo list, sendLockData, and an Int history_id.
 */
package com.rennovo.xyyd.bean

import com.rennovo.xyyd.bean.json.LockInfo

data class OpenLockBean(var sendLockData: MutableList<LockInfo>, var history_id: Int)
