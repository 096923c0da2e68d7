/*
 * A plain class of uid and an Int fingerprint_id, both of them mutable.
 */
package com.rennovo.xyyd.bean.json

class FingerprintIdJson(var uid: Int, var fingerprint_id: Int)
