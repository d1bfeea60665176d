// Stand-in for the Magic camera/media recording library: whether the microphone can be opened now.
package com.media.capture;

public class CameraSupport {
    public static boolean isMicAvailable() {
        return com.media.recorder.CameraSupport.isMicAvailable();
    }
}
