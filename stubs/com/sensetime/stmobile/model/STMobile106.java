// Stand-in for the SenseTime face SDK: the 106 landmarks of one face.
package com.sensetime.stmobile.model;

import android.graphics.PointF;

public class STMobile106 {
    private final PointF[] points;

    public STMobile106(PointF[] points) {
        this.points = points;
    }

    public PointF[] getFacePointsArray() {
        return points;
    }
}
