/*
 * An empty class that declares nothing; its instances hold no fields or behaviour.
 */
package com.rennovo.xyyd.bean

class RoomBean
