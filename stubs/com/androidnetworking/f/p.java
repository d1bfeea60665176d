// Stand-in for the Fast Android Networking library: hears a request's answer as text, or its error.
package com.androidnetworking.f;

public interface p {
    void a(String response);

    void a(com.androidnetworking.d.a_2 error);
}
