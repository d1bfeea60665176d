// Stand-in for the Tencent GDT ad SDK: why no ad came.
package com.qq.e.comm.util;

public class AdError {
    /** Code for "no ad to fill this request". */
    public static final int NO_AD = 5004;

    private final String errorMsg;

    /**
     * The code is dropped here, while the GDT AdError keeps it for getErrorCode.
     */
    public AdError(int errorCode, String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() { return errorMsg; }

    /** The error every request of the stand-in ends in. */
    public static AdError noFill() { return new AdError(NO_AD, "no ad"); }
}
