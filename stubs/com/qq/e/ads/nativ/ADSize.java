// Stand-in for the Tencent GDT ad SDK: the size of an express ad (-1 fills the parent, -2 wraps the content); no ad is served, so it is not read.
package com.qq.e.ads.nativ;

public class ADSize {
    public ADSize(int width, int height) {
    }
}
