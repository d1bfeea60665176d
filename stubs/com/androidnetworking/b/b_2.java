// Stand-in for the Fast Android Networking library: the outcome of a request run on the caller's thread.
package com.androidnetworking.b;

public class b_2 {
    private final String result;
    private final com.androidnetworking.d.a_2 error;

    b_2(String result, com.androidnetworking.d.a_2 error) {
        this.result = result;
        this.error = error;
    }

    /** The answer body. */
    public String a() { return result; }

    /** Whether it succeeded. */
    public boolean b() { return error == null; }

    /** The error, when it failed. */
    public com.androidnetworking.d.a_2 c() { return error; }
}
