/*
 * Drives a GLSurfaceView that renders on demand with an OpenGL ES 2 context, and leaves subclasses
 * to build the filter pipeline and final drawer in initPipeline. Surface creation and every size
 * change both call initPipeline, rebuild the input-texture target, then tell the ModeSelector to
 * finish. Each drawn frame updates a running frame-rate average, uploads one drawable as a texture
 * once, and asks the drawer to draw from its SurfaceTexture. Landmarks from the subclass and the
 * tracker's action checks are offered together through one FaceActionSource, and release frees the
 * pipeline on the GL thread.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.helper.cosplay.controller.ModeSelector;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.drawer.KeptLayer;
import cn.j.guang.ui.helper.gl.InputTextureTarget;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.talrolor.hers.business.JcnBizApplication;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 美容特效渲染
 */

public abstract class BaseCosplayRenderer {
    /**
     * Defaults of 480 by 640 until a subclass sets them; getWidth and getHeight return these
     * unless overridden.
     */
    public int width = 480;
    public int height = 640;
    protected FilterChain pipeline;
    protected KeptLayer drawer;
    private int transparentTextureId = -1;
    private GLSurfaceView glView;
    /**
     * Sum of the per-frame rates computed in onDrawFrame; dividing it by frameCount gives fps.
     */
    private double fpsSum = 0;
    private FaceTracker faceDetector;
    public double fps;
    private ModeSelector source;
    private RenderContext inputTexture;

    /**
     * The client version must be set before setRenderer, as GLSurfaceView requires, and
     * RENDERMODE_WHEN_DIRTY means a frame is drawn only after requestRender.
     */
    public BaseCosplayRenderer(ModeSelector source, GLSurfaceView glView) {
        this.source = source;
        this.glView = glView;
        this.glView.setEGLContextClientVersion(2);
        this.glView.setRenderer(renderer);
        this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        faceDetector = new FaceTracker(JcnApplication.getInstance());
    }
    public boolean hasGlView() {
        return glView != null;
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public FaceTracker getFaceDetector() {
        return faceDetector;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ModeSelector getSource() {
        return source;
    }

    /**
     * A null runnable or missing view is ignored; the runnable runs later on the GL thread, not
     * before this returns.
     */
    public void runOnGlThread(Runnable r) {
        if (glView != null && r != null) {
            glView.queueEvent(r);
        }
    }


    public abstract PointF[] getLandmarks();

    private GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
        public int frameCount = 0;
        public long startTime = System.currentTimeMillis();

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            initPipeline();
            createInputTexture();
            if (source != null)
                source.finish();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // A size change rebuilds the same state as creation; CameraCosplayRenderer's
            // initPipeline returns early once a pipeline exists, but the input texture is still
            // replaced.
            onSurfaceCreated(gl, null);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            frameCount++;
            // Frames since start divided by elapsed milliseconds, times 1000: 30 frames after 1500
            // ms gives 20. If no millisecond has passed, the double division gives Infinity, which
            // then stays in fpsSum.
            double fpsNow = frameCount * 1.0 / ((System.currentTimeMillis() - startTime)) * 1000;
            fpsSum += fpsNow;
            fps = fpsSum / frameCount;
            // Runs here on the GL thread because texture upload needs the current context; it
            // loads only while the id is still -1 or less.
            loadTransparentTexture();
            if (drawer != null)
                drawer.drawFrame(drawer.getSurfaceTexture());
        }
    };

    protected abstract void initPipeline();

    protected boolean needsInputTexture() {
        return true;
    }

    /**
     * Replaces the input target built from source.getIndex() and source.getCount(): the old one is
     * released and removed from the pipeline before the new one is added, enabled only when
     * needsInputTexture says so. Without a source nothing changes.
     */
    protected void createInputTexture() {
        if (source == null)
            return;
        if (inputTexture != null) inputTexture.release();
        if (pipeline != null) {
            if (inputTexture != null) {
                pipeline.removeTarget(inputTexture);
            }
        }
        inputTexture = new InputTextureTarget(source.getIndex(), source.getCount());
        inputTexture.setEnabled(needsInputTexture());
        if (pipeline != null) {
            pipeline.addTarget(inputTexture);
        }
    }

    private void loadTransparentTexture() {
        if (transparentTextureId <= -1) {

            Bitmap temp = BitmapFactory.decodeResource(JcnBizApplication.getInstance().getResources(),
                    R.drawable.nice);
            // The current id is handed to FileUtils.loadTexture with the bitmap, and its result
            // becomes the stored id.
            transparentTextureId = FileUtils.loadTexture(temp, transparentTextureId, true);
        }
    }


    public int getTransparentTexture() {
        Logger.logDebug(getClass().getSimpleName(), "getTransparentTexture[" + transparentTextureId + "]");
        return transparentTextureId;
    }

    /**
     * Landmarks come from the subclass; action queries answer false when there is no tracker.
     */
    private FaceActionSource faceCallback = new FaceActionSource() {
        @Override
        public PointF[] getFacePoints() {
            return getLandmarks();
        }

        @Override
        public boolean hasFaceAction(int actionID) {
            if (faceDetector != null)
                return faceDetector.hasFaceAction(actionID);
            return false;
        }
    };

    public FaceActionSource getFaceCallback() {
        return faceCallback;
    }

    /**
     * The tracker is released at once on the calling thread, while pipeline release is queued to
     * the GL thread, where GL resources can be freed with the context current.
     */
    public void release() {
        if (faceDetector != null)
            faceDetector.release();
        if (glView != null)
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (pipeline != null)
                        pipeline.release();
                }
            });
    }
}
