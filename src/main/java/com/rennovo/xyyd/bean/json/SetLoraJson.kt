/*
 * A plain class of uid, an Int lock_id and a lora_id string.
 */
package com.rennovo.xyyd.bean.json

class SetLoraJson(var uid: Int, var lock_id: Int, var lora_id: String)
