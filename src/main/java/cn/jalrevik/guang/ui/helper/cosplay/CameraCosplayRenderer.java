/*
 * Feeds camera preview frames through face tracking and a filter pipeline for display and optional
 * video recording. setFrame stores the latest frame and asks the view to redraw. processFrame runs
 * the tracker on it, maps the 106 returned points from rotated preview coordinates into output
 * space, and keeps the previous set until movement passes set limits; getLandmarks serves the
 * result to the face callback used by effects. initPipeline sizes the output from the source,
 * chains drawer, beauty and watermark filters, and loads the effect file into the CosplayEngine.
 * Recording attaches an encoder surface on the GL thread, and rendered frames and audio reach the
 * VideoRecorder under one lock.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.helper.cosplay.controller.ModeSelector;
import cn.j.guang.ui.helper.cosplay.camera.params.CameraQuality;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.cosplay.filter.BeautyFilter;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.WatermarkFilter2;
import cn.j.guang.ui.helper.cosplay.filter.drawer.KeptLayer;
import cn.j.guang.ui.helper.gl.EglContextHolder;
import cn.j.guang.ui.helper.gl.EncoderSurface;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.j.guang.ui.helper.video.VideoRecorder;
import cn.j.guang.ui.helper.video.audio.AudioPlayer;
import cn.j.guang.ui.helper.video.model.SpeedModel;
import cn.j.guang.ui.helper.video.model.TimerangeModel;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONException;

/**
 * 相机的美容特效渲染
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CameraCosplayRenderer extends BaseCosplayRenderer {
    private CosplayEngine effectProcessor = new CosplayPlayer();
    private PointF[] landmarks;
    private byte[] frameData;
    private Camera.Size previewSize;
    private int orientation;
    private boolean mirrored;
    private final byte[] lock = new byte[0];
    private VideoRecorder recorder;
    /**
     * Output width starts from the target height and output height from the target width;
     * initPipeline recomputes the height from the source ratio.
     */
    private int outputWidth = CameraQuality.targetHeight;
    private int outputHeight = CameraQuality.targetWidth;
    /**
     * Last accepted points, one slot for each of the 106 points handled in stabilizeLandmarks; a
     * null slot 0 means nothing has been accepted yet.
     */
    private PointF[] previousLandmarks = new PointF[106];
    /**
     * Frames in a row where the previous points were reused; zero selects the stricter limit in
     * isUnstable.
     */
    private int unstableCount = 0;
    /**
     * Summed x plus y movement over all points, in output pixels, above which new points are
     * accepted: 600 once frames have been held, 150 right after an acceptance.
     */
    private float maxTotalDistance = 600f;
    private float maxFirstDistance = 150f;
    /**
     * A point counts as moved when it shifts more than 5 on either axis; more than 10 moved points
     * also forces acceptance, but only while unstableCount is above zero.
     */
    private float pointDistanceThreshold = 5f;
    private int maxChangedPoints = 10;
    private RenderContext recordSurface;
    private TimerangeModel timeRange;
    private String effectPath;

    /**
     * The listener goes to the engine now; effectPath is loaded later, when initPipeline runs on
     * the GL thread.
     */
    public CameraCosplayRenderer(ModeSelector source, String effectPath, GLSurfaceView glView, CosplayPlayer.PlaybackCallback listener) {
        super(source, glView);
        this.effectPath = effectPath;
        setEffectCallback(listener);
    }


    /**
     * These overrides make the base class, filters and landmark mapping use the output size
     * instead of width and height.
     */
    @Override
    public int getWidth() {
        return outputWidth;
    }

    @Override
    public int getHeight() {
        return outputHeight;
    }

    @Override
    public PointF[] getLandmarks() {
        return landmarks;
    }

    public SurfaceTexture getSurfaceTexture() {
        return drawer != null ? drawer.getSurfaceTexture() : null;
    }

    /**
     * The frame array is stored by reference and read later by processFrame; mirrored frames get
     * ROTATION_270 for the tracker, others ROTATION_90.
     */
    public void setFrame(byte[] frameData, Camera.Size previewSize, boolean mirrored) {
        this.frameData = frameData;
        this.previewSize = previewSize;
        this.mirrored = mirrored;
        int orientation = mirrored ? Surface.ROTATION_270 : Surface.ROTATION_90;
        this.mirrored = mirrored;
        this.orientation = orientation;
        if (hasGlView()) {
            getGlView().requestRender();
        }
    }

    /**
     * Runs on whichever thread calls it. No face resets the source index to 0, a face calls
     * prepare; any exception, such as from a null previewSize, is printed and leaves the last
     * landmarks in place.
     */
    public void processFrame() {
        if (frameData == null)
            return;
        try {
            FaceTracker faceDetector = getFaceDetector();
            if (faceDetector == null)
                return;
            PointF[] points = faceDetector.trackFacePoints(frameData,
                    3, previewSize.width,
                    previewSize.height, orientation);
            if (points == null) {
                landmarks = null;
                getSource().setIndex(0);
            } else {
                landmarks = stabilizeLandmarks(points, previewSize.width, previewSize.height, mirrored);
                getSource().prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * map frame coordinate to display render-space
     *
     * @param points       检测的人脸点
     * @param frameWidth   相机采集到的数据宽高
     * @param xcoordFliped x方向需要翻转
     */
    private PointF[] stabilizeLandmarks(PointF[] points, int frameWidth, int frameHeight, boolean xcoordFliped) {
        // Mutates the tracker's points in place, so the array must hold at least 106 entries. If
        // nothing was accepted before or isUnstable says so, these points become the new reference
        // and the count resets; otherwise the previous points are returned again and the count
        // grows.
        if (points == null) {
            return null;
        }
        float totalDistance = 0;
        int changedPointCnt = 0;
        for (int i = 0; i < 106; i++) {
            mapPoint(points[i], frameWidth, frameHeight, xcoordFliped);

            // zoomRadio is frame height over width, 0.5625 for a 1280 by 720 preview. A 720 by
            // 1080 output takes the first branch: top = (1280 - 1080) / 2 = 100, so y moves up 100
            // with no scaling. A 720 by 1440 output takes the second: zoom 810 / 720 = 1.125 and
            // left 45, so (360, 640) becomes (360, 720).
            float zoomRadio = (float) frameHeight / frameWidth;
            if (zoomRadio * getHeight() < getWidth()) {
                int top = (int) (getWidth() / zoomRadio);
                top = (top - getHeight()) / 2;
                points[i].x = points[i].x;
                points[i].y = points[i].y - top;
            } else {
                float zoomTop = zoomRadio * getHeight();
                float zoom = zoomTop / getWidth();
                int left = ((int) zoomTop - getWidth()) / 2;
                points[i].x = points[i].x * zoom - left;
                points[i].y = points[i].y * zoom;
            }
            // Movement is measured only against an existing set; on the first call nothing adds
            // up, and the null slot 0 forces acceptance.
            if (previousLandmarks[i] != null) {
                totalDistance += Math.abs(previousLandmarks[i].x - points[i].x);
                totalDistance += Math.abs(previousLandmarks[i].y - points[i].y);
                changedPointCnt += countMovedPoints(previousLandmarks[i], points[i]);
            }
        }
        if (previousLandmarks[0] == null || isUnstable(totalDistance, changedPointCnt, unstableCount)) {
            previousLandmarks = copyLandmarks(points);
            unstableCount = 0;
        } else {
            unstableCount += 1;
            // copyLandmarks copies the array but not the PointF objects, so the returned points
            // share objects with previousLandmarks.
            points = copyLandmarks(previousLandmarks);
        }
        // FaceTracker.reorderFacePoints is applied to mirrored frames only after the stability
        // decision, and only to the array returned.
        if (xcoordFliped)
            FaceTracker.reorderFacePoints(points);
        return points;
    }

    private int countMovedPoints(PointF point1, PointF point2) {
        if (Math.abs(point1.x - point2.x) > pointDistanceThreshold
                || Math.abs(point1.y - point2.y) > pointDistanceThreshold)
            return 1;
        return 0;
    }

    /**
     * Always allocates 106 slots: a longer input throws, and a shorter one leaves trailing nulls.
     */
    private PointF[] copyLandmarks(PointF[] points) {
        PointF[] ret = new PointF[106];
        for (int i = 0; i < points.length; i++) {
            ret[i] = points[i];
        }
        return ret;
    }

    /**
     * Right after an acceptance only a total over 150 counts; once frames are held, a total over
     * 600 or more than 10 moved points is needed. A total of 200 is accepted on the first held
     * check but kept back after two held frames unless more than 10 points moved.
     */
    private boolean isUnstable(float totalDistance, int changedPointCnt, int unstableCount) {
        if (unstableCount > 0) {
            if (totalDistance > maxTotalDistance || changedPointCnt > maxChangedPoints)
                return true;
        } else {
            if (totalDistance > maxFirstDistance)
                return true;
        }
        return false;
    }

    //人脸点的映射
    private PointF mapPoint(PointF point, int frameWidth, int frameHeight, boolean xcoordFliped) {
        // Turns a frame point by 90 degrees into a space frameHeight wide: in a 1280 by 720 frame,
        // (100, 200) becomes (520, 100), or (520, 1180) when flipped.
        float oldX = point.x;
        point.x = frameHeight - point.y;
        if (xcoordFliped) {
            point.y = frameWidth - oldX;
        } else {
            point.y = oldX;
        }
        return point;
    }

    /**
     * 美容特效，pipeline是filter管理器，drawer对图像最终content进行绘制
     */
    @Override
    public void initPipeline() {
        // Returns at once when a pipeline exists, so repeated surface callbacks keep the first
        // chain; without a source nothing is built.
        if (pipeline != null)
            return;
        if (getSource() == null) return;
        // Width and height take the source's index and count, and outputHeight follows their
        // ratio: 720 and 1280 with targetHeight 720 give 0.5625 and outputHeight 1280.
        width = getSource().getIndex();
        height = getSource().getCount();

        outputWidth = CameraQuality.targetHeight;
        outputHeight = CameraQuality.targetWidth;
        float zoomRatio = (float) width / height;

        outputHeight = (int) (outputWidth / zoomRatio);

        // The chain, beauty filter and drawer use the output size, while the watermark filter is
        // built from the source's index and count.
        pipeline = new FilterChain(getWidth(), getHeight());
        pipeline.init(null, null, false);
        BeautyFilter beautyFilter = new BeautyFilter(getWidth(), getHeight());
        beautyFilter.attach(this);
        WatermarkFilter2 watermarkFilter = new WatermarkFilter2(getSource().getIndex(), getSource().getCount(), true);
        watermarkFilter.init(null, null, false);

        drawer = new KeptLayer(getWidth(), getHeight(), CameraQuality.targetHeight, CameraQuality.targetWidth);
        drawer.attach(this);
        drawer.setRenderer(this);

        // Loaded before the drawer joins the chain; loadEffect gives the engine to the drawer and
        // initialises it with this pipeline.
        loadEffect(effectPath);
        //绘制输入的content
        drawer.setFilterChain(pipeline);
        //输入数据及插入各个filter
        pipeline.addFilter(drawer);
        //插入美容特效
        pipeline.addFilter(beautyFilter);
        //插入其他特效
        pipeline.addFilter(watermarkFilter);
        pipeline.setRenderer(this);
        // Hands the output size to the source once the chain is complete.
        getSource().setRange(getWidth(), getHeight());
    }

    public void setViewSize(int width, int height) {
        if (drawer != null)
            drawer.setViewSize(width, height);
    }

    /**
     * 加载特效
     */
    public void loadEffect(String path) {
        // An empty path leaves the drawer without an engine; applyParams returning false or a
        // JSONException skips init, so the engine is never initialised.
        try {
            if (TextUtils.isEmpty(path))
                return;
            drawer.setEffectEngine(effectProcessor);
            if (!effectProcessor.applyParams(path, true)) {
                Logger.logDebug(getClass().getSimpleName(), "jsonError");
                return;
            }
            // Gets the source-derived width and height as well as the output size.
            effectProcessor.init(this, getFaceCallback(), pipeline, width, height, getWidth(), getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEffectCallback(CosplayPlayer.PlaybackCallback call) {
        if (effectProcessor != null && call != null)
            effectProcessor.setListener(call);
    }

    public void pauseEffects() {
        if (effectProcessor != null)
            effectProcessor.pause();
    }

    public void startEffects() {
        if (effectProcessor != null) effectProcessor.release();
    }

    public void stopEffects() {
        if (effectProcessor != null)
            effectProcessor.reset();
    }

    public void resumeEffects() {
        if (effectProcessor != null) effectProcessor.resume();
    }

    public void clearEffects() {
        if (effectProcessor != null) effectProcessor.flush();
    }

    public void setEffect(String effectName) {
        if (effectProcessor != null) effectProcessor.hasResource(effectName);
    }

    public void setTimeRange(TimerangeModel timeRange) {
        this.timeRange = timeRange;
    }

    /**
     * Returns the reciprocal of the first matching range's multiple: multiple 2 gives 0.5. With no
     * time range or no match it returns 1.
     */
    public float getSpeedAt(long currentMs) {
        if (timeRange == null) return 1.0F;
        for (SpeedModel sm : timeRange.speeds) {
            if (sm.checkRang(currentMs))
                return 1.0F / sm.multiple;
        }
        return 1.0F;
    }

    public void setRecordZoom(float scale) {
        if (recorder != null)
            recorder.setZoom(scale);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startRecording(final int width, final int height, String outputPath, VideoRecorder.RecordCallback lis) {
        if (recorder != null) {
            releaseRecordSurface();
            recorder.release();
        }
        recorder = new VideoRecorder();
        recorder.setListener(lis);
        recorder.setOutputPath(outputPath);
        recorder.setVideoSize(width, height);
        recorder.prepare();

/**
 * surface编码
 */
        final Surface surface = recorder.getInputSurface();
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                EGL10 egl10 = (EGL10) EGLContext.getEGL();

                EglContextHolder eglContextHolder = new EglContextHolder(egl10.eglGetCurrentContext());
                EncoderSurface surfaceHolder = new EncoderSurface(eglContextHolder, surface, width, height);
                surfaceHolder.setSharedContext(eglContextHolder);
                surfaceHolder.setFrameListener(frameTimeListener);
                pipeline.addTarget(surfaceHolder);
                recordSurface = surfaceHolder;
            }
        });

    }

    /**
     * Called as each frame reaches the encoder surface; the lock orders it against stopRecording
     * clearing the recorder.
     */
    private EncoderSurface.FrameListener frameTimeListener = new EncoderSurface.FrameListener() {
        @Override
        public void onFrameRendered(long timeStamp) {
            synchronized (lock) {
                if (recorder != null) {
                    recorder.writeFrame(timeStamp);
                }
            }
        }
    };

    /**
     * 转发给录制器的音频数据
     */
    private AudioPlayer.AudioDataListener frameListener = new AudioPlayer.AudioDataListener() {
        @Override
        public void onAudioData(byte[] data, int dataLen, long presentationTimeUs) {
            // Audio is dropped when there is no recorder or it is not recording.
            synchronized (lock) {
                if (recorder != null && recorder.isRecording())
                    recorder.writeAudio(data, dataLen, presentationTimeUs);
            }
        }
    };

    public AudioPlayer.AudioDataListener getFrameListener() {
        return frameListener;
    }


    /**
     * Detaching the encoder surface is only queued to the GL thread, while the recorder is stopped
     * and cleared at once under the lock, so later frame callbacks find no recorder.
     */
    public void stopRecording() {
        synchronized (lock) {
            if (recorder != null) {
                releaseRecordSurface();
                recorder.stop();
                recorder = null;
            }
        }
    }

    private void releaseRecordSurface() {
        if (hasGlView())
            runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    // recordSurface is read when this task runs, not when it is queued.
                    if (recordSurface != null && pipeline != null)
                        pipeline.removeTarget(recordSurface);
                }
            });
    }

    @Override
    public boolean needsInputTexture() {
        return false;
    }


    @Override
    public void release() {
        // The base class releases the tracker and queues pipeline release before the engine stops
        // tracking.
        super.release();
        if (effectProcessor != null)
            effectProcessor.stopTracking();
    }


}
