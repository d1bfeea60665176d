// Stand-in for the Qiniu happy-dns library: the account-based HTTP DNS service; it can't be reached from here, so it has no answers and the next resolver is asked.
package com.qiniu.android.dns.a;

import com.qiniu.android.dns.d_2;

public class b_2 implements d_2 {
    public b_2(String accountId, String key) {
    }

    @Override
    public String[] a(String host) {
        return null;
    }
}
