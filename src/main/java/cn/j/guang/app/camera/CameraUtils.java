/*
 * Static camera helpers: a check for mounted external storage, layering of one bitmap over
 * another, and the display rotation for a camera preview, worked out from the screen rotation and
 * the sensor orientation.
 */
package cn.j.guang.app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;

import cn.j.guang.library.util.Logger;

public class CameraUtils {
    private static CameraUtils instance;

    //判断SDCard是否存在
    public static boolean isSdCardMounted() {
        // True only when the state is exactly MEDIA_MOUNTED, so a read-only mount gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
    }

    /**
     * The result has bmp's size. target is drawn first at (x, y) and bmp on top at the origin, so
     * opaque pixels of bmp cover target. Returns null if either input is null.
     */
    public static Bitmap overlayBitmap(Bitmap bmp, Bitmap target, int x, int y) {
        if (bmp == null || target == null) {
            return null;
        }
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int width = target.getWidth();
        int height = target.getHeight();
        Bitmap dst = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        if (dst == null) {
            return null;
        }
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(target, x, y, null);
        canvas.drawBitmap(bmp, 0, 0, null);
        canvas.save();
        canvas.restore();
        return dst;
    }

    /**
     * context must be an Activity, or the cast throws.
     */
    public static int calculateRotation(int cameraID, Context context, Camera.CameraInfo cameraInfo) {
        int degree = 0;
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        int result;
        int relateAngle = 0;
        // Only an ID equal to CAMERA_FACING_FRONT takes this path, which subtracts the summed
        // angle from 360. Example: orientation 270 at ROTATION_90 gives (270+90)%360 = 0 and
        // result 0; at ROTATION_0 it gives 270 and result 90.
        if (cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            relateAngle = (cameraInfo.orientation + degree) % 360;
            result = (360 - relateAngle) % 360;
            Logger.logVerbose("angel front ", "  -->" + result);
        } else {
            // Adding 360 keeps the value non-negative before the modulo: orientation 0 at
            // ROTATION_270 gives 90, orientation 90 at ROTATION_0 gives 450 % 360 = 90.
            relateAngle = cameraInfo.orientation - degree + 360;
            result = relateAngle % 360;
            Logger.logVerbose("angel back ", "  -->" + result);
        }
        return result;
    }
}
