package com.rennovo.xyyd.constants

/**
 * Settings. The lock-cloud server and the TCP check of a remote open are reached at these
 * addresses; by default they point at this machine, and a system property points them elsewhere.
 */
object Config {
    var BASE_URL: String = System.getProperty("xyyd.server", "http://127.0.0.1:8080/")!!
    var TCP_HOST: String = System.getProperty("xyyd.tcp.host", "127.0.0.1")!!
    var TCP_PORT: Int = Integer.getInteger("xyyd.tcp.port", 8916)!!

    //人脸识别 SDK 的授权，需向其厂商申请
    const val licenseID = "YOUR_FACE_LICENSE_ID"
    const val licenseFileName = "idl-license.face-android"
}
