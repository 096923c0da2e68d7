/*
 * A plain class pairing uid with a registrationId string; both fields are mutable.
 */
package com.rennovo.xyyd.bean.json

class BindJgJson(var uid: Int, var registrationId: String)
