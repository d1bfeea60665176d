/*
 * Camera-preview variant that converts each frame's tracked face points into render coordinates.
 * It builds an external texture, beauty, sticker and watermark chain sized from the CameraQuality
 * targets and the preview aspect ratio. Unlike ArCosplayHelper, the mapped points are not
 * bounds-checked, and any tracked face releases the view. setRenderSize forwards a new source size
 * to the external texture filter once that filter exists.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import android.graphics.PointF;
import android.hardware.Camera;

import cn.j.guang.ui.helper.cosplay.camera.params.CameraQuality;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.cosplay.filter.BeautyFilter;
import cn.j.guang.ui.helper.cosplay.filter.ExternalTextureFilter;
import cn.j.guang.ui.helper.cosplay.filter.FilterChain;
import cn.j.guang.ui.helper.cosplay.filter.StickerFilter2;
import cn.j.guang.ui.helper.cosplay.filter.WatermarkFilter2;
import cn.j.guang.ui.helper.cosplay.controller.PreviewHost;

/**
 * 连接视频流、gl滤镜 和 贴纸处理的调度者
 */
public class CameraCosplayHelper extends BaseCosplayHelper {
    /**
     * Receives the camera texture and is null until onRendererReady, so setRenderSize does nothing
     * before that.
     */
    private ExternalTextureFilter landmarkFilter;
    /**
     * The width is taken from targetHeight and the height from targetWidth. onRendererReady later
     * recomputes the height from the preview aspect.
     */
    protected int renderWidth = CameraQuality.targetHeight;
    protected int renderHeight = CameraQuality.targetWidth;
    protected Camera.Size previewSize;

    public CameraCosplayHelper(PreviewHost cosplayView) {
        super(cosplayView);
    }

    @Override
    public int getViewWidth() {
        return renderWidth;
    }

    @Override
    public int getViewHeight() {
        return renderHeight;
    }

    public void onPreviewFrame(byte[] data, Camera cam, boolean isFrontCamera) {
        try {
            if (previewSize == null)
                previewSize = cam.getParameters().getPreviewSize();

            // A front camera passes 3 and a back camera passes 1, together with the cached preview
            // size.
            int orientation = isFrontCamera ? 3 : 1;
            PointF[] pointFS = faceDetector.trackFacePoints(data, 3, previewSize.width, previewSize.height, orientation);
            if (pointFS == null) {
                landmarks = null;
                if (hasStickers()) cosplayView.setOrientation(0);
            } else {
                // Any face the tracker finds is accepted and releases the view, with no bounds
                // check.
                landmarks = mapLandmarks(pointFS, previewSize.width, previewSize.height, isFrontCamera);
                cosplayView.release();
            }
        } catch (Exception e) {
            // An exception is printed and landmarks keeps its previous value.
            e.printStackTrace();
        }
    }

    //把人脸点转换到视图的坐标系下
    public PointF[] mapLandmarks(PointF[] src, int w, int h, boolean isFrontCamera) {
        // Rotates, scales and shifts the first 106 points in place. For example, a 640x480 preview
        // and a 720x1280 render give scale = 0.75 and ratio = 960, which is not below 720. So
        // scale2 = 1.333 and gap2 = (960 - 720) / 2 = 120, and x' = x * 1.333 - 120 while y' = y *
        // 1.333.
        if (src == null) return null;
        float scale;
        for (int i = 0; i < 106; i++) {
            rotatePoint(src[i], w, h, isFrontCamera);
            scale = (float) h / w;
            float ratio = getViewHeight() * scale;
            float newY, newX;
            if (ratio < getViewWidth()) {
                // Taken when the render target is relatively wider. x is kept and y is shifted by
                // half of (width / scale - height).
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
     * In-place axis swap: x becomes h - y, and y becomes w - x for the front camera (a mirror) or
     * stays x for the back camera.
     */
    protected PointF rotatePoint(PointF p, int w, int h, boolean isFrontCamera) {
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
        // Builds the chain only once. Later ready calls keep the existing filters.
        if (filterGroup != null) {
            return;
        }
        int screenWidth = cosplayView.getPreviewWidth();//这个是preview的widght
        int screenHeight = cosplayView.getPreviewHeight();
        //高度按预览的宽高比计算
        renderWidth = CameraQuality.targetHeight;
        renderHeight = CameraQuality.targetWidth;
        // The height follows the preview aspect ratio. For example, a render width of 720 with a
        // 1080x2160 preview gives 720 / 0.5 = 1440.
        renderHeight = (int) (renderWidth / ((float) screenWidth / screenHeight));
        filterGroup = new FilterChain(getViewWidth(), getViewHeight());
        filterGroup.init(renderer, null, false);//gl执行线程
        // The source size comes from the swapped CameraQuality targets, and the filter forwards
        // into the chain it is first in.
        landmarkFilter = new ExternalTextureFilter(getViewWidth(), getViewHeight(),CameraQuality.targetHeight, CameraQuality.targetWidth);
        landmarkFilter.init(renderer, null, true);
        landmarkFilter.setNextFilter(filterGroup);
        filterGroup.addFilter(landmarkFilter);//把每个单独的滤镜加入到滤镜组
        BeautyFilter beautyFilter = new BeautyFilter(getViewWidth(), getViewHeight());
        beautyFilter.init(renderer, null, true);
        filterGroup.addFilter(beautyFilter);
        // Built without the helper reference that the other subclasses pass.
        stickerManager = new StickerFilter2(getViewWidth(), getViewHeight());
        stickerManager.init(renderer, null, false);
        filterGroup.addFilter(stickerManager);
        screenFilter = new WatermarkFilter2(cosplayView.getPreviewWidth(), cosplayView.getPreviewHeight());
        screenFilter.init(renderer, null, false);
        filterGroup.addFilter(screenFilter);
        // The view receives the external filter's SurfaceTexture at the render size.
        cosplayView.setSurfaceSize(landmarkFilter.getSurfaceTexture(), getViewWidth(), getViewHeight());
    }

    public void setRenderSize(int width, int height) {
          // Ignored until onRendererReady has created the filter.
          if(landmarkFilter != null) landmarkFilter.setSourceSize(width,height);
    }
}
