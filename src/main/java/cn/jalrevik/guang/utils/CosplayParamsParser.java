/*
 * Turns a resource directory's params.txt into GL render layers and model objects for face
 * effects. parseStickPackage reads the JSON, indexes the top-level "filterlist" entries by name,
 * then walks the first section's list of names in order, building one layer per entry and grouping
 * runs of stickers. loadFittingModel and loadFaceInVideoModel instead scan the top-level
 * filterlist for the first entry of one type. readPointArrays and readFloatArrays read
 * comma-separated text files line by line through parsePoints and parseFloat3. Every model gets
 * the directory as its resDir, so later file lookups resolve against the same folder.
 */
package cn.jalrevik.guang.utils;

import android.graphics.PointF;
import android.text.TextUtils;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.filter.FaceInVideoLayer;
import cn.j.guang.ui.helper.cosplay.filter.MakeupBlendFilter;
import cn.j.guang.ui.helper.cosplay.filter.MakeupFilter;
import cn.j.guang.ui.helper.cosplay.filter.MakeupLayer;
import cn.j.guang.ui.helper.cosplay.filter.MakeupTextureFilter;
import cn.j.guang.ui.helper.cosplay.filter.ShapeChangeLayer;
import cn.j.guang.ui.helper.cosplay.filter.StickerFilter;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.j.guang.ui.helper.cosplay.model.FaceInVideoModel;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;
import cn.j.guang.ui.helper.cosplay.model.ShapeModel;
import cn.j.guang.ui.helper.cosplay.model.StickPackage;
import cn.j.guang.ui.helper.cosplay.model.StickerModel;
import cn.j.hers.business.util.UrlSigner;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CosplayParamsParser {

    /**
     * Layers are added in the order the section lists filter names, and each gets the same
     * faceSource and w/h size. Example: names [dsticker A, dsticker B, makeup M, dsticker C] give
     * StickerFilter{A,B}, MakeupLayer{M}, StickerFilter{C}.
     */
    public static StickPackage parseStickPackage(String res_Path, int w, int h, FaceActionSource faceSource) {
        StickPackage sp = new StickPackage();
        String paramsPath = new File(res_Path, "params.txt").getAbsolutePath();
        String params = FileUtils.readText(paramsPath);
        ArrayList<GlFilter> glLayers = new ArrayList<>();
        Gson gson = new Gson();
        JSONObject json = null;
        // If params.txt cannot be parsed as JSON, the caller still gets a package: its layer list
        // is empty, and duration and tips keep their default values.
        try {
            json = new JSONObject(params);
        }catch (Exception e){
            e.printStackTrace();
            sp.glLayers = glLayers;
            return sp;
        }
        JSONArray filters = json.optJSONArray("filterlist");
        // Filter definitions are looked up by their "name" field. If two definitions share a name,
        // the later one replaces the earlier one in this map.
        Map<String, JSONObject> filterMap = new HashMap<>();
        for (int i = 0; i < filters.length(); ++i) {
            JSONObject filterJSON = filters.optJSONObject(i);
            filterMap.put(filterJSON.optString("name"), filterJSON);
        }
        JSONArray sections = json.optJSONArray("sections");
        // Only the first section is read. Its tips and duration become the package's tips and
        // duration.
        JSONObject section = sections.optJSONObject(0);
        String tipText = section.optString("tips");
        int sectionDuration = section.optInt("duration");
        JSONArray filterNames = section.optJSONArray("filterlist");
        // This flag is true while the previous entry was a dsticker. It lets a run of consecutive
        // stickers share one StickerFilter and one list.
        boolean preStickIsSticker = false;
        ArrayList<StickerModel> stickers = null;
        for (int j = 0; j < filterNames.length(); ++j) {
            String filterName = filterNames.optString(j);
            JSONObject filterJSON = filterMap.get(filterName);
            String type = filterJSON.optString("type");
            JSONObject dataJSON = filterJSON.optJSONObject("data");
            String dataText = dataJSON.toString();
            // The model class chosen is decided by the "type" string. A type that matches no
            // branch adds no layer and leaves preStickIsSticker unchanged, so a dsticker after it
            // still joins the earlier sticker group.
            if ("shapechange".equals(type)) {
                ShapeModel sm = gson.fromJson(dataText, ShapeModel.class);
                sm.resDir = res_Path;
                glLayers.add(new ShapeChangeLayer(sm, faceSource, w, h));
                preStickIsSticker = false;
            } else if ("dsticker".equals(type)) {
                // The first sticker of a run creates a new list and one StickerFilter that is
                // given that list. Later stickers in the run are added to the same list object,
                // and no further filter is created.
                if (!preStickIsSticker) {
                    stickers = new ArrayList<>();
                    StickerModel sm = gson.fromJson(dataText, StickerModel.class);
                    sm.resDir = res_Path;
                    stickers.add(sm);
                    glLayers.add(new StickerFilter(stickers, faceSource, res_Path, w, h));
                    preStickIsSticker = true;
                } else {
                    StickerModel sm = gson.fromJson(dataText, StickerModel.class);
                    sm.resDir = res_Path;
                    stickers.add(sm);
                }
            } else if ("makeup".equals(type)) {
                MakeupModel mm = gson.fromJson(dataText, MakeupModel.class);
                mm.resDir = res_Path;
                glLayers.add(new MakeupLayer(mm, faceSource, w, h));
                // Every non-sticker branch clears the flag, so the next dsticker starts a new
                // StickerFilter.
                preStickIsSticker = false;
            } else if ("makeup_affine".equals(type)) {
                MakeupModel mpm = gson.fromJson(dataText, MakeupModel.class);
                mpm.resDir = res_Path;
                glLayers.add(new MakeupTextureFilter(mpm, faceSource, w, h));
                preStickIsSticker = false;
            } else if ("celebrity".equals(type)) {
                MakeupModel mp = gson.fromJson(dataText, MakeupModel.class);
                mp.resDir = res_Path;
                glLayers.add(new MakeupFilter(mp, faceSource, w, h));
                preStickIsSticker = false;
            } else if ("fitting".equals(type)) {
                MakeupModel mp = gson.fromJson(dataText, MakeupModel.class);
                mp.resDir = res_Path;
                glLayers.add(new MakeupBlendFilter(mp, faceSource, w, h));
                preStickIsSticker = false;
            } else if ("face_in_video".equals(type)) {
                FaceInVideoModel fim = gson.fromJson(dataText, FaceInVideoModel.class);
                fim.resDir = res_Path;
                glLayers.add(new FaceInVideoLayer(fim, faceSource, w, h));
                preStickIsSticker = false;
            }
        }
        sp.duration = sectionDuration;
        sp.tips = tipText;
        sp.glLayers = glLayers;
        return sp;
    }

    /**
     * This scans the top-level filterlist, not the sections, and returns the first entry of type
     * "fitting" with resDir set. It returns null when the JSON cannot be parsed or when no such
     * entry exists.
     */
    public static MakeupModel loadFittingModel(String res_Path) {
        String paramsPath = new File(res_Path, "params.txt").getAbsolutePath();
        String params = FileUtils.readText(paramsPath);
        Gson gson = new Gson();
        JSONObject json = null;
        try {
            json = new JSONObject(params);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        JSONArray filters = json.optJSONArray("filterlist");
        for (int i = 0; i < filters.length(); ++i) {
            JSONObject filterJSON = filters.optJSONObject(i);
            String type = filterJSON.optString("type");
            JSONObject dataJSON = filterJSON.optJSONObject("data");
            String dataText = dataJSON.toString();
            if ("fitting".equals(type)) {
                MakeupModel mp = gson.fromJson(dataText, MakeupModel.class);
                mp.resDir = res_Path;
                return mp;
            }
        }
        return null;
    }

    /**
     * Works the same way as loadFittingModel, but looks for the first "face_in_video" entry and
     * deserializes it into a FaceInVideoModel.
     */
    public static FaceInVideoModel loadFaceInVideoModel(String res_Path) {
        String paramsPath = new File(res_Path, "params.txt").getAbsolutePath();
        String params = FileUtils.readText(paramsPath);
        Gson gson = new Gson();
        JSONObject json = null;
        try {
            json = new JSONObject(params);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        JSONArray filters = json.optJSONArray("filterlist");
        for (int i = 0; i < filters.length(); ++i) {
            JSONObject filterJSON = filters.optJSONObject(i);
            String type = filterJSON.optString("type");
            JSONObject dataJSON = filterJSON.optJSONObject("data");
            String dataText = dataJSON.toString();
            if ("face_in_video".equals(type)) {
                FaceInVideoModel mp = gson.fromJson(dataText, FaceInVideoModel.class);
                mp.resDir = res_Path;
                return mp;
            }
        }
        return null;
    }

    /**
     * The result has one element per line, so list indexes match line order. An exception, such as
     * a line with too few values, ends the reading early, and the lines parsed before it are still
     * returned.
     */
    public static ArrayList<PointF[]> readPointArrays(String path){
        ArrayList<PointF[]> pointsArray = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String pointsStr = null;
            while ((pointsStr = reader.readLine()) != null) {
                if (TextUtils.isEmpty(pointsStr)) {
                    // An empty line becomes a null element instead of being skipped. This keeps
                    // later entries aligned with their line positions.
                    pointsArray.add(null);
                } else {
                    String arr[] = pointsStr.split(",");
                    PointF[] pf = parsePoints(arr);
                    pointsArray.add(pf);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pointsArray;
    }

    /**
     * Same line-by-line contract as readPointArrays, except each non-empty line is parsed by
     * parseFloat3 into three floats.
     */
    public static ArrayList<float[]> readFloatArrays(String path){
        ArrayList<float[]> floatsArray = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String pointsStr = null;
            while ((pointsStr = reader.readLine()) != null) {
                if (TextUtils.isEmpty(pointsStr)) {
                    floatsArray.add(null);
                } else {
                    String arr[] = pointsStr.split(",");
                    float[] pf = parseFloat3(arr);
                    floatsArray.add(pf);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return floatsArray;
    }

    /**
     * Values are taken as interleaved x,y pairs: point j uses arr[2j] and arr[2j+1]. The array
     * holds 84+20+2 = 106 points, so at least 212 values are needed; fewer throw an index
     * exception, and any extra values are ignored.
     */
    public static PointF[] parsePoints(String[] arr){
        if(arr == null)
            return null;
        PointF[] pf = new PointF[84+20+2];
        for(int j = 0; j < pf.length; ++ j){
            pf[j] = new PointF();
            pf[j].x = UrlSigner.toFloatSafe(arr[j*2]);
            pf[j].y = UrlSigner.toFloatSafe(arr[j*2+1]);
        }
        return pf;
    }

    /**
     * Uses only the first three values and needs at least three. A null array gives null.
     */
    public static float[] parseFloat3(String[] arr){
        float[] f = new float[3];
        if(arr == null)
            return null;
        f[0] = UrlSigner.toFloatSafe(arr[0]);
        f[1] = UrlSigner.toFloatSafe(arr[1]);
        f[2] = UrlSigner.toFloatSafe(arr[2]);
        return f;
    }
}
