/*
 * An empty class with no members, so its instances carry no data.
 */
package com.rennovo.xyyd.bean.json

class DeviceInfo2
