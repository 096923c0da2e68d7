/*
 * A plain class of uid, mac_id and an Int floor_num.
 */
package com.rennovo.xyyd.bean.json

class UpdateElevatorFloorNumJson(var uid: Int, var mac_id: String, var floor_num: Int)
