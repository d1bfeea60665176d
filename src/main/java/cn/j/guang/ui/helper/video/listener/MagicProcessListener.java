package cn.j.guang.ui.helper.video.listener;

/**
 * Progress of a magic video: download of the effect, then the transcode of the face into it.
 */
public interface MagicProcessListener {

    /**
     * 0..1, or -1 when the length is unknown.
     */
    void onProgress(float progress);

    /**
     * The finished video's path, with its width and height.
     */
    void onComplete(String result, int first, int second);

    void onError(String msg);
}
