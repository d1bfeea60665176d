/*
 * Places one sticker layer in a GL shader and animates it. For type "D" it computes placement
 * uniforms from face landmark points: locate, align, scale and a 2x2 rotation. For type "V" it
 * pins the sticker to a screen edge. draw() picks the current animation frame from elapsed time.
 * Frame textures load asynchronously through the BitmapLoader and are created on the renderer's GL
 * thread, then cached by file path. getUniforms must run on a program before setUniforms can
 * upload. destroy() deletes the cached textures and nulls the placement values.
 */
package cn.j.guang.ui.helper.cosplay.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.jalrevik.guang.ui.helper.cosplay.BaseCosplayRenderer;
import cn.jalrevik.guang.ui.helper.cosplay.BitmapLoader;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;

import java.util.Hashtable;
import java.util.Map;

public class TTStickerElement {

    private static final String TAG = "TTStickerElement";
    /**
     * The placement values are reused every frame. doProcressPointD or doProcressPointV fill them,
     * setUniforms uploads them, and destoryArgs nulls them.
     */
    private PointF align = new PointF(0f, 0f);
    private PointF scale = new PointF(0f, 0f);
    /**
     * This is a 2x2 matrix passed to glUniformMatrix2fv without transpose, so the values are in
     * column-major order.
     */
    private float[] rotate = new float[4];
    private PointF locate = new PointF(0f, 0f);
    private FaceActionSource facePoint;

    private StickerModel stickerModel;

    /**
     * A value of -1 means no frame has been shown yet, so the first computed frame, even 0, counts
     * as a change and gets loaded.
     */
    private int currentFrame = -1;
    /**
     * A value of 0 means the animation clock starts on the next draw.
     */
    private long startTime;
    private int alignHandler;
    private int rotateHandler;
    private int scaleHandler;

    private BaseCosplayRenderer context;

    private int locateHandler;

    private BitmapLoader imageLoader;

    /**
     * This stays -1 until a frame texture exists; destroy deletes it only when it is above -1.
     */
    private int outputTextureId = -1;
    private boolean isRuning = false;

    /**
     * This flag is volatile because the load callback and the posted GL runnable read it, and they
     * may run on other threads than destroy.
     */
    private volatile boolean isDestroy = false;

    /**
     * Maps a frame file path to its GL texture id. It is shared by loadTextrue, the GL runnable
     * and getSyncFirstTextureId.
     */
    private Hashtable<String, Integer> textureCache = new Hashtable<>();

    /**
     * When set, every sticker and landmark coordinate is halved, e.g. a landmark x of 400 is used
     * as 200.
     */
    private boolean isSplit;

    /**
     * These are the output size in pixels; landmark coordinates are divided by them to give 0..1
     * positions.
     */
    private int width;
    private int height;

    /**
     * Taken once from the model name at construction and returned as the loader callback key.
     */
    private String glLayerName;


    public TTStickerElement(FaceActionSource faceActionSource,
                            StickerModel stickerModel,
                            boolean isSplit, int width, int height) {
        this.facePoint = faceActionSource;
        this.stickerModel = stickerModel;
        this.isSplit = isSplit;
        this.width = width;
        this.height = height;
        this.glLayerName = stickerModel.getName();
    }


    public StickerModel getStickerModel() {
        return stickerModel;
    }

    private void destoryArgs() {
        align = null;
        scale = null;
        rotate = null;
        locate = null;
    }

    public String getName() {
        return stickerModel != null ? stickerModel.getName() : "";
    }


    public void setStickerModel(StickerModel stickerModel) {
        this.stickerModel = stickerModel;
    }

    private int texturehandler;

    public int getTexturehandler() {
        return texturehandler;
    }

    /**
     * These helpers apply the isSplit halving to landmarks, align offsets, sticker size and
     * scaleWidth, so all placement math works in the same space.
     */
    private float getPointX(PointF pointF) {
        return isSplit ? pointF.x / 2f : pointF.x;
    }

    private float getPointY(PointF pointF) {
        return isSplit ? pointF.y / 2f : pointF.y;
    }

    private float getAlignX(StickerModel sticker) {
        return isSplit ? sticker.alignX / 2f : sticker.alignX;
    }

    private float getAlignY(StickerModel sticker) {
        return isSplit ? sticker.alignY / 2f : sticker.alignY;
    }

    private float getStickerHeight(StickerModel sticker) {
        return isSplit ? sticker.height / 2f : sticker.height;
    }

    private float getStickerWidth(StickerModel sticker) {
        return isSplit ? sticker.width / 2f : sticker.width;
    }

    private double getScaleWidth() {
        return isSplit ? stickerModel.scaleWidth / 2.0
                : stickerModel.scaleWidth;
    }

    /**
     * 获取该元素对应的所有着色器变量
     */
    public void getUniforms(int programID, int index) {
        // Index 0 uses the bare uniform names, and index n uses the name with suffix n+1, e.g.
        // index 1 reads "align2" and "stickerTexture2".
        alignHandler = GLES20.glGetUniformLocation(programID, index == 0 ? "align" : "align" + (index + 1));
        scaleHandler = GLES20.glGetUniformLocation(programID, index == 0 ? "scale" : "scale" + (index + 1));
        rotateHandler = GLES20.glGetUniformLocation(programID, index == 0 ? "rotate" : "rotate" + (index + 1));
        locateHandler = GLES20.glGetUniformLocation(programID, index == 0 ? "locate" : "locate" + (index + 1));
        texturehandler = GLES20.glGetUniformLocation(programID, index == 0 ? "stickerTexture" : "stickerTexture" + (index + 1));
    }

    /**
     * 设置着色器变量
     */
    public void setUniforms() {
        // With no model nothing is uploaded and the uniforms keep their previous values.
        if (stickerModel == null) {
            return;
        }
        if ("D".equalsIgnoreCase(stickerModel.type)) {
            doProcressPointD();
        } else if ("V".equalsIgnoreCase(stickerModel.type)) {
            doProcressPointV();
        }
        // A type other than D or V uploads whatever placement values were last computed.
        GLES20.glUniform2f(alignHandler, align.x, align.y);
        GLES20.glUniform2f(scaleHandler, scale.x, scale.y);
        GLES20.glUniform2f(locateHandler, locate.x, locate.y);
        GLES20.glUniformMatrix2fv(rotateHandler, 1, false, rotate, 0);
    }

    /**
     * 能否画
     */
    public boolean canDraw() {
        // A "V" sticker is always drawable; any other type needs the face source to report points.
        PointF[] points = null;
        points = facePoint != null ? facePoint.getFacePoints() : points;
        if ("V".equalsIgnoreCase(stickerModel.type)) {
            return true;
        }
        return points != null;
    }


    /**
     * Anchors the sticker to face landmarks, turns it along the left-to-right landmark axis, and
     * sizes it by the landmark distance.
     */
    private void doProcressPointD() {
        PointF[] points = null;
        points = facePoint != null ? facePoint.getFacePoints() : points;
        // With no face, scale is zeroed so the sticker collapses. locate, align and rotate keep
        // their last values.
        if (points == null) {
            scale.x = 0;
            scale.y = 0;
            return;
        }
        // 按贴纸比例
        float alignX = getAlignX(stickerModel),
                alignY = getAlignY(stickerModel);
        // The anchor is a fraction of the sticker size, e.g. alignX 50 on width 200 gives 0.25.
        // The same fraction is also the fallback locate when alignIndexLst has neither one nor two
        // entries.
        float ratioX = alignX / getStickerWidth(stickerModel);
        float ratioY = alignY / getStickerHeight(stickerModel);
        float locateX = ratioX;
        float locateY = ratioY;
        // 根据对齐关键点计算贴纸位置：一个点直接对齐，两个点取中点
        if (stickerModel.alignIndexLst.length == 1) {
            PointF zeroPoint = points[stickerModel.alignIndexLst[0]];
            // Landmark pixels are normalized by the output size, e.g. x 360 on width 720 gives
            // 0.5.
            locateX = getPointX(zeroPoint) / width;
            locateY = getPointY(zeroPoint) / height;
        } else if (stickerModel.alignIndexLst.length == 2) {
            PointF zeroPoint = points[stickerModel.alignIndexLst[0]];
            PointF onePoint = points[stickerModel.alignIndexLst[1]];
            float zeroPointX = getPointX(zeroPoint);
            float onePointX = getPointX(onePoint);
            float middleX = (zeroPointX + onePointX) / 2.0f;
            locateX = middleX / width;
            float zeroPointY = getPointY(zeroPoint);
            float onePointY = getPointY(onePoint);
            float middleY = (zeroPointY + onePointY) / 2.0f;
            locateY = middleY / height;
        }

        locate.set(locateX, locateY);
        align.set(ratioX, ratioY);
        // The left and right landmarks set both the rotation and the size reference.
        PointF leftPoint = points[stickerModel.leftIndex];
        PointF rightPoint = points[stickerModel.rightIndex];
        //计算点阵旋转角度
        float angle = getAngle(leftPoint, rightPoint);
        // The matrix is [cos, sin; -sin, cos] stored column-major. An angle of 0 gives the
        // identity.
        rotate[0] = (float) Math.cos(angle);
        rotate[1] = (float) Math.sin(angle);
        rotate[2] = -rotate[1];
        rotate[3] = rotate[0];

        // 计算点阵旋转后的缩放系数
        float scaleRatio = (float) (getScaleWidth() / distance(leftPoint,
                rightPoint));

        // Scale maps sticker pixels to output fractions. For example, scaleWidth 300 over a
        // landmark distance of 100 gives ratio 3, and 3 × 720 / 240 = 9.
        scale.x = scaleRatio * width / getStickerWidth(stickerModel);
        scale.y = scaleRatio * height / getStickerHeight(stickerModel);
    }


    /**
     * The ratio compares the sticker's width fraction to its height fraction. For example, a
     * 720x360 sticker on 720x1280 gives 1 / 0.28125 ≈ 3.56.
     */
    private void doProcressPointV() {
        float ratio = getStickerWidth(stickerModel) / width / (getStickerHeight(stickerModel) / height);
        // showTop 0 anchors the sticker at (0,1) and 1 at (0,0), both at full width with height
        // set by the ratio. Any other value fills the output with scale (1,1).
        if (stickerModel.showTop == 0) {
            locate.set(0, 1);
            align.set(0, 1);
            scale.set(1, ratio);
        } else if (stickerModel.showTop == 1) {
            locate.set(0, 0);
            align.set(0, 0);
            scale.set(1, ratio);
        } else {
            locate.set(0, 0);
            align.set(0, 0);
            scale.set(1, 1);
        }
        // Edge stickers are never rotated.
        rotate[0] = 1;
        rotate[1] = 0;
        rotate[2] = 0;
        rotate[3] = 1;
    }


    /**
     * The angle is atan2(dx, dy) minus π/2. For A(0,0) and B(100,0), atan2(100,0) is π/2, so the
     * angle is 0 for a level face.
     */
    private float getAngle(PointF pointA, PointF pointB) {
        return (float) (Math.atan2(getPointX(pointB) - getPointX(pointA),
                getPointY(pointB) - getPointY(pointA)) - Math.PI / 2);
    }

    /**
     * The distance is measured in the same split-adjusted pixel space as the landmarks.
     */
    private float distance(PointF pointA, PointF pointB) {
        float dx = getPointX(pointA) - getPointX(pointB),
                dy = getPointY(pointA) - getPointY(pointB);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    public int getTriggerType() {
        return stickerModel != null ? stickerModel.triggerType : -1;
    }

    public boolean isExistContext() {
        return context != null;
    }

    public void initArgs(Object glContext, BitmapLoader imageLoader) {
        // The argument must be a BaseCosplayRenderer, or the cast throws. It supplies
        // runOnGlThread for texture creation.
        this.context = (BaseCosplayRenderer) glContext;
        this.imageLoader = imageLoader;
        Logger.log(CosplayPlayer.LOG_TAG, "TTStickerElement[initArgs] stickerName:[" + this.stickerModel.getName() + "]");
    }

    public void start() {
        // start only resets when the animation is stopped, so repeated calls do not restart a
        // running animation.
        synchronized (lock) {
            if (!isRuning) {
                startTime = 0;
                isRuning = true;
            }
        }
    }

    public boolean isRuning() {
        return isRuning;
    }

    public void draw() {
        synchronized (lock) {
            if (!isRuning) {
                return;
            }
            long curtime;
            // The clock starts at the first draw after start, so elapsed time counts from the
            // first drawn frame.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
                curtime = startTime;
            } else {
                curtime = System.currentTimeMillis();
            }
            long length = curtime - startTime;
            // This is the length of one pass, e.g. 10 frames × 40 ms = 400 ms.
            long total = stickerModel.frameDuration * stickerModel.frames;
            boolean isfinish = false;
            // Only looping 1 together with triggerType 2 runs forever. Otherwise the animation
            // finishes once the elapsed time passes one pass.
            if (stickerModel.looping == 1 && stickerModel.triggerType == 2) {
                isfinish = false;
            } else {
                isfinish = length > total ? true : false;
            }
            if (isfinish) {
                // 显示最后一帧
                if (currentFrame != (stickerModel.frames - 1)) {
                    currentFrame = stickerModel.frames - 1;
                    loadTextrue(currentFrame, stickerModel);
                } else {
                    startTime = 0;
                    isRuning = false;
                }
            } else {
                // The frame index wraps, e.g. 430 ms / 40 = 10, and 10 % 10 = 0. An unchanged
                // frame returns without reloading.
                int temp = (int) ((length / stickerModel.frameDuration) % stickerModel.frames);
                if (temp == currentFrame || temp <= -1) {
                    return;
                }
                currentFrame = temp;
                loadTextrue(temp, stickerModel);
            }
        }
    }

    public int getOutputTextureId() {
        return outputTextureId;
    }

    /**
     * This lock guards start and draw. getSyncFirstTextureId locks on the instance instead.
     */
    private final Object lock = new Object();


    public void setOutputTextureId(int outputTextureId) {
        this.outputTextureId = outputTextureId;
    }


    public synchronized int getSyncFirstTextureId() {
        // The frame is decoded and the texture created synchronously on the calling thread, which
        // therefore needs the GL context. It is cached under the frame 0 path, so loadTextrue
        // later reuses it for frame 0.
        String firstFrame = stickerModel.getStickerFilePath(0);
        if (TextUtils.isEmpty(firstFrame)) {
            return -1;
        }
        if (textureCache != null && textureCache.containsKey(firstFrame)) {
            return textureCache.get(firstFrame);
        }
        Bitmap bitmap = imageLoader.decodeBitmap(firstFrame);
        int textureID = FileUtils.createTexture(bitmap, -1, true);
        textureCache.put(firstFrame, textureID);
        return textureID;
    }

    public void destroy() {
        // The flag is set first so that pending loads and posted runnables skip creating new
        // textures.
        isDestroy = true;
        if (outputTextureId > -1) {
            GLES20.glDeleteTextures(1, new int[]{outputTextureId}, 0);
        }
        destoryTextureCache();
        destoryArgs();
    }

    private void destoryTextureCache() {
        if (textureCache != null) {
            for (Map.Entry<String, Integer> entry : textureCache.entrySet()) {
                Integer value = entry.getValue();
                // Entries of -1 are skipped and not passed to glDeleteTextures.
                if (value > -1) {
                    GLES20.glDeleteTextures(1, new int[]{value}, 0);
                }
            }
            textureCache.clear();
        }
    }

    private void loadTextrue(int frame, StickerModel sticker) {
        final String filePath = sticker.getStickerFilePath(frame);
        // On a cache hit the output switches at once. On a miss the output keeps the previous
        // frame until the callback creates the texture.
        if (textureCache.containsKey(filePath)) {
            outputTextureId = textureCache.get(filePath);
            return;
        }
        if (imageLoader != null && !isDestroy) {
            imageLoader.loadImage(sticker.getName(), filePath, cacheImageListener);
        }
    }

    private BitmapLoader.LoadCallback cacheImageListener = new BitmapLoader.LoadCallback() {

        @Override
        public void onBitmapLoaded(String key, final String imagePath,
                final Bitmap bitmap) {
            if (context != null && bitmap != null
                    && !bitmap.isRecycled()) {
                // Texture creation is posted to the GL thread because GL calls need its context.
                // destroy and recycling are checked again there because either may happen before
                // the runnable runs.
                context.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroy && !bitmap.isRecycled()) {
                            int textureID = FileUtils.createTexture(
                                    bitmap, -1, false);
                            textureCache.put(imagePath, textureID);
                            outputTextureId = textureID;
                        }
                    }
                });
            }
        }

        @Override
        public boolean isCancelled() {
            // This lets the loader drop pending work once the element is destroyed.
            return isDestroy;
        }

        @Override
        public String getKey() {
            return glLayerName;
        }
    };


}
