/*
 * Runs the stream screen's network actions and reports each outcome to the attached StreamView.
 * These actions are favoriting an item, following, loading recommended groups and loading a
 * home-list page. Each public method builds a URL, may open the view's loading dialog, then posts
 * or gets through HttpClient. Its anonymous listeners forward to a private handler or straight to
 * the view. Every view call is guarded by isViewNull or isViewAttached, so results that arrive
 * after the view is gone are dropped.
 */
package cn.jalrevik.guang.ui.activity.main;

import android.text.TextUtils;

import cn.j.guang.R;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.stream.HomeListSnsEntity;
import cn.j.hers.business.model.stream.HomeListSnsItemEntity;
import cn.j.hers.business.model.stream.StreamFavoriteItem;
import cn.obrovel.business.presenter.BasePresenter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamFavoritePresenter extends BasePresenter<StreamView> {

    public void favoriteItem(final StreamFavoriteItem item, final int msourceType, final boolean like, final boolean isRecommend){
        // An item without an id returns before any loading dialog opens or any request is sent.
        final String itemId = item.itemId;
        if(TextUtils.isEmpty(itemId)){
            return;
        }
        if(!isViewNull()){
            getView().onShowLoadingDialog();
        }
        // The source tag is stream_recommend for recommended items and stream_follow otherwise.
        // attentionOn makes the same choice.
        String actionUrl = UserCenterInfo.buildActionUrl(itemId, msourceType, like,isRecommend ? "stream_recommend":"stream_follow");
        HttpClient.postJson(actionUrl, (JSONObject)null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }
            public void handleJson(JSONObject json){
                handleFavoriteResponse(json,item,isRecommend);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure goes to showErrorRes with the generic link-error text instead
                // of through handleFavoriteResponse.
                showErrorRes(msourceType, R.string.netlinkerror, item);
            }
        }, this);
    }

    /**
     * isSure carries favoriteItem's isRecommend value through to onFavoriteUpdated.
     */
    private void handleFavoriteResponse(JSONObject json,StreamFavoriteItem item,boolean isSure){
        if(!isViewNull()){
            getView().dismissLoadingDialog();
        }
        int errcode = 0;
        String errMessage = null;
        try {
            // getInt throws JSONException when errcode is missing or not numeric. That lands in
            // the catch block and goes to onRespFaild with the exception's message.
            errcode = json.getInt("errcode");
            // Code 10102 has the view open the login screen and reports nothing else.
            if (errcode == 10102) {
                if(!isViewNull()){
                    getView().onLoginRequired();
                }
                return;
            }
            if (errcode == 0) {
                if(!isViewNull()){
                    getView().onFavoriteUpdated(isSure,item);
                }
                return;
            }
            // Any other code becomes a JSONException so one catch reports it. For example,
            // {errcode:5, errMessage:"x"} gives onRespFaild("x"), while {errcode:5} with no
            // message gives the generic unknown-error text.
            if (!json.has("errMessage") || json.isNull("errMessage")) {
                throw new JSONException(getString(R.string.common_alert_unknownerror));
            }
            errMessage = json.getString("errMessage");
            throw new JSONException(errMessage);
        } catch (JSONException e) {
            if(!isViewNull()){
                getView().onRespFaild(e.getMessage());
            }
        }
    }

    public void attentionOn(final StreamFavoriteItem item, boolean isRecommend){
        String attentionUrl = StreamFavoriteItem.buildAttentionOnUrl(item,isRecommend ? "stream_recommend":"stream_follow");
        if(!isViewNull()){
            getView().onShowLoadingDialog();
        }
        HttpClient.postJson(attentionUrl,(JSONObject)null,new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }
            public void handleJson(JSONObject json){
                // A null body is reported the same way as a network failure.
                if(json == null){
                    if(!isViewNull()){
                        getView().onAttentionFailed();
                    }
                    return;
                }
                // optInt yields 0 when errcode is absent, so a body without it counts as success.
                // A non-zero code reports nothing to the view.
                int errcode = json.optInt("errcode");
                if(errcode == 0 && !isViewNull()){
                    getView().onFavoriteChanged(item,isRecommend);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isViewNull()){
                    getView().onAttentionFailed();
                }
            }
        }, this);
    }

    //加载推荐小组列表
    public void loadRecommendGroup(int cityId,final HomeListSnsItemEntity buyEntity){
        if(isViewAttached()){
            getView().onShowLoadingDialog();
        }
        String url = StreamFavoriteItem.buildGetRecomendGroupInStreamUrl(3,cityId,"stream_recommend");
        HttpClient.getJsonObject(url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleJson((JsonObject) response);
            }

            public void handleJson(JsonObject json){
                handleRecommendGroup(json,buyEntity);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isViewAttached()){
                    return;
                }
                getView().onRespFaild(getString(R.string.netlinkerror));
            }
        }, this);
    }

    private void handleRecommendGroup(JsonObject json,HomeListSnsItemEntity item){
        try {
            // The dialog is dismissed first, so it closes on every outcome of this handler.
            if(isViewAttached()){
                getView().dismissLoadingDialog();
            }
            // A missing entity, a missing body or an empty parsed list all end with the no-data
            // message through the catch below.
            if(item == null || json == null){
                throw new JSONException(getString(R.string.common_alert_nodata));
            }
            ArrayList<StreamFavoriteItem> objList = StreamFavoriteItem.getArrayByJson(json);
            if(UrlSigner.isEmpty(objList)){
                throw new JSONException(getString(R.string.common_alert_nodata));
            }
            // The list is stored on the passed entity before the view is told to show it.
            item.setFavitemList(objList);
            if(isViewAttached()){
                getView().showFavorites(objList);
            }
        } catch (JSONException e) {
            if(isViewAttached()){
                getView().onRespFaild(e.getMessage());
            }
        }
    }

    /**
     * Both outcomes go through onHomeListResult: on success the error is null, on failure the list
     * is null.
     */
    public void loadHomeList(String url, final int pageNum){
        // pageNum is passed back unchanged so the view can tell which page the result belongs to.
        HttpClient.getObject(url, HomeListSnsEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleJson((HomeListSnsEntity) response);
            }

            public void handleJson(HomeListSnsEntity list){
                if(isViewAttached()){
                    getView().onHomeListResult(null,list,pageNum);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isViewAttached()){
                    getView().onHomeListResult(error,null,pageNum);
                }
            }
        }, this);
    }
}
