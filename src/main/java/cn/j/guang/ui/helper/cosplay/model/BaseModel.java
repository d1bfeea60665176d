/*
 * Describes one effect from a resource bundle. BaseModel.parse has Gson fill a subclass from the
 * JSON "data" object, then parseSuper reads name, category and time range from the outer object,
 * parseSelf lets the subclass read more, and the bundle directory is stored. Resource paths join
 * that directory with getFolderName(), which subclasses override. Shader sources are read on first
 * use and cached, and getDwTime turns an elapsedRealtime start into an offset into the effect.
 */
package cn.j.guang.ui.helper.cosplay.model;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ResourceUtils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {
    public String type;
    public String folderName;
    public String resDir;
    private int[] timeRange;
    private String vertexGLSL;
    private String fragmentGLSL;
    private String category;
    /** 名称 */
    private String name;
    private int splitLoc;

    public int getSplitLoc() {
        return splitLoc;
    }

    public void setSplitLoc(int splitLoc) {
        this.splitLoc = splitLoc;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTimeRange(int[] timeRange) {
        this.timeRange = timeRange;
    }

    public int[] getTimeRange() {
        return this.timeRange;
    }

    public String getCategory() {
        return category;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResDir(String resDir) {
        this.resDir = resDir;
    }

    public String getResDir() {
        return resDir;
    }

    public String getFolderName() {
        return folderName;
    }

    public BaseModel() {

    }

    public BaseModel(JSONObject json) throws JSONException {
        parseSuper(json);
    }

    /**
     * Joins name and folder with an underscore, so "cat" and "ears" give "cat_ears"; a null part
     * becomes the text "null" through Java string concatenation.
     */
    public String getKey() {
        return getName() + "_" + getFolderName();
    }

    public void parseSuper(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        // optString gives "" for a missing key, so these lines overwrite any name or category Gson
        // set from "data", even when the outer object lacks them.
        name = json.optString("name");
        category = json.optString("type");
        timeRange = parseArray("timeRange", json);
    }

    /**
     * A null object, a missing key or an empty array gives a zero-length array; a non-numeric
     * element makes getInt throw JSONException.
     */
    public int[] parseArray(String key, JSONObject json) throws JSONException {
        int[] array = new int[0];
        if (json == null) {
            return array;
        }
        JSONArray timeRangeArray = json.optJSONArray(key);
        if (timeRangeArray == null || timeRangeArray.length() <= 0) {
            return array;
        }
        array = new int[timeRangeArray.length()];
        for (int i = 0; i < timeRangeArray.length(); i++) {
            array[i] = timeRangeArray.getInt(i);
        }
        return array;
    }

    public void parseSelf(JSONObject json) {

    }

    public String getResPath() {
        String folder = getFolderName();
        // Returns "" rather than a partial path when either part is empty; otherwise "/a" and "b"
        // give "/a/b".
        if (TextUtils.isEmpty(resDir) || TextUtils.isEmpty(folder)) {
            return "";
        }
        return resDir + "/" + folder;
    }

    /**
     * Needs at least two entries, so a one-element timeRange yields 0 here and in getEndTime.
     */
    public int getStartTime() {
        if (timeRange != null && timeRange.length > 1) {
            return timeRange[0];
        }
        return 0;
    }

    public int getEndTime() {
        if (timeRange != null && timeRange.length > 1) {
            return timeRange[1];
        }
        return 0;
    }

    public static <T extends BaseModel> T parse(Gson gson, Class<T> claz, JSONObject jsonObject, String dir) {
        if (jsonObject == null) {
            return null;
        }
        if (gson == null) {
            return null;
        }
        if (claz == null) {
            return null;
        }
        try {
            JSONObject jsonData = jsonObject.optJSONObject("data");
            if (jsonData == null) {
                return null;
            }
            // Fields come from "data", but parseSuper and parseSelf read the outer object
            // afterwards, so their values replace same-named ones.
            T t = gson.fromJson(jsonData.toString(), claz);
            t.parseSuper(jsonObject);
            t.parseSelf(jsonObject);
            t.setResDir(dir);
            return t;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * desc: 获取顶点Shader
     */
    public String getVertexGLSL() {
        // Loaded once from the shared raw resource and cached; an empty result is read again on
        // the next call.
        if (TextUtils.isEmpty(vertexGLSL)) {
            vertexGLSL = ResourceUtils.readRawText(JcnApplication.getAppContext(), R.raw.vertex_common);
        }
        return vertexGLSL;
    }

    public void setVertexGLSL(String vertexStr) {
        this.vertexGLSL = vertexStr;
    }

    /**
     * desc: 获取FragmentShader
     */
    public String getFragmentGLSL() {
        if (TextUtils.isEmpty(fragmentGLSL)) {
            fragmentGLSL = ResourceUtils.readFileText(getResPath(), getGLSLName());
        }
        return fragmentGLSL;
    }

    public void setFragmentGLSL(String fragmentStr) {
        this.fragmentGLSL = fragmentStr;
    }

    /**
     * startTime must be an elapsedRealtime reading: startTime 10000, now 12500 and a timeRange
     * start of 500 give 2000.
     */
    public long getDwTime(long startTime) {
        return SystemClock.elapsedRealtime() - startTime - getStartTime();
    }

    public boolean isSticker() {
        return "dsticker".equals(getCategory());
    }

    public String getGLSLName() {
        return "/glsl";
    }
}
