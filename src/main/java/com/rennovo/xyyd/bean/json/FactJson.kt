/*
 * A plain class holding uid and a mac_id string, using identity equality.
 */
package com.rennovo.xyyd.bean.json

class FactJson(var uid: Int, var mac_id: String)
