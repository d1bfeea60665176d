// Stand-in for the SenseTime face SDK: face tracking in camera frames; there is no tracking model here, so it finds no face.
package com.sensetime.stmobile;

import com.sensetime.stmobile.model.STMobileFaceAction;

public class STFaceTrackingNative {
    /** Error code: the model could not be loaded. */
    public static final int ERROR_NO_MODEL = -1;

    public int createInstance(int config, String modelPath) {
        return ERROR_NO_MODEL;
    }

    public STMobileFaceAction[] trackFaceAction(byte[] image, int stride, int width, int height, int orientation) {
        return new STMobileFaceAction[0];
    }

    public void destroy() {
    }
}
