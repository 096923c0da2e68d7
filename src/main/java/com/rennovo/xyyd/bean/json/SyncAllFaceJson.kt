/*
 * A plain class of uid, lock_id and an Int isFirst.
 */
package com.rennovo.xyyd.bean.json

class SyncAllFaceJson(var uid: Int, var lock_id: Int, var isFirst: Int)
