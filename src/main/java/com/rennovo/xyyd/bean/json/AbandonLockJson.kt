/*
 * Pairs uid with mac_id and adminPassWord strings; as a plain class, it uses reference equality.
 */
package com.rennovo.xyyd.bean.json

class AbandonLockJson(
    var uid:Int,
    var mac_id:String,
    var adminPassWord:String,
) {
}
