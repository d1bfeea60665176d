package cn.j.guang.ui.helper.cosplay.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ShapeModel extends BaseModel {
    public String foldername;
    public int maxcount;
    public List<List<Integer>> pointindexarray;

    @Override
    public String getFolderName() {
        return TextUtils.isEmpty(foldername) ? super.getFolderName() : foldername;
    }

    /**
     * Returns null when pointindexarray is null or empty. Otherwise the returned value holds the
     * points of every inner list, in order.
     */
    public List<Integer> getPoints() {
        List<Integer> allPoints = new ArrayList<>();
        if (pointindexarray != null && pointindexarray.size() > 0) {
            for (int i = 0, len = pointindexarray.size(); i < len; i++) {
                List<Integer> points = pointindexarray.get(i);
                if (points != null) {
                    allPoints.addAll(points);
                }
            }
        } else {
            return null;
        }
        return allPoints;
    }
}
