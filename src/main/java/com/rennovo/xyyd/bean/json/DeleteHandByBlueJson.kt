/*
 * A plain class of uid, mac_id and an Int palm_id, using identity equality.
 */
package com.rennovo.xyyd.bean.json

class DeleteHandByBlueJson(var uid: Int, var mac_id: String, var palm_id: Int)
