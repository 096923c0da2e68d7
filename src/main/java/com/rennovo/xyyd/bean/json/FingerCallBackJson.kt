/*
 * A plain class in which fingerprint_id is a String, unlike the Int in FingerprintIdJson.
 */
package com.rennovo.xyyd.bean.json

class FingerCallBackJson(var uid: Int, var fingerprint_id: String, var action: String, var step: Int)
