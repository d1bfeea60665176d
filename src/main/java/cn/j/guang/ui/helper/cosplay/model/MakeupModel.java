/*
 * Makeup effect data filled by Gson from "data": frame count, size, timing and per-triangle
 * resources.
 */
package cn.j.guang.ui.helper.cosplay.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class MakeupModel extends BaseModel {
    public int frames;
    public int width;
    public int height;
    public int frameDuration;
    public String foldername;
    public int looping;
    public ArrayList<MakeupRes> triangles;
    public int resloadtype;
    public int maxcount;

    @Override
    public String getFolderName() {
        // Prefers foldername from the data and falls back to the base folderName when it is null
        // or empty; getResPath and getKey use this.
        return TextUtils.isEmpty(foldername) ? super.getFolderName() : foldername;
    }

    public static class MakeupRes {
        public float[] loc;
        public String res;
        public short[] vertexIndexes;
        public float[] resFacePoints;
    }
}
