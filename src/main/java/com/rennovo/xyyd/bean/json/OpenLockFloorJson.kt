/*
 * Has OpenLockJson's five fields plus a floor string; it is a separate plain class.
 */
package com.rennovo.xyyd.bean.json

class OpenLockFloorJson(var uid: Int, var mac_id: String, var manage_id: Int, var isHasAdmi: Int, var version: String, var floor: String)
