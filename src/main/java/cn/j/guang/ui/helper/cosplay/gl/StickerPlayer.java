/*
 * Plays a sticker animation by mapping elapsed wall-clock time to a frame index and exposing that
 * frame's GL texture. updateFrame picks the frame and asks TextureLoader for it. The loader
 * decodes PNG files on its own looper thread, uploads them on the GlThread, and caches texture ids
 * by file path. getTexture returns the latest loaded frame, or the GlThread default texture when
 * none is ready or playback has stopped.
 */
package cn.j.guang.ui.helper.cosplay.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.helper.cosplay.model.StickerModel;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StickerPlayer {

    private TextureLoader loader = new TextureLoader();

    private StickerModel model;
    private GlThread glThread;
    private int currentFrame = -1;
    /**
     * Shared with the loader, which writes the id of each uploaded or cached frame into slot 0; -1
     * means nothing has loaded yet.
     */
    private int[] textureIdHolder = new int[]{-1};
    private boolean playing = false;
    private boolean destroyed = false;
    private long startTime;
    private long totalDuration;
    private boolean triggerOnce;

    public StickerPlayer(GlThread glThread, String resDir, StickerModel model) {
        this.glThread = glThread;
        this.model = model;
        model.resDir = resDir;
        // For example, 40 ms per frame and 25 frames give 1000 ms for one pass.
        this.totalDuration = model.frameDuration * model.frames;
        this.triggerOnce = model.looping == 1 && model.triggerType == 2;
    }

    /**
     * A startTime of 0 makes the next updateFrame stamp the clock, so timing starts at the first
     * update rather than at start.
     */
    public void start() {
        if (playing) return;
        startTime = 0;
        playing = true;
    }

    public void updateFrame() {
        if (!playing) return;

        // On the call that stamps the clock, duration is 0 and frame 0 is selected; later calls
        // use the elapsed time.
        long now = 0;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            now = startTime;
        }
        long duration = (now > 0) ? 0 : (System.currentTimeMillis() - startTime);
// Past one full pass with triggerOnce false, the first call shows the last frame and the next call
// stops playback, after which getTexture falls back to the default texture.
if (duration > totalDuration && !triggerOnce) {
            if (currentFrame != model.frames - 1) {
                currentFrame = model.frames - 1;
                loader.loadFrame(glThread, this, textureIdHolder, currentFrame, model);
            } else {
                startTime = 0;
                playing = false;
            }
            return;
        }

        // With 40 ms frames, 530 ms elapsed selects frame 13; with triggerOnce the modulo wraps,
        // so 1030 ms gives 25 % 25 = 0. A load is requested only when the frame changes.
        int current = (int) (((duration / model.frameDuration)) % model.frames);
        if (current != currentFrame && current > -1) {
            currentFrame = current;
            loader.loadFrame(glThread, this, textureIdHolder, currentFrame, model);
        }
    }

    public int getTexture() {
        if (textureIdHolder[0] == -1 || !playing) {
            return this.glThread.getTextureId();
        }
        return textureIdHolder[0];
    }

    /**
     * The deletes need the GL thread with a context current; destroyed stops any loads still
     * queued on either thread.
     */
    public void destroy() {
        destroyed = true;
        if (textureIdHolder != null && textureIdHolder[0] > -1) {
            GLES20.glDeleteTextures(1, textureIdHolder, 0);
        }
        if (loader != null) {
            loader.clearCache();
            loader.quitLooper();
        }
    }

    /**
     * handler and quitRequested are volatile because this thread writes or reads them while other
     * threads do the opposite.
     */
    static class TextureLoader extends Thread {
        private HashMap<String, Integer> cache = new HashMap<>();
        private volatile Handler handler;
        private volatile boolean quitRequested;

        public TextureLoader() {
            start();
        }

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler(Looper.myLooper());
            // A quit requested before the handler existed could not reach the looper, so the
            // thread ends here instead of looping.
            if (quitRequested) return;
            Looper.loop();
        }

        private void quitLooper() {
            quitRequested = true;
            Handler h = handler;
            if (h != null) h.getLooper().quit();
        }

        void clearCache() {
            if (cache == null) return;
            Iterator<Map.Entry<String, Integer>> iterator = cache.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                Integer texture = entry.getValue();
                if (texture > -1) {
                    GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                }
            }
            cache.clear();
        }

        /**
         * A cache hit updates the holder at once. A miss decodes on this loader thread and then
         * uploads on the GL thread, so the previous frame stays visible until the upload lands. An
         * unreadable file leaves the holder unchanged.
         */
        void loadFrame(final GlThread glThread, final StickerPlayer player, final int[] textureIds, int frameIndex, final StickerModel model) {
            if (handler == null) return;
            final String key = model.folderName + "/" + model.folderName + "_" + StickerModel.num2String(frameIndex) + ".png";
            if (cache.containsKey(key)) {
                textureIds[0] = cache.get(key);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (player.destroyed) return;
                    final Bitmap bitmap = BitmapFactory.decodeFile(new File(model.resDir, key).getAbsolutePath());
                    if (bitmap == null) return;

                    glThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because destroy may run between the decode and the
                            // upload.
                            if (player.destroyed) return;
                            final int textureId = FileUtils.loadTexture(bitmap, -1, true);
                            cache.put(key, textureId);
                            textureIds[0] = textureId;
                            Logger.logDebug(TAG, "texture " + textureId);
                        }
                    });

                }
            });
        }
    }

    private static final String TAG = "a";
}
