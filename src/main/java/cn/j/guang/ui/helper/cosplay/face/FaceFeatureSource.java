package cn.j.guang.ui.helper.cosplay.face;

/**
 * Interface to get data from detect Face Feature .
 */
public interface FaceFeatureSource {

    /**
     * Feature values from face detection.
     */
    float[] getValues();
}
