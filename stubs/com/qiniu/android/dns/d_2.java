// Stand-in for the Qiniu happy-dns library: one way of resolving a host name.
package com.qiniu.android.dns;

import java.io.IOException;

public interface d_2 {
    /** The addresses of the host, or null / empty when this resolver has none. */
    String[] a(String host) throws IOException;
}
