// Stand-in for the Qiniu happy-dns library: asks its resolvers in turn and keeps the answers until the network changes.
package com.qiniu.android.dns;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 {
    private final d_2[] resolvers;
    private final ConcurrentHashMap<String, String[]> cache = new ConcurrentHashMap<>();

    public b_2(g_2 network, d_2[] resolvers) {
        this.resolvers = resolvers;
    }

    /** The addresses of the host from the first resolver that has any; null when none has. */
    public String[] a(String host) throws IOException {
        String[] cached = cache.get(host);
        if (cached != null) return cached;
        IOException last = null;
        for (d_2 r : resolvers) {
            try {
                String[] ips = r.a(host);
                if (ips != null && ips.length > 0) {
                    cache.put(host, ips);
                    return ips;
                }
            } catch (IOException e) {
                last = e;
            }
        }
        if (last != null) throw last;
        return null;
    }

    /** The network changed: answers may differ now. */
    void onNetworkChange() {
        cache.clear();
    }
}
