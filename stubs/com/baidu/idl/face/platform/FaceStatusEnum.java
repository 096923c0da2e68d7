// Stand-in for the Baidu face SDK (com.baidu.idl.face): how a detection ended.
package com.baidu.idl.face.platform;

public enum FaceStatusEnum {
    OK,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout,
    /** Reported by this stand-in, whose licence check always refuses. */
    Error_LicenseRefused
}
