/*
 * An immutable width and height pair. decodeBitmap reads it either way round, taking the larger
 * value as the long side and the smaller as the short side.
 */
package cn.j.guang.library.util;

/**
 * A width and height: the box an image is decoded to fit, or the size read from an image file.
 */
public class BitmapDecodeOptions {
    private final int width;
    private final int height;

    public BitmapDecodeOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
