/*
 * Turns camera preview frames into face landmarks in render coordinates, builds the GL filter
 * chain for the AR preview, and downloads and unpacks sticker packages. onPreviewFrame runs the
 * tracker on a frame, then mapLandmarks and rotatePoint move the points into the view's coordinate
 * space and store them in the inherited landmarks field that getFacePoints returns.
 * onRendererReady is reached from the base onReady and builds the chain once. It sizes the view
 * height from the preview aspect ratio and adds external texture, beauty, sticker and watermark
 * filters. downloadTiezhi fetches a package, unpacks it natively and reports the result through
 * the RecordingHost.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.PointF;
import android.hardware.Camera;

import cn.j.guang.jnilib.Myjni;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.cosplay.filter.BeautyFilter;
import cn.j.guang.ui.helper.cosplay.filter.ExternalTextureFilter;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.StickerFilter2;
import cn.j.guang.ui.helper.cosplay.filter.WatermarkFilter2;
import cn.j.guang.ui.helper.cosplay.controller.RecordingHost;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.cos.ArTiezhiEntity;
import cn.j.hers.business.util.ArDownloader;

import java.io.File;

/**
 * 连接视频流、gl滤镜 和 贴纸处理的调度者
 */
public class ArCosplayHelper extends BaseCosplayHelper {

    /**
     * The width stays at 480. The height default is replaced in onRendererReady by 480 divided by
     * the preview aspect ratio. For example, a 1080x1920 preview gives 480 / 0.5625 = 853.
     */
    public int viewWidth = 480;
    public int viewHeight = 854;
    /**
     * Read from the camera parameters on the first frame and reused for every later frame.
     */
    private Camera.Size previewSize;
    /**
     * Same object the base class stores as cosplayView, kept here as RecordingHost so the download
     * callbacks can call setAudioPath and setOutputPath on it.
     */
    private RecordingHost arView;

    public ArCosplayHelper(RecordingHost arView) {
        super(arView);
        this.arView = arView;
    }
    @Override
    public int getViewWidth() {
        return viewWidth;
    }

    @Override
    public int getViewHeight() {
        return viewHeight;
    }

    public void onPreviewFrame(byte[] data, Camera cam, boolean isFrontCamera) {
        try {
            if (previewSize == null)
                previewSize = cam.getParameters().getPreviewSize();

            // A front camera passes 3 and a back camera passes 1. The tracker also gets the
            // preview dimensions and a fixed 3.
            int orientation = isFrontCamera ? 3 : 1;
            PointF[] pointFS = faceDetector.trackFacePoints(data, 3, previewSize.width, previewSize.height, orientation);
            // When no face is found, landmarks is cleared, and the view gets setOrientation(0)
            // only if stickers are loaded.
            if (pointFS == null) {
                landmarks = null;
                if (hasStickers()) cosplayView.setOrientation(0);
            } else {
                landmarks = mapLandmarks(pointFS, previewSize.width, previewSize.height, isFrontCamera);//人脸点超出边界则返回空
                // Only a fully in-bounds set of points releases the view. A set with an
                // out-of-bounds point is handled exactly like no face.
                if(landmarks != null){
                    cosplayView.release();
                } else {
                    if (hasStickers()) cosplayView.setOrientation(0);
                }
            }
        } catch (Exception e) {
            // Any exception from the camera parameters, the tracker or the mapping is printed and
            // the frame is skipped. If mapLandmarks threw, landmarks keeps its previous value.
            e.printStackTrace();
        }
    }

    /**
     * Transforms the first 106 points of src in place and returns the same array. Each point is
     * rotated into the portrait frame, checked against the base 480x640 bounds, then scaled and
     * shifted into view space. It returns null at the first rotated point that falls outside, and
     * points before it stay transformed.
     */
    public PointF[] mapLandmarks(PointF[] src, int w, int h, boolean isFrontCamera) {
        if (src == null) return null;
        for (int i = 0; i < 106; i++) {
            rotatePoint(src[i], w, h, isFrontCamera);
            //关键点出界则返回空
            if(!isInsideBounds(src[i])){
                return null;
            }
            // Example for a 640x480 preview and a 480x853 view: scale = 0.75 and ratio = 853 *
            // 0.75 = 639.75, which is not below 480. So scale2 = 1.333 and gap2 = (639 - 480) / 2
            // = 79 by integer division, giving x' = x * 1.333 - 79 and y' = y * 1.333.
            float scale = (float) h / w;
            float ratio = getViewHeight() * scale;
            float newY, newX;
            if (ratio < getViewWidth()) {
                // This branch is taken when the view is relatively wider. x is kept and y is
                // shifted up by half the surplus height; the int cast and integer division drop
                // any fraction.
                float gap = (((int) ((float) getViewWidth() / scale)) - getViewHeight()) / 2;
                newX = src[i].x;
                newY = src[i].y - gap;
            } else {
                float scale2 = ratio / getViewWidth();
                float gap2 = (((int) ratio) - getViewWidth()) / 2;
                newX = src[i].x * scale2 - gap2;
                newY = src[i].y * scale2;
            }
            src[i].x = newX;
            src[i].y = newY;
        }
        //镜像修复顺序
        if (isFrontCamera) FaceTracker.reorderFacePoints(src);
        return src;
    }

    /**
     * Swaps the axes in place and returns the same object. x becomes h - y. y becomes w - x for
     * the front camera, which also mirrors the point, and stays x otherwise. For example, with w =
     * 640 and h = 480, the point (100, 50) becomes (430, 100) on the back camera and (430, 540) on
     * the front.
     */
    public PointF rotatePoint(PointF p, int w, int h, boolean isFrontCamera) {
        float oldx = p.x;
        p.x = h - p.y;
        if (isFrontCamera) {
            p.y = w - oldx;
        } else {
            p.y = oldx;
        }
        return p;
    }

    @Override
    public void onRendererReady() {
        // The chain is built only on the first ready call. Later calls leave every filter as it
        // is.
        if (null == this.filterGroup) {
            int screenWidth = this.cosplayView.getPreviewWidth();
            int screenHeight = this.cosplayView.getPreviewHeight();
            float aspectRatio = ((float) screenWidth) / ((float) screenHeight);
            this.viewHeight = (int) (((float) this.viewWidth) / aspectRatio);
            this.filterGroup = new FilterChain(getViewWidth(), getViewHeight());
            this.filterGroup.init(this.renderer, null, false);
            BeautyFilter beautyFilter = new BeautyFilter(getViewWidth(), getViewHeight());
            // Whitening is set to zero before the filter is initialised.
            beautyFilter.setWhitenLevel(0.0f);
            beautyFilter.init(this.renderer, null, true);
            // The external texture filter takes a fixed 480x640 source size, independent of the
            // measured preview size.
            ExternalTextureFilter externalTextureFilter = new ExternalTextureFilter(getViewWidth(), getViewHeight(), 480, 640);
            externalTextureFilter.init(this.renderer, null, true);
            this.stickerManager = new StickerFilter2(getViewWidth(), getViewHeight(), this);
            this.stickerManager.init(this.renderer, null, false);
            // The watermark filter is sized to the on-screen preview rather than to the render
            // size used by the other filters.
            this.screenFilter = new WatermarkFilter2(this.cosplayView.getPreviewWidth(), this.cosplayView.getPreviewHeight());
            this.screenFilter.init(this.renderer, null, false);
            // The external texture filter both forwards to the chain and is its first member. The
            // beauty, sticker and watermark filters are added after it, in that order.
            externalTextureFilter.setNextFilter(this.filterGroup);
            this.filterGroup.addFilter(externalTextureFilter);
            this.filterGroup.addFilter(beautyFilter);
            this.filterGroup.addFilter(this.stickerManager);
            this.filterGroup.addFilter(this.screenFilter);
            // Hands the external filter's SurfaceTexture to the view together with the render
            // size.
            this.cosplayView.setSurfaceSize(externalTextureFilter.getSurfaceTexture(), getViewWidth(), getViewHeight());
        }
    }

    /**
     * Wraps the URL and size in an entity and downloads with a progress callback that does
     * nothing. Both a failed download and a failed unpack send the URL back through setAudioPath.
     * Only a successful unpack reports the unpacked folder through setOutputPath.
     */
    public void downloadTiezhi(final String url, long fileSize) {
        final ArTiezhiEntity tiezhiEntity = new ArTiezhiEntity();
        tiezhiEntity.downloadUrl = url;
        tiezhiEntity.downloadSize = fileSize;
        ArDownloader.downloadFile(JcnBizApplication.getAppContext(), tiezhiEntity.downloadUrl, "", true, new ArDownloader.DownloadCallback() {
            @Override
            public void onFailure() {
                arView.setAudioPath(url);
            }

            @Override
            public void onProgress2(int progress, int total) {


            }

            @Override
            public void onComplete2(File file) {
                //下载完成，解压到指定位置
                if (unzipTiezhi(tiezhiEntity)) {
                    arView.setOutputPath(tiezhiEntity.getLocalUnzipFile().getAbsolutePath());
                } else {//解压失败
                    arView.setAudioPath(url);
                }
            }
        }, 1);
    }

    /**
     * 解压贴纸资源包
     */
    private boolean unzipTiezhi(final ArTiezhiEntity tiezhi) {
        // Clears the entity's unzipping flag, then decrypts the cached download into the unzip
        // location natively. Only a return code of 0 counts as success.
        tiezhi.setUnzipping(false);
        int result = Myjni.decryptFiles(tiezhi.getLocalCacheFile(), tiezhi.getLocalUnzipFile());
        return result == 0;
    }
}
