/*
 * Plain class with two Int fields, so equality compares references only.
 */
package com.rennovo.xyyd.bean.json

class AbandonLock2Json (
   var uid: Int,
   var lock_id:Int
) {
}
