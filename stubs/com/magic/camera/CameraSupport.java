// Stand-in for the Magic camera/media recording library: whether the device has a camera.
package com.magic.camera;

import android.hardware.Camera;

public class CameraSupport {
    public static boolean isCameraSupported() {
        try {
            return Camera.getNumberOfCameras() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
