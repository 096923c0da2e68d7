/*
 * A plain class of uid and an Int card_id, compared by identity only.
 */
package com.rennovo.xyyd.bean.json

class CardIdJson(var uid: Int, var card_id: Int)
