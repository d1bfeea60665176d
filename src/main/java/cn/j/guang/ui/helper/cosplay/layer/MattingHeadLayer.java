/*
 * Places the face from the live input into an animated background sequence of numbered PNG frames.
 * On each frame, updateFrame picks a frame index from the model's time and asks the FrameLoader
 * thread for it. The loader decodes the bitmap off the render thread, uploads it on the GL thread
 * and caches it by index. drawFrame passes four face points, the background size and the model's
 * head position and width to the shader, which draws into the layer's framebuffer. Whenever no
 * detector, face, model or frame is available, getTextureId reports the input texture unchanged.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ResourceUtils;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.model.StickerModel;
import cn.j.guang.ui.helper.cosplay.model.TTMattingHeadModel;

import java.io.File;

public class MattingHeadLayer extends GlLayer {
    private static final String TAG = "n";

    private FaceActionSource faceDetector;
    private TTMattingHeadModel headModel;

    private FrameLoader frameLoader;
    private long startTime;

    private int inputTextureLocation;
    private int bgTextureLocation;
    private int loc0Location;
    private int loc16Location;
    private int loc32Location;
    private int loc46Location;
    private int progressLocation;
    private int winSizeLocation;
    private int bgSizeLocation;
    private int bgHeadLocation;
    private int bgHeadWidthLocation;

    private float progress;
    /**
     * This is what getTextureId reports: the input texture on pass-through frames, otherwise the
     * layer's own framebuffer texture.
     */
    private int resultTexture;

    /**
     * Pixel size of background frame 0; both stay 0 when that file is missing.
     */
    private int imageWidth;
    private int imageHeight;

    public MattingHeadLayer(int width, int height, TTMattingHeadModel model, FaceActionSource detector, long startTime) {
        super(width, height);
        headModel = model;
        faceDetector = detector;
        this.startTime = startTime;
        // Starts the loader thread at once. Its handler exists only after the thread has run, so
        // loadFrame calls made before that are dropped.
        frameLoader = new FrameLoader();
        loadModel(headModel);
    }

    @Override
    public void attach(Object config) {
        super.attach(config);
        // Frame 0 is read with inJustDecodeBounds, so only its size is decoded, not its pixels.
        String fileName = String.format("%s_%s.png", headModel.getFolderName(), StickerModel.num2String(0));
        File bgImg = new File(headModel.getResPath().concat(File.separator).concat(fileName));
        if (bgImg.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bgImg.getAbsolutePath(), options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            options.inJustDecodeBounds = false;
        }
    }

    @Override
    public void bindLocations(int programId) {
        super.bindLocations(programId);
        inputTextureLocation = glGetUniformLocation(programId, "inputImageTexture");
        winSizeLocation = glGetUniformLocation(programId, "win_size");
        progressLocation = glGetUniformLocation(programId, "progress");

        loc0Location = glGetUniformLocation(programId, "loc_0");
        loc16Location = glGetUniformLocation(programId, "loc_16");
        loc32Location = glGetUniformLocation(programId, "loc_32");
        loc46Location = glGetUniformLocation(programId, "loc_46");

        bgTextureLocation = glGetUniformLocation(programId, "bgTexture");
        bgSizeLocation = glGetUniformLocation(programId, "bg_size");
        bgHeadLocation = glGetUniformLocation(programId, "bg_head_loc");
        bgHeadWidthLocation = glGetUniformLocation(programId, "bg_head_width");
    }

    @Override
    public int getTextureId() {
        return resultTexture;
    }

    @Override
    protected void drawFrame() {
        if (faceDetector == null) {
            resultTexture = inputTexture;
            return;
        }
        PointF[] facePoints = faceDetector.getFacePoints();
        if (facePoints == null) {
            resultTexture = inputTexture;
            return;
        }
        // The points array is indexed up to 46 below, so the detector must supply at least 47
        // points.
        boolean canDraw = updateFrame();
        if (!canDraw) {
            resultTexture = inputTexture;
            return;
        }

        glUniform2f(winSizeLocation, width, height);
        glUniform1f(progressLocation, progress);

        // Points are scaled into 0..1 texture space and y is flipped, because image y grows
        // downward while texture v grows upward; a point at (360, 320) on a 720x1280 frame becomes
        // (0.5, 0.75).
        glUniform2f(loc0Location, facePoints[0].x / width, 1 - facePoints[0].y / height);
        glUniform2f(loc16Location, facePoints[16].x / width, 1 - facePoints[16].y / height);
        glUniform2f(loc32Location, facePoints[32].x / width, 1 - facePoints[32].y / height);
        glUniform2f(loc46Location, facePoints[46].x / width, 1 - facePoints[46].y / height);

        glUniform2f(bgSizeLocation, imageWidth, imageHeight);
        // The model's y is flipped the same way as the face points.
        glUniform2f(bgHeadLocation, headModel.getLocX(), 1 - headModel.getLocY());
        glUniform1f(bgHeadWidthLocation, headModel.getHeadWidth());

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, inputTexture);
        glUniform1i(inputTextureLocation, 0);

        glActiveTexture(GL_TEXTURE1);
        // loadedTexture is the frame the loader finished last, so the background can trail the
        // index just requested; before the first upload it is 0.
        glBindTexture(GL_TEXTURE_2D, frameLoader.getLoadedTexture());
        glUniform1i(bgTextureLocation, 1);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        // Read after drawing, because getTextureId is overridden here to return resultTexture.
        resultTexture = super.getTextureId();
    }

    private boolean updateFrame() {
        if (headModel == null || frameLoader == null) {
            return false;
        }

        long current = headModel.getDwTime(startTime);
        int frameDuration = headModel.getFrameDuration();
        int frames = headModel.getFrames();
        headModel.getCycle();
        String assertFolder = headModel.getFolderName();

        // The frame index is time divided by the frame duration. For example, time 1250 with
        // duration 100 gives 12, which wraps to 2 with 10 looping frames or ends a non-looping
        // sequence. The frame duration and the frame count must both be nonzero, since both are
        // divisors.
        if (headModel.isLooping()) {
            int frameIndex = (int) (current / frameDuration % frames);
            Logger.logInfo(TAG, "dwTime[" + current + "] frameDuration[" + frameDuration + "] frames[" + frames + "] frameIndex ==>" + frameIndex);
            frameLoader.loadFrame(headModel.getResPath(), assertFolder, frameIndex);
            return true;
        } else {
            int frameIndex = (int) (current / frameDuration);
            Logger.logInfo(TAG, "dwTime[" + current + "] frameDuration[" + frameDuration + "] frames[" + frames + "] frameIndex ==>" + frameIndex);
            if (frameIndex < frames) {
                frameLoader.loadFrame(headModel.getResPath(), assertFolder, frameIndex);
                return true;
            } else {
                // Past the last frame, a non-looping sequence stops compositing and the input
                // passes through.
                return false;
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Deletes the output texture unless it is the input; the cached frame textures are deleted
        // next.
        if (resultTexture != inputTexture && resultTexture > -1) {
            glDeleteTextures(1, new int[]{resultTexture}, 0);
        }
        if (frameLoader != null && frameLoader.getTextureCache() != null) {
            SparseIntArray cache = frameLoader.getTextureCache();
            for (int i = 0; i < cache.size(); i++) {
                int t = cache.valueAt(i);
                if (t > -1) {
                    glDeleteTextures(1, new int[]{t}, 0);
                }
            }
        }

        if (frameLoader != null && frameLoader.handler != null) {
            // Quitting the looper lets the loader thread's run method return.
            frameLoader.handler.getLooper().quit();
        }

        Logger.logVerbose(CosplayPlayer.LOG_TAG, CosplayPlayer.describeLayer(headModel, "destory", this));
    }

    private final class FrameLoader extends Thread {
        private Handler handler;
        /**
         * Maps frame index to uploaded texture id. It is written on the GL thread and read on both
         * threads.
         */
        private SparseIntArray textureCache = new SparseIntArray();
        private int loadedTexture;

        public FrameLoader() {
            start();
        }


        public SparseIntArray getTextureCache() {
            return textureCache;
        }

        public int getLoadedTexture() {
            return loadedTexture;
        }

        @Override
        public void run() {
            // Gives the thread its own message queue so loadFrame can post decode tasks to it;
            // loop blocks until the looper is quit.
            Looper.prepare();
            handler = new Handler(Looper.myLooper());
            Looper.loop();
        }

        public void loadFrame(final String resPath, final String folder, final int index) {
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(resPath) || TextUtils.isEmpty(folder)) {
                        return;
                    }

                    // A frame that is already cached needs no decode; the loader only switches
                    // loadedTexture.
                    if (textureCache.indexOfKey(index) >= 0) {
                        loadedTexture = textureCache.get(index);
                        return;
                    }

                    // The file is decoded here on the loader thread, keeping file I/O off the
                    // render thread.
                    final Bitmap bmp = ResourceUtils.decodeFileBitmap(resPath, String.format("%s_%s.png", folder, StickerModel.num2String(index)));
                    // Stops before getConfig() is used below.
                    if (isConfigMissing()) {
                        return;
                    }

                    // Texture upload has to happen on the GL thread
                    getConfig().runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because two requests for the same index can both
                            // decode before either upload runs. The later one recycles its bitmap
                            // and reuses the first texture.
                            if (textureCache.indexOfKey(index) >= 0) {
                                loadedTexture = textureCache.get(index);
                                if (bmp != null) {
                                    bmp.recycle();
                                }
                                return;
                            }
                            int texture = FileUtils.loadBitmapTexture(bmp, -1, true);
                            loadedTexture = texture;
                            textureCache.put(index, texture);
                        }
                    });
                }
            });
        }
    }
}
