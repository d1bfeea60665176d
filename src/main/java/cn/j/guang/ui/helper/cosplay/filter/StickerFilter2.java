/*
 * Runs a swappable group of sticker filters as one step of the chain. The list is replaced as a
 * whole through a volatile field, and draw reads it once, so a frame always walks one whole list
 * even while another thread installs a new one. clearStickers swaps in an empty list before
 * releasing the old filters. getTextureId leads to outputTexture, which draw sets each frame.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;

import java.util.ArrayList;

/**
 * Holds the filters of the current sticker package and runs them in turn on the frame while a
 * face is present (always, with no face source). It needs no framebuffer of its own: its output is
 * the last sticker filter's texture, or the input when nothing ran.
 */
public class StickerFilter2 extends BaseFilter {

    private final FaceActionSource faceSource;
    /**
     * Never null: setStickers turns null into an empty list.
     */
    private volatile ArrayList<GlFilter> stickers = new ArrayList<>();
    private int outputTexture;

    public StickerFilter2(int width, int height) {
        this(width, height, null);
    }

    public StickerFilter2(int width, int height, FaceActionSource faceSource) {
        super(width, height);
        this.faceSource = faceSource;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<GlFilter> getStickers() {
        return stickers;
    }

    /**
     * The filters must already be initialised on the GL thread.
     */
    public void setStickers(ArrayList<GlFilter> filters) {
        ArrayList<GlFilter> list = filters != null ? filters : new ArrayList<GlFilter>();
        for (GlFilter filter : list) {
            filter.setVisible(true);
        }
        stickers = list;
    }

    /**
     * Frees the current stickers; runs on the GL thread.
     */
    public void clearStickers() {
        // Swapped out first, so a draw that reads the field afterwards finds an empty list.
        ArrayList<GlFilter> old = stickers;
        stickers = new ArrayList<>();
        for (GlFilter filter : old) {
            filter.release();
        }
    }

    /**
     * Takes the chain's frame like a filter with its own framebuffer does.
     */
    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void draw() {
        int texture = inputTexture;
        ArrayList<GlFilter> list = stickers;
        // With a face source but no face, the stickers are skipped and the input passes through.
        if (faceSource == null || faceSource.getFacePoints() != null) {
            for (GlFilter filter : list) {
                filter.setInputTexture(texture);
                filter.draw();
                texture = filter.getTextureId();
            }
        }
        outputTexture = texture;
    }

    @Override
    public void release() {
        clearStickers();
        super.release();
    }
}
