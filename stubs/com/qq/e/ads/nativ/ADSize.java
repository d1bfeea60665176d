// Stand-in for the Tencent GDT ad SDK: the size of an express ad (-1 fills the parent, -2 wraps the content).
package com.qq.e.ads.nativ;

public class ADSize {
    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
