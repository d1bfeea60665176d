/*
 * Split-screen effect whose "data" lists sub-models in "splitwin", each built by TType from its
 * own "type", plus an "order" list of names. The constructor fills these by hand, then reads name,
 * category and time range from the outer JSON and sets resDir. sortSpliwin reorders the sub-models
 * by the name list, and sortLoc sorts them by splitLoc.
 */
package cn.j.guang.ui.helper.cosplay.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTSplitModel extends TTBaseModel {

    private List<BaseModel> splitwin;
    private List<String> order;

    public TTSplitModel() {

    }

    public TTSplitModel(Gson gson, JSONObject json, String bundleDir) throws JSONException {
        // With no JSON or Gson, the object stays as empty as one from the no-argument constructor.
        if (json == null || gson == null) {
            return;
        }
        JSONObject jsonData = json.optJSONObject("data");
        folderName = jsonData.optString("folderName");
        JSONArray jsonSplitwin = jsonData.optJSONArray("splitwin");
        if (jsonSplitwin != null) {
            List<BaseModel> list = new ArrayList<>(jsonSplitwin.length());
            for (int i = 0; i < jsonSplitwin.length(); i++) {
                // An entry that is not an object makes getJSONObject throw JSONException and ends
                // the constructor; entries for which TType returns null are dropped.
                JSONObject jsonObject = jsonSplitwin.getJSONObject(i);
                if (jsonObject != null) {
                    TType tType = new TType();
                    BaseModel baseModel = tType.getModelWithType(gson, jsonObject, bundleDir,
                            jsonObject.optString("type"));
                    if (baseModel != null) {
                        list.add(baseModel);
                    }
                }
            }
            splitwin = list;
        }

        JSONArray jsonOrder = jsonData.optJSONArray("order");
        if (jsonOrder != null) {
            List<String> list = new ArrayList<>(jsonOrder.length());
            for (int i = 0; i < jsonOrder.length(); i++) {
                list.add(jsonOrder.optString(i));
            }
            order = list;
        }
        this.parseSuper(json);
        this.resDir = bundleDir;
    }

    @Override
    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public List<BaseModel> getSplitwin() {
        return splitwin;
    }

    public void setSplitwin(List<BaseModel> splitwin) {
        this.splitwin = splitwin;
    }

    public List<String> getOrder() {
        return order;
    }

    public List<BaseModel> getAscSplitwin() {
        // Each name in order appends every model with that name, so unnamed models are left out
        // and repeated names repeat models: order [b, a] and splitwin [a, b, c] give [b, a].
        if (order == null || splitwin == null) {
            return null;
        }
        List<BaseModel> list = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            String name = order.get(i);
            for (int j = 0; j < splitwin.size(); j++) {
                BaseModel model = splitwin.get(j);
                if (name.equals(model.getName())) {
                    list.add(model);
                }
            }
        }
        return list;
    }

    public void sortSpliwin() {
        // The result is null when order or splitwin is null.
        splitwin = getAscSplitwin();
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }

    public void sortLoc() {
        // Sorts in place by ascending splitLoc; Collections.sort is stable, so equal positions
        // keep their current order.
        Collections.sort(splitwin, new SplitLocComparator());
    }

    private final class SplitLocComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            return compareSplitLoc((BaseModel) object1, (BaseModel) object2);
        }

        public int compareSplitLoc(BaseModel b1, BaseModel b2) {
            return b1.getSplitLoc() < b2.getSplitLoc() ? -1 : b1.getSplitLoc() == b2.getSplitLoc() ? 0 : 1;
        }

    }
}
