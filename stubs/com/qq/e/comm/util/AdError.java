// Stand-in for the GDT ad SDK (com.qq.e): why no ad was shown.
package com.qq.e.comm.util;

public class AdError {
    /** The only error reported here: no ad was filled. */
    public static final int NO_AD = 1;

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
