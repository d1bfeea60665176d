/*
 * Feeds a still bitmap into the filter pipeline as a GL texture. setBitmap must come before init,
 * which uploads the bitmap. draw then points the inherited pass-through draw at that texture, and
 * buildTexCoordBuffer supplies crop coordinates in place of the default full-frame ones. release
 * frees the texture along with the base filter's resources.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.render.output.RenderContext;

import java.nio.FloatBuffer;

/**
 * The photo's input filter: draws the picked photo into its framebuffer, centred and cropped from
 * a source of sourceWidth x sourceHeight to this filter's aspect, upright (bitmap rows run top
 * down).
 */
public class FaceWarpFilter extends BaseFilter {

    private final int sourceWidth;
    private final int sourceHeight;
    private Bitmap bitmap;
    /**
     * -1 until init uploads a bitmap; the current id is passed back to loadTexture.
     */
    private int bitmapTexture = -1;
    private FloatBuffer texCoordBuffer;

    public FaceWarpFilter(int width, int height, int sourceWidth, int sourceHeight) {
        super(width, height);
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void init(GlThread glThread, RenderContext output, boolean compile) {
        super.init(glThread, output, compile);
        // A null or recycled bitmap is skipped, and the texture stays -1.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmapTexture = FileUtils.loadTexture(bitmap, bitmapTexture, false);
        }
    }

    @Override
    public FloatBuffer buildTexCoordBuffer() {
        if (texCoordBuffer == null) {
            float left = 0, right = 1, top = 0, bottom = 1;
            // A source height of zero falls back to a square ratio.
            float sourceRatio = sourceHeight > 0 ? sourceWidth / (float) sourceHeight : 1f;
            // Example with a 1000x1000 target: a 500x1000 source (ratio 0.5) is too narrow, so c =
            // 0.25 and rows are cropped to 0.25..0.75. A 2000x1000 source (ratio 2) has its
            // columns cropped to 0.25..0.75 instead.
            if (sourceRatio * height < width) {
                float c = (1 - sourceRatio * height / width) / 2;
                top += c;
                bottom -= c;
            } else {
                float c = (1 - width / (sourceRatio * height)) / 2;
                left += c;
                right -= c;
            }
            // Vertex order matches BaseFilter's quad: top-left, bottom-left, top-right,
            // bottom-right. Top is 0 here, the reverse of BaseFilter, because bitmap row 0 is
            // uploaded at t = 0.
            texCoordBuffer = createFloatBuffer(new float[]{left, top, left, bottom, right, top, right, bottom});
        }
        texCoordBuffer.position(0);
        return texCoordBuffer;
    }

    @Override
    public void draw() {
        setInputTexture(bitmapTexture);
        super.draw();
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
    }
}
