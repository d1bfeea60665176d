// Stand-in for the Baidu native ad SDK: a native ad request (how many ads) and its builder.
package com.baidu.b.a;

public class f_2 {
    final int count;

    f_2(int count) {
        this.count = count;
    }

    public static class a_2 {
        private int count = 1;

        /** Sets how many ads to ask for. */
        public a_2 a(int count) {
            this.count = count;
            return this;
        }

        /** Builds the request. */
        public f_2 a() {
            return new f_2(count);
        }
    }
}
