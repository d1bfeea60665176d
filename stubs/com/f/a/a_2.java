// Stand-in for the camera support check of the camera library (short names): whether the device has a camera.
package com.f.a;

public class a_2 {
    public static boolean d() {
        return com.magic.camera.CameraSupport.isCameraSupported();
    }
}
