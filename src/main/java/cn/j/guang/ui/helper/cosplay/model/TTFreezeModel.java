/*
 * Freeze-frame effect data. Gson fills frames and locations from "data", and parseSelf rereads
 * timePoints and timeShow from the outer JSON. During playback getDwTime measures from the
 * timeShow start, and polling isCapture with that time reports each time point once by advancing
 * timePointIndex, so resetTimePointIndex must run before a replay.
 */
package cn.j.guang.ui.helper.cosplay.model;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

public class TTFreezeModel extends TTBaseModel {
    private int[] timePoints;

    private int[] timeShow;
    private int frames;
    private int frameDuration;
    private float[] mountRoiLoc;

    public static final String MOUNT_PNG = "mount_000.png";

    private float[][] picLocs;

    public int[] getTimePoints() {
        return timePoints;
    }

    public void setTimePoints(int[] timePoints) {
        this.timePoints = timePoints;
    }

    public int[] getTimeShow() {
        return timeShow;
    }

    public void setTimeShow(int[] timeShow) {
        this.timeShow = timeShow;
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    public float[] getMountRoiLoc() {
        return mountRoiLoc;
    }

    public void setMountRoiLoc(float[] mountRoiLoc) {
        this.mountRoiLoc = mountRoiLoc;
    }

    public float[][] getPicLocs() {
        return picLocs;
    }

    public void setPicLocs(float[][] picLocs) {
        this.picLocs = picLocs;
    }

    public int getPicLocsSize() {
        // Assumes every row is as long as the first: 3 rows of 4 give 12.
        int size = 0;
        if (picLocs != null && picLocs.length > 0) {
            size = picLocs.length * picLocs[0].length;
        }
        return size;
    }

    public float[] getFlatPicLocs() {
        float[] picLocs2;
        if (picLocs != null) {
            int size = getPicLocsSize();
            picLocs2 = new float[size];
        } else {
            return new float[0];
        }
        int index = 0;
        // Copies row by row, so with equal rows, row i, column j lands at i * rowLength + j.
        for (int i = 0; i < picLocs.length; i++) {
            for (int j = 0; j < picLocs[i].length; j++) {
                picLocs2[index++] = picLocs[i][j];
            }
        }
        return picLocs2;
    }

    private int timePointIndex = 0;

    /**
     * 注意:此方法需要时间点有序
     */
    public boolean isCapture(long dwTime) {
        boolean isCapture = false;
        // At most one point is reported per call: with timePoints [1000, 2000], dwTime 500 gives
        // false, 1200 true, 1300 false, 2100 true, then false until reset.
        if (timePoints != null && timePoints.length > 0) {
            if (timePointIndex < timePoints.length) {
                if (dwTime >= timePoints[timePointIndex]) {
                    timePointIndex++;
                    isCapture = true;
                }
            }
        }
        return isCapture;
    }

    public void resetTimePointIndex() {
        timePointIndex = 0;
    }

    @Override
    public void parseSelf(JSONObject json) {
        try {
            // Both reads share one try, so if timePoints throws, timeShow keeps whatever Gson set.
            timePoints = parseArray("timePoints", json);
            timeShow = parseArray("timeShow", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getStartShowTime() {
        // The start needs one entry but the end needs two, so timeShow [300] gives start 300 and
        // end 0.
        if (timeShow != null && timeShow.length > 0) {
            return timeShow[0];
        }
        return 0;
    }

    public int getEndShowTime() {
        if (timeShow != null && timeShow.length > 1) {
            return timeShow[1];
        }
        return 0;
    }

    @Override
    public long getDwTime(long startTime) {
        // Counts from the timeShow start instead of the timeRange start the base class uses.
        return SystemClock.elapsedRealtime() - startTime - getStartShowTime();
    }

}
