// Stand-in for the SenseTime face SDK: face detection in a still image; there is no detection model here, so it finds no face.
package com.sensetime.stmobile;

import com.sensetime.stmobile.model.STMobile106;

public class STFaceDetectionNative {
    /** Error code: the model could not be loaded. */
    public static final int ERROR_NO_MODEL = -1;

    public int createInstance(int config, String modelPath) {
        return ERROR_NO_MODEL;
    }

    public STMobile106[] detect(byte[] image, int format, int width, int height, int orientation) {
        return new STMobile106[0];
    }

    public void destroy() {
    }
}
