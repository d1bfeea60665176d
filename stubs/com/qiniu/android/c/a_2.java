// Stand-in for the Qiniu upload SDK: the upload settings and their builder (only the chunk size is read; the rest are accepted).
package com.qiniu.android.c;

import com.qiniu.android.a.b_2;

public class a_2 {
    public int chunkSize = 256 * 1024;
    /** DNS used for the upload host; null means the system's. */
    public com.qiniu.android.dns.DnsManager l;

    public static class a_3 {
        private final a_2 config = new a_2();

        /** Chunk size in bytes. */
        public a_3 a(int size) { config.chunkSize = size; return this; }

        /** Files above this size go up in chunks. */
        public a_3 b(int size) { return this; }

        /** Connect timeout in seconds. */
        public a_3 c(int seconds) { return this; }

        /** Response timeout in seconds. */
        public a_3 d(int seconds) { return this; }

        /**
         * The recorder and key namer are dropped, so uploads never resume from a record, unlike in
         * the Qiniu SDK.
         */
        public a_3 a(com.qiniu.android.c.a.a_2 recorder) { return this; }

        public a_3 a(com.qiniu.android.c.a.a_2 recorder, c_2 keyGen) { return this; }

        public a_3 a(b_2 zone) { return this; }

        /** Builds the settings. */
        public a_2 a() { return config; }
    }
}
