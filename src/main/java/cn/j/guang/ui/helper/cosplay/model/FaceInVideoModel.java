/*
 * Gson fills these public fields from the JSON "data" object, and each MakeupRes pairs triangle
 * vertex indexes with face points. getFolderName is not overridden, so foldername does not affect
 * resource paths.
 */
package cn.j.guang.ui.helper.cosplay.model;

import java.util.ArrayList;

/**
 * desc:人脸替换模型
 */
public class FaceInVideoModel extends BaseModel {
    public ArrayList<MakeupRes> triangles;
    public String video;
    public String skin;
    public String alpha;
    public String landmark;
    public int[][] pointindexarray;
    public String foldername;
    public int maxcount;

    public static class MakeupRes {
        public short[] vertexIndexes;
        public float[] alphaFacePoints;
    }

}
