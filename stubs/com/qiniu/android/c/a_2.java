// Stand-in for the Qiniu upload SDK: the upload settings and their builder.
package com.qiniu.android.c;

import com.qiniu.android.a.b_2;

public class a_2 {
    public int chunkSize = 256 * 1024;
    public int putThreshold = 512 * 1024;
    public int connectTimeout = 10;
    public int responseTimeout = 60;
    public com.qiniu.android.c.a.a_2 recorder;
    public c_2 keyGenerator;
    public b_2 zone = b_2.a;
    /** DNS used for the upload host; null means the system's. */
    public com.qiniu.android.dns.b_2 l;

    public static class a_3 {
        private final a_2 config = new a_2();

        /** Chunk size in bytes. */
        public a_3 a(int size) { config.chunkSize = size; return this; }

        /** Files above this size go up in chunks. */
        public a_3 b(int size) { config.putThreshold = size; return this; }

        /** Connect timeout in seconds. */
        public a_3 c(int seconds) { config.connectTimeout = seconds; return this; }

        /** Response timeout in seconds. */
        public a_3 d(int seconds) { config.responseTimeout = seconds; return this; }

        public a_3 a(com.qiniu.android.c.a.a_2 recorder) { config.recorder = recorder; return this; }

        public a_3 a(com.qiniu.android.c.a.a_2 recorder, c_2 keyGen) {
            config.recorder = recorder;
            config.keyGenerator = keyGen;
            return this;
        }

        public a_3 a(b_2 zone) { config.zone = zone; return this; }

        /** Builds the settings. */
        public a_2 a() { return config; }
    }
}
