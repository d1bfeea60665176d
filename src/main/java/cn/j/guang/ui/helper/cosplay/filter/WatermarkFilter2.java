/*
 * Renders a watermark icon into a transparent bitmap the size of the filter, uploads it as the
 * input texture during init, and draws it as a quad with the base class attributes. The icon sits
 * near the top-right corner by default, or near the bottom-left when alignBottom is set. Its size
 * is scaled from the filter's shorter side relative to the screen width.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.talrolor.hers.business.JcnBizApplication;

import java.nio.FloatBuffer;

public class WatermarkFilter2 extends BaseFilter {
    /**
     * Texture coordinates in strip order; buildTexCoordBuffer wraps them once and reuses that
     * buffer on later calls.
     */
    private float[] textureCoords = new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
    private FloatBuffer texBuffer;
    private boolean alignBottom;

    public WatermarkFilter2(int w, int h) {
        super(w, h);
    }

    public WatermarkFilter2(int w, int h, boolean alignBottom) {
        super(w, h);
        this.alignBottom = alignBottom;
    }

    @Override
    public FloatBuffer buildTexCoordBuffer() {
        if (texBuffer == null) {
            texBuffer = createFloatBuffer(textureCoords);
        }
        return texBuffer;
    }

    @Override
    public void init(GlThread glThread, RenderContext context, boolean enabled) {
        super.init(glThread, context, enabled);
        drawWatermark();
    }

    /**
     * Sizing example: a 720x1280 filter on a 1080-pixel-wide screen gives scale 720/1296=0.556, so
     * a 200x100 icon becomes 111 wide and 111/2=55 tall. The dip margins are scaled by the same
     * factor.
     */
    public void drawWatermark() {
        Bitmap waterIcon = BitmapFactory.decodeResource(JcnBizApplication.getInstance().getResources(), R.drawable.watericon);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        final int shortSide = width > height ? height : width;
        final float scale = shortSide / (ScreenUtils.getScreenWidth() * 1.2f);
        final float wRatio = waterIcon.getWidth() / (float) waterIcon.getHeight();

        final int target_width = (int) (waterIcon.getWidth() * scale);
        final int target_height = (int) (target_width / wRatio);

        int l = alignBottom ? (int) (ScreenUtils.dip2px(25f) * scale) : (int)(bmp.getWidth() - target_width - ScreenUtils.dip2px(10f) * scale);
        int t = alignBottom ? (int) (bmp.getHeight() - target_height - ScreenUtils.dip2px(30f) * scale) : (int)(ScreenUtils.dip2px(10f) * scale);

        Rect dest = new Rect(l, t, l + target_width, t + target_height);

        canvas.drawBitmap(waterIcon, null, dest, null);

        // The composed full-size bitmap, not the bare icon, becomes the texture; the icon is
        // recycled once it has been drawn onto it.
        int tex = FileUtils.loadTexture(bmp, inputTexture, true);
        waterIcon.recycle();

        setInputTexture(tex);
    }

    /**
     * Draws into whatever framebuffer is bound, without binding one of its own or clearing it
     * first.
     */
    @Override
    public void draw() {
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        bindAttributes(programId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, new int[]{inputTexture}, 0);
    }
}
