/*
 * Still-photo variant. loadPhotoWithMakeup reads a makeup model and decodes the photo on a
 * background executor, records the bitmap size as the render size, and has the EffectHost draw it.
 * On the GL thread, onRendererReady builds warp, beauty, sticker and watermark filters around that
 * bitmap. onReady then registers the pending bitmap callback and applies the makeup folder as a
 * sticker package. detectFromBitmap stores landmarks in photo pixels, checked against the photo
 * size. saveMirroredPhoto flips a bitmap vertically and caches it to a file.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.BitmapDecodeOptions;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.cosplay.filter.BeautyFilter;
import cn.j.guang.ui.helper.cosplay.filter.FaceWarpFilter;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.StickerFilter2;
import cn.j.guang.ui.helper.cosplay.filter.WatermarkFilter2;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.guang.ui.helper.cosplay.controller.EffectHost;
import cn.j.guang.ui.helper.cosplay.controller.PreviewHost;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;
import cn.talrolor.hers.business.JcnBizApplication;

import java.io.File;

/**
 * 连接图片、gl滤镜 和 贴纸处理的调度者
 */
public class PhotoCosplayHelper extends BaseCosplayHelper {

    /**
     * Held until onReady, because the surface target it is registered on only exists after
     * rebuildFilters.
     */
    private RenderTarget.BitmapCallback pendingListener;
    /**
     * Filled from the decoded bitmap. These values serve as both the render size and the landmark
     * bounds, and stay zero until decoding finishes.
     */
    private int photoWidth;
    private int photoHeight;
    private int viewWidth = 480;
    private int viewHeight = 854;
    /**
     * loadPhotoWithMakeup stores the makeup resource folder here, and onReady applies it as a
     * sticker package.
     */
    private String photoPath;
    private String photoName;
    private Bitmap photoBitmap;
    public PhotoCosplayHelper() {
        super();
        // The base no-argument constructor creates no tracker, so one is made here. cosplayView
        // stays null until setCosplayView.
        faceDetector = new FaceTracker(JcnApplication.getAppContext());
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPendingListener(RenderTarget.BitmapCallback listener){
        this.pendingListener = listener;
    }

    public void setPhotoPath(String path){
        photoPath = path;
    }

    public void setCosplayView(PreviewHost cosplayView){
           this.cosplayView =cosplayView;
    }
    @Override
    protected boolean isInsideBounds(PointF p){
        // Same check as the base class, inclusive on edges, but against the photo's own size.
        if(p == null) return false;
        if(p.x > photoWidth) return false;
        if(p.x < 0) return false;
        if(p.y > photoHeight) return false;
        if(p.y < 0) return false;
        return true;
    }
    /**
     * Reads interleaved x and y values: point i comes from indices 2i and 2i+1, so 212 floats fill
     * 106 points. It returns null as soon as any point lies outside the photo.
     */
    private PointF[] convertLandmarks(float[] points,int width,int height) {
        if (points == null) return null;
        PointF[] pointS = new PointF[106];
        for (int i = 0; i < 106; i++) {
            pointS[i] = new PointF();
            pointS[i].x = points[i * 2];
            pointS[i].y = points[i * 2 + 1];
            if(!isInsideBounds(pointS[i])){
                return null;
            }
        }
        return pointS;
    }
    public void detectFromBitmap(Bitmap bm){
        // A null bitmap, or one under 240 px on either side, triggers setOrientation(1) and
        // returns with landmarks unchanged.
        if(bm == null || bm.getWidth() < 240 || bm.getHeight() < 240){
            if(hasView()) getPhotoView().setOrientation(1);
            return;
        }
        updateScale();
        try{
            // Detection runs with argument 0, and the result is converted to a flat float array
            // before use.
            float[] points =  com.sensetime.stmobile.a.d_2.a(faceDetector.detectFacePoints(bm, 0));
            // Results are stored only while a view is attached. Without one, landmarks is left
            // unchanged.
            if(hasView()){
                // No face and an out-of-bounds face both trigger setOrientation(0) with landmarks
                // left null. An in-bounds face releases the view.
                if(points == null){
                    getPhotoView().setOrientation(0);
                    landmarks = null;
                }else{
                    landmarks = convertLandmarks(points,bm.getWidth(),bm.getHeight());
                    if(landmarks == null){
                        getPhotoView().setOrientation(0);
                    }else{
                        getPhotoView().release();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getViewWidth() {
        return photoWidth;
    }

    @Override
    public int getViewHeight() {
        return photoHeight;
    }

    /**
     * viewHeight becomes viewWidth divided by the preview aspect ratio.
     */
    private void updateScale(){
        float aspectRatio = (float)cosplayView.getPreviewWidth() / (float) cosplayView.getPreviewHeight();
        viewHeight = (int) (viewWidth / aspectRatio);
    }

    @Override
    public void onRendererReady() {
        // Unlike the camera helpers, it rebuilds the chain whenever a view is attached. It returns
        // early only when a chain exists and no view is set.
        if (filterGroup != null && !hasView()) return;
        updateScale();
        // The chain is sized to the preview, while the filters inside it use the photo size.
        filterGroup = new FilterChain(cosplayView.getPreviewWidth(), cosplayView.getPreviewHeight());
        filterGroup.init(renderer, null, false);//gl执行线程

        BeautyFilter beautyFilter = new BeautyFilter(getViewWidth(), getViewHeight());
        beautyFilter.init(renderer, null, true);

        // The photo bitmap is given to the warp filter, with the photo size as both its render and
        // source size.
        FaceWarpFilter warpFilter = new FaceWarpFilter(getViewWidth(),getViewHeight(),getViewWidth(),getViewHeight());
        warpFilter.setBitmap(photoBitmap);
        warpFilter.init(renderer,null,true);

        stickerManager = new StickerFilter2(getViewWidth(), getViewHeight(),this);
        stickerManager.init(renderer, null, false);

        screenFilter = new WatermarkFilter2(cosplayView.getPreviewWidth(), cosplayView.getPreviewHeight());
        screenFilter.init(renderer, null, false);

        // Warp is added first, then beauty, sticker and watermark.
        filterGroup.addFilter(warpFilter);
        filterGroup.addFilter(beautyFilter);
        filterGroup.addFilter(stickerManager);
        filterGroup.addFilter(screenFilter);
        // Passes no SurfaceTexture because the photo is supplied as a bitmap rather than through a
        // camera texture.
        cosplayView.setSurfaceSize(null, getViewWidth(), getViewHeight());
    }

    @Override
    public void onReady(GlThread renderer) {
        // The base builds the chain and surface target first, so the callback and the stickers
        // below find them in place.
        super.onReady(renderer);
        setTaskListener(pendingListener);
        applyStickerPackage(photoPath);
    }

    public void loadPhotoWithMakeup(final String photoPath,final String resDir){
        // Each failure is reported to the view with its own setAlpha code: 1 for a missing
        // argument, 2 for no model, 3 for a missing file, 4 for a null decode and 5 for an
        // exception.
        if (TextUtils.isEmpty(photoPath) || TextUtils.isEmpty(resDir)) {
            getPhotoView().setAlpha(1);
            return;
        }
        // The resource folder is stored before the background work starts, for onReady to apply as
        // a sticker package.
        setPhotoPath(resDir);
        //加载妆容配置
        JcnBizApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MakeupModel model = loadMakeupModel(resDir);
                if (model == null) {
                    getPhotoView().setAlpha(2);
                    return;
                }
                File photoFile = new File(photoPath);
                if (!photoFile.exists()) {
                    getPhotoView().setAlpha(3);
                    return;
                }
                try {
                    // Decoding uses 720x720 options.
                    Bitmap bitmap = ImageUtils.decodeBitmap(photoFile.getAbsolutePath(), new BitmapDecodeOptions(720, 720));
                    if (bitmap == null) {
                        getPhotoView().setAlpha(4);
                    } else {
                        // The render size becomes the actual bitmap size, written on the executor
                        // thread.
                        viewHeight = bitmap.getHeight();
                        viewWidth = bitmap.getWidth();
                        photoWidth = viewWidth;
                        photoHeight = viewHeight;
                        // The display height comes from the model's aspect ratio, not the
                        // bitmap's. For example, a 3:4 model on a 1080-wide screen is drawn 1080 x
                        // 1440.
                        float bitmapScale = ((float) model.width) / ((float) model.height);
                        int screen = (int) ScreenUtils.getScreenWidth();
                        photoBitmap = bitmap;
                        getPhotoView().drawBitmap(bitmap, screen, (int) (((float) screen) / bitmapScale));
                    }

                } catch (Exception e) {
                    getPhotoView().setAlpha(5);
                }
            }
        });
    }

    /**
     * Flips the bitmap vertically and recycles the input, so the caller must not use it
     * afterwards. The copy is saved under the cache folder named by the current millisecond time,
     * then recycled. photoName is set last.
     */
    public void  saveMirroredPhoto(Bitmap bitmap){
        // 先上下翻转并保存拍摄的照片文件
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        Bitmap mirrorBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        bitmap.recycle();
        //保存到本地
        String name = String.valueOf(System.currentTimeMillis());
        ImageUtils.saveBitmap(mirrorBitmap, ImageUtils.buildCachePath("hers/ar_photo_cache",name));
        if(mirrorBitmap != null && !mirrorBitmap.isRecycled()) mirrorBitmap.recycle();
        photoName = name;
    }

    private EffectHost getPhotoView(){
        // Requires the attached view to be an EffectHost.
        return (EffectHost) cosplayView;
    }

    private boolean hasView(){
        return cosplayView != null;
    }

    @Override
    public void onStickerReady(){
        super.onStickerReady();
        // Requests a render after new sticker layers are installed, so the still photo is redrawn
        // with them.
        if(filterGroup != null) filterGroup.requestRender();
    }
}
