/*
 * A plain class of uid, mac_id and an Int value.
 */
package com.rennovo.xyyd.bean.json

class PassagewayJson(var uid: Int, var mac_id: String, var value: Int)
