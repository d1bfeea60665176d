/*
 * Freezes four moments of the live input and then shows them together. Until four captures exist,
 * each frame is copied through unchanged. When the model's clock reports a capture time, canDraw
 * stores a full-size copy of the input, and the next drawFrame outputs the overlay shader's
 * texture for that one frame instead. After the fourth capture the helper renderers are released,
 * and the shader samples the four stills as freeze1 to freeze4 into this layer's own texture.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import static android.opengl.GLES20.*;

import android.os.SystemClock;

import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.helper.cosplay.model.TTFreezeModel;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FourPicsFreezeLayer extends GlLayer {
    private static final String TAG = "j";

    private TTFreezeModel model;

    private BaseFilter frameRenderer;
    private FreezeShaderLayer overlayLayer;
    /**
     * Holds this layer's own output texture, so it can be restored after drawFrame has swapped in
     * the overlay or pass-through texture.
     */
    private int cachedTexture;

    private List<Integer> freezeLocations = new ArrayList<>(4);
    private List<GlFilter> freezeRenderers = new ArrayList<>(4);
    private boolean needCapture;

    /**
     * Texture units 0 to 3, one per captured still; unit i pairs with the sampler uniform
     * freeze(i+1).
     */
    private List<Integer> textureUnits = Arrays.asList(GL_TEXTURE0, GL_TEXTURE0 + 1, GL_TEXTURE0 + 2, GL_TEXTURE0 + 3);
    private long startTime;


    public FourPicsFreezeLayer(int width, int height, TTFreezeModel model, long time) {
        super(width, height);
        this.model = model;
        startTime = time;
        loadModel(model);
    }

    @Override
    public void attach(Object config) {
        super.attach(config);

        frameRenderer = new BaseFilter(width, height);
        frameRenderer.attach(getConfig());

        overlayLayer = new FreezeShaderLayer(width, height);
        overlayLayer.attach(getConfig());
        // Drawn once up front so its texture already has content; each capture frame draws it
        // again.
        overlayLayer.draw();
        // Read after super.attach and before any setTextureId call, so this is the layer's own
        // render target.
        cachedTexture = textureId;
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        if (freezeLocations != null) {
            for (int i = 0; i < 4; i++) {
                // Uniform names are 1-based: index 0 maps to freeze1, index 3 to freeze4.
                freezeLocations.add(glGetUniformLocation(programId, "freeze" + (i + 1)));
            }
        }
    }

    @Override
    protected boolean canDraw() {
        Logger.logVerbose(TAG, "StartTime ===> " + (SystemClock.elapsedRealtime() - startTime));
        // A true result on a frame triggers one capture. needCapture takes captureFrame's result,
        // so a capture refused by its size check produces no overlay frame.
        if (model.isCapture(SystemClock.elapsedRealtime() - startTime)) {
            needCapture = captureFrame();
        }
        return true;
    }

    private boolean captureFrame() {
        // A copy is added while the list holds at most four entries. The copy is drawn
        // immediately, so it keeps the input exactly as it is on this frame.
        if (freezeRenderers != null && freezeRenderers.size() <= 4) {
            BaseFilter r = new BaseFilter(width, height);
            r.attach(getConfig());
            r.setInputTexture(inputTexture);
            r.draw();
            freezeRenderers.add(r);
            return true;
        }
        return false;
    }

    @Override
    protected void drawFrame() {
        Logger.logVerbose(TAG, "onDraw");
        if (model == null) {
            return;
        }

        // A capture frame shows the overlay texture instead of the input. The flag is then
        // cleared, so the next frame goes back to normal handling.
        if (needCapture) {
            if (overlayLayer != null) {
                overlayLayer.draw();
                setTextureId(overlayLayer.getTextureId());
            }
            needCapture = false;
            return;
        }

        // Until four frames are captured, the live frame is passed through
        if (freezeRenderers == null || freezeRenderers.size() < 4) {
            if (frameRenderer != null) {
                frameRenderer.setInputTexture(inputTexture);
                frameRenderer.draw();
                setTextureId(frameRenderer.getTextureId());
            }
            return;
        }

        // Once four stills exist the helpers are no longer needed. After the first call both
        // fields are null, so later calls do nothing.
        releaseLayers();

        if (getTextureId() != cachedTexture) {
            setTextureId(cachedTexture);
        }

        // Only the first four captures are bound, because there are only four texture units.
        for (int i = 0; i < freezeRenderers.size() && i < textureUnits.size(); i++) {
            glActiveTexture(textureUnits.get(i));
            glBindTexture(GL_TEXTURE_2D, freezeRenderers.get(i).getTextureId());
            glUniform1i(freezeLocations.get(i), i);
        }

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private void releaseLayers() {
        if (overlayLayer != null) {
            overlayLayer.release();
            overlayLayer = null;
        }
        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }
    }

    @Override
    public void release() {
        super.release();
        releaseLayers();
        if (freezeRenderers != null) {
            for (int i = 0; i < freezeRenderers.size(); i++) {
                freezeRenderers.get(i).release();
            }
        }
    }
}
