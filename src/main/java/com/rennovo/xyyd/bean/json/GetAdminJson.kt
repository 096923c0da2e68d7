/*
 * A plain class with no uid, holding just bluetooth and mac_id strings.
 */
package com.rennovo.xyyd.bean.json

class GetAdminJson(var bluetooth: String, var mac_id: String)
