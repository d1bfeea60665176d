package cn.j.guang.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** The device's cameras for the camera screens: the ones added, and a shot that is a JPEG of what is in front of the lens. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /** The picture in front of the lens; none: a blank frame. */
    public static String lens;

    /** Adds cameras of these facings (Camera.CameraInfo.CAMERA_FACING_BACK, _FRONT). */
    public static void has(int... facings) {
        for (int facing : facings) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            addCameraInfo(Camera.getNumberOfCameras(), info);
        }
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        Bitmap front = lens == null ? Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888) : BitmapFactory.decodeFile(lens);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        front.compress(Bitmap.CompressFormat.JPEG, 90, o);
        jpeg.onPictureTaken(o.toByteArray(), null);
    }
}
