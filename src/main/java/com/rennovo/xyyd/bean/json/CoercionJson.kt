/*
 * A plain class of uid, four Int ids (fingerprint, password, palm and card) and is_coercion.
 */
package com.rennovo.xyyd.bean.json

class CoercionJson(var uid: Int, var fingerprint_id: Int, var password_id: Int, var palm_id: Int, var card_id: Int, var is_coercion: Int)
