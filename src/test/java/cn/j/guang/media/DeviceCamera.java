/*
 * A Robolectric shadow of Camera. has registers camera infos, and takePicture builds the JPEG
 * passed to the jpeg callback. The shot fits the image file named by lens into an upright frame of
 * the current picture size. It then rotates that frame by minus the opened camera's mounted angle
 * to give the sensor's frame. has must run before the app opens a camera, and lens is read at each
 * shot.
 */
package cn.j.guang.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The device's cameras for the camera screens: the ones added, mounted as a phone's (the back one at 90, the front at
 * 270), and a shot that is a JPEG of the landscape frame of the picture size that such a sensor gives of what is in
 * front of the lens.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /** The picture in front of the lens; none: a blank frame. */
    public static String lens;

    /** Adds cameras of these facings (Camera.CameraInfo.CAMERA_FACING_BACK, _FRONT). */
    public static void has(int... facings) {
        for (int facing : facings) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            // getNumberOfCameras is the count added so far, so each camera takes the next id:
            // has(BACK, FRONT) gives ids 0 and 1.
            addCameraInfo(Camera.getNumberOfCameras(), info);
        }
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        Camera.Size size = getParameters().getPictureSize();
        // the frame as the user holding the phone upright sees it, the lens picture fitted into it
        Bitmap upright = Bitmap.createBitmap(size.height, size.width, Bitmap.Config.ARGB_8888);
        if (lens != null) {
            Bitmap front = BitmapFactory.decodeFile(lens);
            Matrix fit = new Matrix();
            fit.setRectToRect(new RectF(0, 0, front.getWidth(), front.getHeight()), new RectF(0, 0, size.height, size.width), Matrix.ScaleToFit.CENTER);
            new Canvas(upright).drawBitmap(front, fit, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        // the sensor's frame: turned back by the angle that it is mounted at
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getLastOpenedCameraId(), info);
        Matrix mounted = new Matrix();
        mounted.setRotate(-info.orientation);
        // A -90 rotation turns that 1200x1600 upright frame back into the 1600x1200 sensor frame.
        // The front camera's -270 also yields 1600x1200.
        Bitmap frame = Bitmap.createBitmap(upright, 0, 0, size.height, size.width, mounted, true);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, o);
        jpeg.onPictureTaken(o.toByteArray(), null);
    }
}
