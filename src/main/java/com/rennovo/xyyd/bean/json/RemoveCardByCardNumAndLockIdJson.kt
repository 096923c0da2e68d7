/*
 * A plain class of uid, a card_num string and an Int lock_id.
 */
package com.rennovo.xyyd.bean.json

class RemoveCardByCardNumAndLockIdJson(var uid: Int, var card_num: String, var lock_id: Int)
