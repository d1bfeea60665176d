/*
 * Shows a camera preview on a SurfaceView and sets up the camera to fit it. A caller hands in an
 * opened Camera through changeCamera, optionally with a display angle. That call registers the
 * view as the holder's callback and reconfigures at once; the surface callbacks then reattach and
 * restart the preview. configureParameters chooses sizes through CameraHelper with a 960 target
 * and picks a continuous or auto focus mode. It then resizes the view to the preview's aspect
 * ratio at full screen width.
 */
package cn.j.guang.app.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.jalrevik.guang.utils.DialogUtils;

import java.util.List;
import java.util.regex.Pattern;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static final Pattern commaPattern = Pattern.compile(",");

    /**
     * Used to read the current orientation configuration and to show the permission dialog when
     * the preview cannot start.
     */
    private Context context;

    CameraHelper sizeMatcher = new CameraHelper();

    private Camera camera;
    /**
     * Degrees passed to setDisplayOrientation on each configureParameters call.
     */
    private int angle;
    private SurfaceHolder holder;

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        holder = getHolder();
        // 设置Surface不需要自己的维护缓冲区
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * A null camera is stored, but the method returns before registering. Calling surfaceChanged
     * directly applies the parameters without waiting for the surface to change.
     */
    public void changeCamera(Camera type) {

        this.camera = type;
        Logger.logVerbose("changeCamera", "is camera null -->" + (this.camera == null));
        if (this.camera == null) {
            return;
        }
        holder.addCallback(this);
        surfaceChanged(this.holder,0,0,0);
    }

    /**
     * Takes effect at the next configureParameters call, not immediately.
     */
    public void setAngel(int angel) {
        this.angle = angel;
    }
    /**
     * Like changeCamera(Camera), but sets the angle first, so the new orientation is applied in
     * this same call.
     */
    public void changeCamera(Camera type,int angel) {
        this.camera = type;
        Logger.logVerbose("changeCamera", angel+"is camera null -->" + (this.camera == null));
        if (this.camera == null) {
            return;
        }
        this.angle = angel;
        holder.addCallback(this);
        surfaceChanged(this.holder,0,0,0);
    }


    /**
     * Any exception from attaching the holder or starting the preview is logged and leads to the
     * camera permission dialog.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Logger.logVerbose("MySurfaceView", "surfaceCreated");

        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception e) {
            android.util.Log.e("MySurfaceView", "excep " + e.toString());
            DialogUtils.showCameraPermissionDialog(context);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.logVerbose("MySurfaceView", "surfaceDestroyed ");
    }

    /**
     * Ignores format, w and h, so changeCamera can pass zeros, and always works on the view's own
     * holder. The preview is stopped before parameters change; a failing stopPreview is only
     * logged. A failure while configuring leaves the preview stopped.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Logger.logVerbose("MySurfaceView", "surfaceChanged");
        // 如果预览不存在直接把
        if (this.holder.getSurface() == null) {
            Logger.logVerbose("---------", "surfaceChanged null");
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Logger.logVerbose("---------", "surfaceChanged stopPreview null");
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            configureParameters(parameters, isPortrait());
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.logVerbose("---------", "surfaceChanged fuzhi null " + e.toString());
        }
    }

    public boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void configureParameters(Camera.Parameters parameters,
                                    boolean portrait) {
        if (camera != null) {
            camera.setDisplayOrientation(angle);
        }

        // Index 1 of the pair is the preview size and index 0 the picture size; on null the camera
        // keeps its current sizes.
        List<Camera.Size> resolutions = sizeMatcher.selectSizes(parameters.getSupportedPreviewSizes(), parameters.getSupportedPictureSizes(), 960, 960);
        if (resolutions != null) {
            parameters.setPreviewSize(resolutions.get(1).width, resolutions.get(1).height);
            parameters.setPictureSize(resolutions.get(0).width, resolutions.get(0).height);
        }
        // Preference order is continuous picture, then continuous video, then auto; if none is
        // supported the focus mode is left as it was.
        if (parameters.getSupportedFocusModes()
                .contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (parameters.getSupportedFocusModes()
                .contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (parameters.getSupportedFocusModes()
                .contains(
                        Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // Height is screen width times preview width over preview height, treating the landscape
        // preview as rotated to portrait. Screen width 1080 with preview 1280x720 makes the view
        // 1080 by 1920.
        setLayoutParams(new FrameLayout.LayoutParams((int) ScreenUtils.getScreenWidth(),
                (int) (ScreenUtils.getScreenWidth() * parameters.getPreviewSize().width / parameters
                        .getPreviewSize().height)));
    }

    /**
     * Returns the display metrics of the application's resources, not of this view's context.
     */
    public DisplayMetrics getScreenWH() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = JcnApplication.getApp().getResources().getDisplayMetrics();
        return dm;
    }
}
