/*
 * Draws a watermark image, built once in init, as a full-frame quad into whatever target and blend
 * state the caller has set. loadWatermark paints the icon onto a bitmap of the filter's size, near
 * the right edge and a scaled 10 dp from the top. It then uploads that bitmap as this filter's
 * input texture.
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
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.talrolor.hers.business.JcnBizApplication;

import java.nio.FloatBuffer;

public class WatermarkFilter extends BaseFilter {

    private FloatBuffer texCoordBuffer;
    /**
     * Four corners in triangle-strip order for one quad. buildTexCoordBuffer builds the buffer
     * once and reuses it.
     */
    private float[] texCoords = new float[] {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f};

    public WatermarkFilter(int width, int height) {
        super(width, height);
    }

    @Override
    public FloatBuffer buildTexCoordBuffer() {
        if (texCoordBuffer == null) {
            texCoordBuffer = createFloatBuffer(texCoords);
        }
        return texCoordBuffer;
    }

    @Override
    public void init(GlThread thread, RenderContext context, boolean isOutputFilter) {
        super.init(thread, context, isOutputFilter);
        loadWatermark();
    }

    public void loadWatermark() {
        Bitmap bitmap = BitmapFactory.decodeResource(JcnBizApplication.getInstance()
                .getResources(), R.drawable.watericon);
        Bitmap destBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        int wLen = width;
        if (width > height) {
            wLen = height;
        }
        // The scale compares the shorter side with 70% of the screen width. With 720x1280 and a
        // 1080-pixel screen, sx = 720/756 ≈ 0.95, so a 200x100 icon becomes 190x95 with margins
        // scaled the same way.
        float sx = wLen / (ScreenUtils.getScreenWidth() * 0.7f);
        float scale = (float) bitmap.getWidth() / bitmap.getHeight();
        int w = (int) (bitmap.getWidth() * sx);
        int x = (int) (destBitmap.getWidth() - w - ScreenUtils.dpToPx(10f) * sx);
        int y = (int) (ScreenUtils.dpToPx(10f) * sx);
        Rect rect = new Rect(x, y, x + w, (int) (w / scale) + y);
        canvas.drawBitmap(bitmap, null, rect, null);
        // The current inputTexture id is passed to loadTexture, and the returned id replaces it;
        // draw binds that id and release deletes it.
        int tex = FileUtils.loadTexture(destBitmap, inputTexture, true);
        bitmap.recycle();
        setInputTexture(tex);
    }

    @Override
    public void draw() {
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        onPreDraw(programId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, new int[]{inputTexture}, 0);
    }
}
