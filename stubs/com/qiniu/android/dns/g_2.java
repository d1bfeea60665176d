// Stand-in for the Qiniu happy-dns library: the kind of network the resolvers run on.
package com.qiniu.android.dns;

public class g_2 {
    /** A plain network with no special treatment. */
    public static final g_2 b = new g_2("normal");

    private final String name;

    g_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
