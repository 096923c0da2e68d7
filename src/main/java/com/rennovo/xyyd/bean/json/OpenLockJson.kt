/*
 * A plain class of uid, mac_id, manage_id, isHasAdmi and version.
 */
package com.rennovo.xyyd.bean.json

class OpenLockJson(var uid: Int, var mac_id: String, var manage_id: Int, var isHasAdmi: Int, var version: String)
