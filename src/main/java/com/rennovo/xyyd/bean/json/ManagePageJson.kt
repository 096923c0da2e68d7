/*
 * Like LockPageJson, but keyed by manage_id instead of lock_id.
 */
package com.rennovo.xyyd.bean.json

class ManagePageJson(var uid: Int, var manage_id: Int, var page: Int, var pageSize: Int)
