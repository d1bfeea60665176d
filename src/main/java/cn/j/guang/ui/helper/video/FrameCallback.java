package cn.j.guang.ui.helper.video;

/**
 * Single-method listener that receives integer progress reports.
 */
public interface FrameCallback {
    void onProgress(int progress);
}
