// Stand-in for the Fast Android Networking library: why a request failed: the HTTP status (0 when there was no answer), the answer body and a detail word.
package com.androidnetworking.d;

public class a_2 extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String SERVER_ERROR = "responseFromServerError";
    public static final String CANCELLED = "requestCancelledError";

    private final int code;
    private final String body;
    private final String detail;

    public a_2(int code, String body, String detail, Throwable cause) {
        super(detail, cause);
        this.code = code;
        this.body = body;
        this.detail = detail;
    }

    /** The answer body, if the server answered. */
    public String b() { return body; }

    /** The HTTP status; 0 when there was no answer. */
    public int c() { return code; }

    /** What went wrong: CONNECTION_ERROR, SERVER_ERROR or CANCELLED. */
    public String e() { return detail; }
}
