// Stand-in for the Baidu splash ad SDK: the splash ad listener.
package com.baidu.mobads;

public interface f_2 {
    /** Ad shown. */
    void b();

    /** Ad dismissed. */
    void a();

    /** Ad clicked. */
    void c();

    /** Ad failed, with the reason. */
    void a(String reason);
}
