// Stand-in for the Qiniu upload SDK: the outcome of an upload.
package com.qiniu.android.b;

public class h {
    public static final int NETWORK_ERROR = -1;
    public static final int CANCELLED = -2;
    public static final int INVALID_ARGUMENT = -4;

    public final int statusCode;
    public final String error;

    public h(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    /** Cancelled by the caller. */
    public boolean c() { return statusCode == CANCELLED; }

    /** Uploaded. */
    public boolean d() { return statusCode == 200; }

    /** The network failed. */
    public boolean e() { return statusCode == NETWORK_ERROR; }

    /** The server failed (5xx). */
    public boolean f() { return statusCode >= 500; }

    /** The request was refused (4xx). */
    public boolean i() { return statusCode >= 400 && statusCode < 500; }

    @Override
    public String toString() {
        return "{statusCode:" + statusCode + (error == null ? "" : ", error:" + error) + "}";
    }
}
