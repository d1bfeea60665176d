/*
 * Loads two lists for a FeaturesView, attention plugins for a user id and a paged list of tool
 * plugins, and can add one plugin to the user's own list. Attention errors and catalogue errors go
 * to different view methods, with numeric codes chosen here. Catalogue paging keeps a cursor in
 * nextPageRecord: an empty string starts from the first page, and "-1" marks the last page. A
 * volatile loading flag lets only one catalogue request run at a time. destroy cancels image
 * downloads tagged with this presenter.
 */
package cn.j.hers.business.presenter.my;

import android.text.TextUtils;

import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.model.my.FeaturesEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.favorite.view.FeaturesView;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuPluginPresenter extends BasePresenter<FeaturesView> {

    private String nextPageRecord;
    private int pageSize = 10;
    /**
     * Set before each catalogue request and cleared on every completion path, success or failure.
     * While it is true, requestFeatures drops new calls.
     */
    private volatile boolean loading;

    @Override
    public void destroy() {
        ImageDownloader.cancelAll(this);
    }

    /**
     * 获取已关注的插件
     */
    public void loadAttentionPlugins(String uid, String logId) {
        // An empty uid reports 4042 without contacting the server, and a transport failure reports
        // 408.
        if (TextUtils.isEmpty(uid)) {
            notifyAttentionError(4042, null);
            return;
        }
        String url = MenuPluginPluginEntity.buildPersonalAttentionPlugins(String.valueOf(uid), logId);
        HttpClient.postJson(url,
                (JSONObject) null, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(final JSONObject response) {
                        handleAttentionResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyAttentionError(408, null);
                    }
                }, this);
    }


    private void handleAttentionResponse(JSONObject response) {
        try {
            // Codes are chosen as follows: a null response gives 404, and a non-null error field
            // gives 500 with its message. An attentionStatus of -1 gives 505, any other non-zero
            // status gives 500, and a parse failure gives 500. For example, status 3 with message
            // m reports (500, m) and skips the list.
            if (response == null) {
                notifyAttentionError(404, null);
            } else if (response.has("error") && !response.isNull("error")) {
                String errorMessage = null;
                if (response.has("message")) {
                    errorMessage = response.getString("message");
                }
                notifyAttentionError(500, errorMessage);
            } else {
                if (response.has("attentionConfigMsg") && !response.isNull("attentionConfigMsg")) {
                    JSONObject object = response.getJSONObject("attentionConfigMsg");
                    int status = object.getInt("attentionStatus");
                    String message = null;
                    if (object.has("message")) {
                        message = object.getString("message");
                    }
                    if (status != 0) {
                        notifyAttentionError(status == -1 ? 505 : 500, message);
                        return;
                    }
                }

                // Without attentionPluginList nothing reaches the view, neither a list nor an
                // error. Each entry copies only the keys it has among code, iconUrl and title.
                if (response.has("attentionPluginList") && !response.isNull("attentionPluginList")) {
                    JSONArray attentionPluginList = response.getJSONArray("attentionPluginList");
                    ArrayList<MenuPluginPluginEntity> list = new ArrayList<MenuPluginPluginEntity>();
                    for (int index = 0; index < attentionPluginList.length(); index++) {
                        MenuPluginPluginEntity entity = new MenuPluginPluginEntity();
                        JSONObject obj = (JSONObject) attentionPluginList.get(index);
                        if (obj.has("code")) {
                            entity.code = obj.getString("code");
                        }
                        if (obj.has("iconUrl")) {
                            entity.iconUrl = obj.getString("iconUrl");
                        }
                        if (obj.has("title")) {
                            entity.title = obj.getString("title");
                        }
                        list.add(entity);
                    }
                    if (isViewAttached()) {
                        getView().showMenuPlugins(list);
                    }
                }
            }
        } catch (JSONException e) {
            notifyAttentionError(500, null);
        }
    }

    private void notifyAttentionError(int code, String message) {
        if (isViewAttached()) {
            getView().showCodeError(code, message);
        }
    }

    public boolean isLastPage() {
        // True only for the "-1" marker. An empty cursor means no page has loaded yet, or a
        // refresh has reset it.
        return !TextUtils.isEmpty(nextPageRecord) && "-1".equals(nextPageRecord);
    }

    public void refreshFeatures(int type, String orderType) {
        // The cursor is reset only when no request is in flight. Otherwise the in-flight request
        // keeps its cursor, and the requestFeatures call below returns at once.
        if (!loading) {
            nextPageRecord = "";
        }
        requestFeatures(true, type, "", orderType);
    }

    public void loadMoreFeatures(int type, String orderType) {
        if (isLastPage()) {
            return;
        }
        // Passes the stored cursor as rnd, so the next page continues where the last successful
        // response stopped.
        requestFeatures(false, type, nextPageRecord, orderType);
    }

    public void requestFeatures(final boolean refresh, final int type, String rnd, String orderType) {
        if (loading) {
            return;
        }
        loading = true;

        String url = FeaturesEntity.buildGetToolboxListUrl(type, rnd, pageSize, orderType);
        HttpClient.getObject(url,
                FeaturesEntity.class, new Response.Listener<FeaturesEntity>() {
                    @Override
                    public void onResponse(FeaturesEntity response) {
                        handleFeatures(response, refresh);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Refresh failures use 4041 and load-more failures use 4042, the same pair
                        // handleFeatures uses.
                        notifyFeatureError(refresh ? 4041 : 4042, null);
                    }
                }, this);
    }

    private void resetPageRecord() {
        nextPageRecord = "";
    }

    private void handleFeatures(FeaturesEntity response, boolean refresh) {
        if (response == null) {
            // A failed refresh clears the cursor, so the next load-more starts from the first
            // page; a failed load-more keeps the cursor for a retry.
            if (refresh) resetPageRecord();
            notifyFeatureError(refresh ? 4041 : 4042, null);
        } else if (response.isError()) {
            if (refresh) resetPageRecord();
            notifyFeatureError(refresh ? 4041 : 4042, null);
        } else {
            final String nextpageRecord = response.getNextPageRecord();
            // An empty record from the server is stored as "-1", so isLastPage becomes true. For
            // example, a page with items and no record is shown with pageType 2002, and later
            // loadMoreFeatures calls return at once.
            nextPageRecord = TextUtils.isEmpty(nextpageRecord) ? "-1" : nextpageRecord;

            final List<FeaturesEntity.PlugInItem> plugInLinks = response.getPlugInLinks();
            // An empty page also ends paging and reports 4043 through notifyFeatureError, which
            // clears loading.
            if (UrlSigner.isEmpty(plugInLinks)) {
                nextPageRecord = "-1";
                notifyFeatureError(4043, null);
            } else {
                if (isViewAttached()) {
                    int pageType = "-1".equals(nextPageRecord) ? 2002 : 2001;
                    getView().showFeatures(response.getPluginClassifys(), plugInLinks, pageType, refresh);
                }
                // Cleared even when no view is attached, so paging does not stay locked.
                loading = false;
            }
        }
    }

    private void notifyFeatureError(int code, String message) {
        if (isViewAttached()) {
            getView().showFailure(code, message);
        }
        loading = false;
    }

    /**
     * 添加到我的功能
     */
    public void addToMine(final FeaturesEntity.PlugInItem plugInItem, String logId) {
        String url = MenuPluginPluginEntity.buildAddToMineUrl(plugInItem.code, logId);
        // Tag 24 and the item are the values that showSuccess below matches on.
        postRequestWithParamsCallback(24, url, null, plugInItem);
    }

    @Override
    protected <T> void showSuccess(int tag, String result, T data) {
        // Only tag 24 with a PlugInItem is handled here: the item is marked as added in place,
        // even with no view attached, and shown again. All other tags go to BasePresenter.
        if (tag == 24 && data instanceof FeaturesEntity.PlugInItem) {
            FeaturesEntity.PlugInItem plugInItem = (FeaturesEntity.PlugInItem) data;
            plugInItem.addedToMine = true;
            if (isViewAttached()) {
                getView().showPlugIn(plugInItem);
            }
            return;
        }
        super.showSuccess(tag, result, data);
    }
}
