/*
 * A plain class of uid, an Int lock_id and an appId string.
 */
package com.rennovo.xyyd.bean.json

class WechatQrJson(var uid: Int, var lock_id: Int, var appId: String)
