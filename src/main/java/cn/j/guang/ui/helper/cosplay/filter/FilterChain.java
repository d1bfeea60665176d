/*
 * Runs every frame through an ordered list of filters and presents the result. draw first chains
 * the filters that render to a framebuffer, each taking the previous texture, and keeps the last
 * texture as the output. Then, for each enabled or recordable target, it clears the target, draws
 * that output with the chain's own program and blends the other filters on top. Layers can be
 * inserted by position, or as a dynamic group kept together after the first filter, and can later
 * be removed or detached.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.opengl.GLES20;

import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.jalrevik.guang.ui.helper.cosplay.BaseCosplayRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The effect pipeline. Each filter that renders into its own framebuffer takes the previous one's
 * texture in turn; the last texture is then drawn into every target, and the filters without a
 * framebuffer (watermark and the like) are drawn over it there.
 */
public class FilterChain extends BaseFilter {

    private final List<GlFilter> filters = new ArrayList<>();
    /**
     * Copy-on-write, so targets can be added or removed while draw iterates without a
     * ConcurrentModificationException.
     */
    private final List<RenderContext> targets = new CopyOnWriteArrayList<>();
    /**
     * Layers added by the effect player through addLayers; they sit right after the input filter.
     */
    private final Set<GlFilter> dynamicLayers = new HashSet<>();
    /**
     * Texture of the last framebuffer filter from the latest draw, or the chain's input when none
     * ran.
     */
    private int outputTexture;

    public FilterChain(int width, int height) {
        super(width, height);
    }

    public void setRenderer(BaseCosplayRenderer renderer) {
        setConfig(renderer);
    }

    public void addFilter(GlFilter filter) {
        filters.add(filter);
    }

    public void addTarget(RenderContext target) {
        // Null and duplicate targets are ignored, so each target is drawn once per frame.
        if (target != null && !targets.contains(target)) {
            targets.add(target);
        }
    }

    public void removeTarget(RenderContext target) {
        targets.remove(target);
    }

    public void addLayer(GlFilter layer, int index) {
        // The index is clamped to 0..size: -3 inserts at the front and 99 appends.
        filters.add(Math.max(0, Math.min(index, filters.size())), layer);
    }

    public void addLayers(Collection<GlFilter> layers) {
        // New layers go right after the last dynamic layer, or at index 1 (0 for an empty list)
        // when there is none. Example: [input, A, B] with no dynamic layers gives 1, so two layers
        // land at 1 and 2, and a later call starts at 3.
        int index = getDynamicIndex() >= 0 ? getDynamicIndex() + 1 : Math.min(1, filters.size());
        for (GlFilter layer : layers) {
            filters.add(index++, layer);
            dynamicLayers.add(layer);
        }
    }

    public void removeLayer(GlFilter layer) {
        filters.remove(layer);
        dynamicLayers.remove(layer);
    }

    /**
     * Takes the layer out of the chain and frees it.
     */
    public void detachLayer(GlFilter layer) {
        removeLayer(layer);
        layer.release();
    }

    /**
     * Returns the position of the last dynamic layer in the list, or -1 when there is none; each
     * call scans the whole list.
     */
    public int getDynamicIndex() {
        int index = -1;
        for (int i = 0; i < filters.size(); i++) {
            if (dynamicLayers.contains(filters.get(i))) {
                index = i;
            }
        }
        return index;
    }

    public int getLastIndex() {
        return filters.size() - 1;
    }

    public void requestRender() {
        // With no GL thread yet, the request is dropped.
        if (getGlThread() != null) {
            getGlThread().post(new Runnable() {
                @Override
                public void run() {
                    draw();
                }
            });
        }
    }

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void draw() {
        // Filters marked not renderable are skipped here and drawn per target below.
        int texture = inputTexture;
        for (int i = 0; i < filters.size(); i++) {
            GlFilter filter = filters.get(i);
            if (filter.isRenderable()) {
                filter.setInputTexture(texture);
                filter.draw();
                texture = filter.getTextureId();
            }
        }
        outputTexture = texture;

        for (RenderContext target : targets) {
            // A target that is neither enabled nor recordable gets nothing, not even a clear.
            if (!target.isEnabled() && !target.isRecordable()) {
                continue;
            }
            target.makeCurrent();
            // Framebuffer 0 is the surface of the target just made current.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glUseProgram(programId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture);
            onPreDraw(programId);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glEnable(GLES20.GL_BLEND);
            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends overlays whose colours are already
            // multiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            for (int i = 0; i < filters.size(); i++) {
                GlFilter filter = filters.get(i);
                // The target decides, by index and filter, whether an overlay appears on it.
                if (!filter.isRenderable() && target.shouldDraw(i, filter)) {
                    filter.draw();
                }
            }
            // Blending is turned off so the next target's base draw overwrites instead of
            // blending.
            GLES20.glDisable(GLES20.GL_BLEND);
            target.swapBuffers();
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).release();
        }
        // The dynamic marks are cleared along with the list, so stale ones cannot affect
        // getDynamicIndex.
        filters.clear();
        dynamicLayers.clear();
        super.release();
    }

    /**
     * Frees the filters and the targets; run on the GL thread before it quits.
     */
    public void destroy() {
        // Targets are released before the filters, and the list is emptied so a later draw has
        // nothing to render to.
        for (RenderContext target : targets) {
            target.release();
        }
        targets.clear();
        release();
    }
}
