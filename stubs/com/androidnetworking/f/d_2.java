// Stand-in for the Fast Android Networking library: hears that a download finished, or its error.
package com.androidnetworking.f;

public interface d_2 {
    void a();

    void a(com.androidnetworking.d.a_2 error);
}
