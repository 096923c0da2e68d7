/*
 * A plain class that carries nothing but an Int uid field.
 */
package com.rennovo.xyyd.bean.json

class OnlyUidJson(var uid: Int)
