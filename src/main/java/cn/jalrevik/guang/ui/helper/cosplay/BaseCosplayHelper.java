/*
 * Base class that ties a TextureView's surface lifecycle, a GL render thread, a filter chain and a
 * face tracker together. On the first call, initRenderer creates the GlThread with this helper as
 * its listener; on later calls it posts onReady to that thread. onReady lets subclasses build the
 * chain in onRendererReady, then rebuildFilters attaches a RenderTarget on the view's surface.
 * Sticker loading, recording-target changes and teardown are posted to the renderer thread.
 * Subclasses write landmarks, which filters read through getFacePoints.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextUtils;
import android.view.TextureView;

import androidx.annotation.RequiresApi;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.helper.cosplay.record.ArLoader;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.StickerFilter2;
import cn.j.guang.ui.helper.cosplay.filter.WatermarkFilter2;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.guang.ui.helper.cosplay.controller.PreviewHost;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;
import cn.j.guang.ui.helper.cosplay.model.StickPackage;
import cn.jalrevik.guang.utils.CosplayParamsParser;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.util.EventReporter;

import com.media.encoder.MagicFrame;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseCosplayHelper implements TextureView.SurfaceTextureListener, FaceActionSource, GlThread.GlThreadListener {
    /**
     * opengl 渲染线程
     */
    protected GlThread renderer;

    /**
     * 贴图管理器
     */
    protected StickerFilter2 stickerManager;

    /**
     * 当前效果组合
     */
    protected FilterChain filterGroup;
    /**
     * 人脸关键点
     */
    protected PointF[] landmarks;
    /**
     * Created by the PreviewHost constructor only. The no-argument constructor leaves it null for
     * the subclass to fill.
     */
    protected FaceTracker faceDetector;
    /**
     * Compared in applyStickerPackage so that applying the same folder again does not reload it.
     */
    protected String currentStickerPath;//当前贴纸
    protected PreviewHost cosplayView;//预览
    /**
     * Set by startPipeline and read on the GL thread by stopPipeline.
     */
    protected ArLoader arLoader;
    /**
     * Created by subclasses in onRendererReady. rebuildFilters resizes it to the preview and
     * redraws it.
     */
    protected WatermarkFilter2 screenFilter;
    /**
     * RenderTarget drawing into the view's surface. rebuildFilters replaces it each time, and
     * setTaskListener asks it for a bitmap.
     */
    protected RenderTarget faceTrackTask;

    public BaseCosplayHelper(){
        super();
    }

    public BaseCosplayHelper(PreviewHost cosplayView) {
        this.cosplayView = cosplayView;
        faceDetector = new FaceTracker(JcnApplication.getAppContext());
    }

    /**
     * Uses a fixed 480x640 frame with edges inclusive, so (480, 640) is inside and (480.5, 0) is
     * not. A null point counts as outside.
     */
    protected boolean isInsideBounds(PointF p){
        if(p == null) return false;
        if(p.x > 480.0F) return false;
        if(p.x < 0) return false;
        if(p.y > 640.0F) return false;
        if(p.y < 0) return false;
        return true;
    }
    /**
     * 封装贴纸逻辑
     *
     * @param stickerPackageFolder 贴纸包目录
     */
    public void applyStickerPackage(final String stickerPackageFolder) {
        // Does nothing until a subclass has created the sticker filter in onRendererReady.
        if (stickerManager != null) {
            try {
                // An empty or null folder clears the stickers and is recorded as the current path,
                // so any later non-empty folder counts as new.
                if (TextUtils.isEmpty(stickerPackageFolder)) {
                    currentStickerPath = stickerPackageFolder;
                    //清除上一张
                    renderer.post(new Runnable() {
                        @Override
                        public void run() {
                            stickerManager.clearStickers();
                        }
                    });
                } else if (!stickerPackageFolder.equals(currentStickerPath)) {
                    // The path is recorded before parsing. If parsing returns null, a repeated
                    // call with the same folder is ignored rather than retried.
                    currentStickerPath = stickerPackageFolder;
                    //清除上一张
                    renderer.post(new Runnable() {
                        @Override
                        public void run() {
                            stickerManager.clearStickers();
                        }
                    });

                    // Parses on the caller's thread, using the current render size and this helper
                    // as the face-point source.
                    StickPackage stickPackage = CosplayParamsParser.parseStickPackage(stickerPackageFolder, getViewWidth(), getViewHeight(), BaseCosplayHelper.this);
                    if (stickPackage == null) return;
                    // A tip is shown only when the package has both a positive duration and
                    // non-empty text.
                    if (stickPackage.duration > 0 && !TextUtils.isEmpty(stickPackage.tips)) {
                        cosplayView.setParameter(stickPackage.tips, stickPackage.duration);
                    }
                    //放到gl线程创建贴纸资源
                    final ArrayList<GlFilter> layers = stickPackage.glLayers;
                    // Layer GL resources are created on the renderer thread. This task is posted
                    // after the clear task.
                    renderer.post(new Runnable() {
                        @Override
                        public void run() {
                            if(layers == null) return;
                            for (int i = 0; i < layers.size(); i++) {
                                // Each layer is initialised separately. A failure reports an
                                // app_error event, and the layer still stays in the list passed to
                                // setStickers.
                                try {
                                    GlFilter gl = layers.get(i);
                                    gl.init(renderer, null, true);
                                } catch (Throwable error) {
                                    //着色器创建失败
                                    EventReporter.reportEventLabel(JcnBizApplication.getAppContext(), "app_error", "err_create_shader");
                                }
                            }
                            stickerManager.setStickers(layers);
                            // Subclass hook that runs on the GL thread after the new layers are
                            // installed.
                            onStickerReady();
                        }
                    });
                }
            } catch (Exception ex) {
                // A parse exception is printed, but currentStickerPath has already been updated
                // and the clear task has already been posted.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads params.txt in the folder and walks its "filterlist" array. It returns the "data"
     * object of the first entry whose type is "fitting", converted to a MakeupModel with resDir
     * set to the folder. It returns null for invalid JSON or when no entry matches.
     */
    public MakeupModel loadMakeupModel(String path) {
        File paramFile = new File(path, "params.txt");
        String json = FileUtils.readFile(paramFile.getAbsolutePath());
        Gson gson = new Gson();
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        JSONArray arr = jsonObj.optJSONArray("filterlist");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            String name = obj.optString("type");
            JSONObject param = obj.optJSONObject("data");
            // The JSON object is turned back into a string so Gson can bind it to the model class.
            String data = param.toString();
            if ("fitting".equals(name)) {
                MakeupModel model = gson.fromJson(data, MakeupModel.class);
                model.resDir = path;
                return model;
            }
        }
        return null;
    }

    /**
     * 创建AR加载器并开始加载，加载完成后把渲染目标加入滤镜组
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startPipeline(int width, int height, String ma, ArLoader.ArLoadListener listener) {
        // Wraps the caller's listener. The stop event is forwarded unchanged. On start, the target
        // is added to the chain on the GL thread, while the caller is notified right away,
        // possibly before the target is attached.
        arLoader = new ArLoader(ma, renderer, width, height, new ArLoader.ArLoadListener() {
            @Override
            public void onRecordingStopped(MagicFrame frame, String msg) {
                listener.onRecordingStopped(frame, msg);
            }

            @Override
            public void onRecordingStarted(final MagicFrame frame, final RenderTarget bindTask) {
                renderer.post(new Runnable() {
                    @Override
                    public void run() {
                        filterGroup.addTarget(bindTask);
                    }
                });
                listener.onRecordingStarted(frame, bindTask);
            }
        });
        arLoader.startRecording();
    }

    public void stopPipeline() {
        // Does nothing before the renderer exists. On the GL thread it detaches the loader's
        // recording surface from the chain first, then stops the loader.
        if (renderer == null) return;
        renderer.post(new Runnable() {
            @Override
            public void run() {
                if (arLoader != null) {
                    filterGroup.removeTarget(arLoader.getRecordingSurface());
                    arLoader.stop();
                }
            }
        });
    }

    public void setTaskListener(RenderTarget.BitmapCallback listener){
        try{
            // If the target has not been created yet, the resulting exception is printed and the
            // request is dropped.
            faceTrackTask.requestBitmap(listener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean hasStickers() {
        // False until the sticker filter exists. Subclasses use it to decide whether a lost face
        // calls setOrientation(0).
        return stickerManager != null && stickerManager.getStickers().size() > 0;
    }

    /**
     * The tracker is released immediately on the caller's thread. The chain is destroyed and the
     * renderer released inside a task posted to the renderer.
     */
    public void clearRenderer() {
        if (faceDetector != null) faceDetector.release();
        if (renderer != null) {
            renderer.post(new Runnable() {
                @Override
                public void run() {
                    filterGroup.destroy();
                    renderer.release();
                }
            });
        }
    }
    /**
     * Base render size of 480x640, matching the fixed bounds in isInsideBounds. Subclasses
     * override both getters.
     */
    public int getViewWidth(){
        return 480;
    }

    public int getViewHeight(){
        return 640;
    }

    /**
     * Runs from onReady after the chain exists. It resizes and redraws the watermark for the
     * current preview size, then swaps the surface target: it detaches and releases the old one,
     * creates one on the view's current SurfaceTexture at preview size, enables it per
     * isFaceDetectEnabled, and attaches it.
     */
    public void rebuildFilters(){
        if(cosplayView == null) return;
        if(screenFilter != null) {
            screenFilter.setWidth(cosplayView.getPreviewWidth());
            screenFilter.setHeight(cosplayView.getPreviewHeight());
            screenFilter.drawWatermark();
        }
        // On the first run faceTrackTask is still null and is passed to removeTarget as is.
        filterGroup.removeTarget(faceTrackTask);
        if(faceTrackTask != null) faceTrackTask.release();
        faceTrackTask = new RenderTarget(renderer,cosplayView.getSurfaceTexture(),cosplayView.getPreviewWidth(),cosplayView.getPreviewHeight());
        faceTrackTask.setEnabled(isFaceDetectEnabled());
        filterGroup.addTarget(faceTrackTask);
    }
    public void onRendererReady(){

    }
    public void onStickerReady(){

    }
    /**
     * Subclasses can return false to create the surface target disabled.
     */
    public boolean isFaceDetectEnabled(){return true;}
    /**
     * The first call constructs the GlThread. Later calls, from a size change or a new surface,
     * post onReady again so the surface target is rebuilt for the current surface, and any
     * exception from that run is printed.
     */
    private void initRenderer() {
        if (renderer == null) {
            renderer = new GlThread(this, null);
        } else {
            renderer.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        onReady(renderer);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        //先要在gl线程中创建,故放到那边创建gl
        initRenderer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        initRenderer();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Detaches the surface target before the surface goes away. Returning false means the
        // TextureView does not release the SurfaceTexture itself.
        if (filterGroup == null) return false;
        //解除WindowSuface引用
        filterGroup.removeTarget(faceTrackTask);
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onReady(GlThread renderer) {
        onRendererReady();
        rebuildFilters();
        if(cosplayView != null) cosplayView.stopPreview();
    }

    @Override
    public PointF[] getFacePoints() {
        // Returns the landmarks array itself, so callers see later updates and in-place changes.
        return landmarks;
    }
    @Override
    public boolean hasFaceAction(int faceAction){
        // Always false when no tracker exists.
        return faceDetector != null && faceDetector.hasFaceAction(faceAction);
    }
    @Override
    public void onGlError(String msg){

    }
}
