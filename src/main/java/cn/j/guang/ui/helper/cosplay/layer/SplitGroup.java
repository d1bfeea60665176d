package cn.j.guang.ui.helper.cosplay.layer;

import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The layers shown in one window of a split screen, run in turn on that window's copy of the
 * frame; its output is the last layer's texture, or the input with no layers.
 */
public class SplitGroup extends BaseFilter {

    private List<GlFilter> layers = new ArrayList<>();
    private int outputTexture;

    public SplitGroup(int width, int height) {
        super(width, height);
    }

    public void setLayers(Map<String, GlFilter> layers) {
        this.layers = new ArrayList<>(layers.values());
    }

    /**
     * Sets the layers up for drawing; runs on the GL thread once the split layer is attached.
     */
    public void updateLayers() {
        for (GlFilter layer : layers) {
            layer.attach(getConfig());
        }
    }

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void draw() {
        int texture = inputTexture;
        for (GlFilter layer : layers) {
            layer.setInputTexture(texture);
            layer.draw();
            texture = layer.getTextureId();
        }
        outputTexture = texture;
    }

    @Override
    public void release() {
        for (GlFilter layer : layers) {
            layer.release();
        }
        super.release();
    }
}
