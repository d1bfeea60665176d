package cn.j.guang.ui.helper.cosplay.face;

import android.graphics.PointF;

/**
 * Interface to get data from track Face .
 */
public interface FaceActionSource {

    /**
     * Returns null when no face is currently tracked.
     */
    PointF[] getFacePoints();

    /**
     * True only if the latest tracked face carries every flag bit set in action; false when no
     * face is tracked.
     */
    boolean hasFaceAction(int action);
}
