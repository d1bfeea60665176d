/*
 * Drives the post detail screen's network calls: loading the post, following or unfollowing it,
 * essence or stick requests, group moves, reports, reply loading, likes and flowers. Most methods
 * build a URL through a model helper and send it via HttpClient, passing this presenter as the
 * last argument. In both callbacks they check isViewNull before calling getView, so results are
 * dropped while no view is held. Values the view needs back, such as mode, option, entity or
 * isLike, are captured as finals and echoed into the matching show method. Reply and like failures
 * go to onReplyRequestFailed; attention, menu, group and report failures go to onRequestFailed.
 */
package cn.j.hers.business.presenter.post;

import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.fav.FavoriteListEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.PostDetailEntity;
import cn.j.hers.business.model.post.PostDetailReplyEntity;
import cn.j.hers.business.model.post.PostDetialMenuEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.post.view.PostDetailView;
import cn.j.hers.business.request.GsonRequest;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

public class PostDetailPresenter extends BasePresenter<PostDetailView> {

    /**
     * Unlike the other calls, this builds a GsonRequest directly so caching can be switched on
     * before enqueuing. mode, requestType and refresh are not sent; they are passed back to
     * showPostDetail with the parsed entity. Errors go to onPostDetailRequestError with the
     * VolleyError itself.
     */
    public void loadPostDetail(String url ,final int mode,final int requestType,final boolean refresh){
        final GsonRequest<PostDetailEntity> request = new GsonRequest<PostDetailEntity>(url, PostDetailEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((PostDetailEntity)response);
            }

            public void handleResponse(final PostDetailEntity entity){
                if(!isViewNull()){
                    getView().showPostDetail(entity,mode,requestType,refresh);
                }
            }

        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onPostDetailRequestError(volleyError);
                }
            }
        });
        // Marks the Volley request as cacheable, set before enqueueRequest hands it to the queue.
        request.setShouldCache(true);
        HttpClient.enqueueRequest(request,this);
    }


    /**
     * Option 0 builds a follow URL from the folder model. Any other value, for example 1, builds a
     * cancel URL from attentionFolderId instead, and model plays no part in that URL. In both
     * cases option, nickName and model are echoed to showFolder with the response.
     */
    public void attentionPost(final int option, final long uid, final String nickName, final String id, final FolderModel model, long attentionFolderId){
        String url = option == 0 ?
                FolderModel.buildAttentionUrl(option,uid,id,"post",model):
                FavoriteListEntity.buildAttentionCancelUrl(uid,id,"post",attentionFolderId);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response){
                if(!isViewNull()){
                    getView().showFolder(response,option,nickName,model);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onRequestFailed();
                }
            }
        }, this);
    }

    /**
     * type goes into the essence-or-stick URL builder and is also passed back to showMenu, along
     * with the caller's menuEntity and the response.
     */
    public void setEssenceOrStick(final int type, long postID, String uid, final PostDetialMenuEntity menuEntity){
        String url = PostDetailEntity.buildApplyForEssenceOrStickUrl(type, postID, uid);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response){
                if(!isViewNull()){
                    getView().showMenu(response,type,menuEntity);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onRequestFailed();
                }
            }
        }, this);
    }

    /**
     * Uses the /api/deleteFromMyGroup path with group id gid and name; the response reaches
     * showDeleteFromMyGroupResult unchanged.
     */
    public void deleteFromMyGroup(String uid, long gid, String name){
        String url = PostDetailEntity.buildDeleteFromMyGroupUrl("/api/deleteFromMyGroup",uid,gid,name);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response){
                if(!isViewNull()){
                    getView().showDeleteFromMyGroupResult(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onRequestFailed();
                }
            }
        }, this);

    }

    /**
     * Reuses buildDeleteFromMyGroupUrl with a different path, passing postID and gname in the
     * slots the delete call fills with gid and name.
     */
    public void transferToMyGroup(String uid, long postID, String gname){
        String url = PostDetailEntity.buildDeleteFromMyGroupUrl("/api/tansferToMyGroup",uid,postID,gname);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response){
                if(!isViewNull()){
                    getView().showTransferToMyGroupResult(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onRequestFailed();
                }
            }
        }, this);
    }


    /**
     * report must be non-null because report.id is read before any request. The numeric ids become
     * strings by concatenation, so pid 42 becomes "42". The built URL is wrapped in a
     * StringBuilder so UrlSigner.appendFromAndSessionParam can extend it with "post" and userName
     * before posting. subItem is echoed to showReportResult.
     */
    public void reportPost(long pid, long uid, String userName, long rid, int refredType,PostDetailBaseItemEntity subItem,ReportReason report){
        String url = ReportReason.buildReportReqUrl(pid+"", uid+"", rid+"", report.id+"", refredType, 10);
        StringBuilder sb = new StringBuilder(url);
        HttpClient.postJson(UrlSigner.appendFromAndSessionParam(sb, "post",userName), null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response){
                if(!isViewNull()){
                    getView().showReportResult(response,subItem);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onRequestFailed();
                }
            }
        }, this);

    }

    /**
     * The response is cast to a Gson JsonObject, not an org.json JSONObject like the other calls.
     * entity and refresh are echoed to showReply.
     */
    public void loadReplyDetail(String url, final PostDetailReplyEntity entity, final boolean refresh){
        HttpClient.getJsonObject(url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JsonObject) response);
            }

            public void handleResponse(final JsonObject response){
                if(!isViewNull()){
                    getView().showReply(response,entity,refresh);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onReplyRequestFailed();
                }
            }
        }, this);
    }

    /**
     * The URL is built from the reply entity itself plus postId and logName. That same entity is
     * handed back to showReplyLikeResult with the response.
     */
    public void likeReply(final PostDetailReplyEntity entity, long postId, String logName){
        String url = PostDetailEntity.buildLikeReqUrl(entity, postId, logName);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response){
                if(!isViewNull()){
                    getView().showReplyLikeResult(response,entity);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onReplyRequestFailed();
                }
            }
        }, this);
    }

    /**
     * isLike is both sent through buildRootLikeReqUrl and echoed to showRootLikeResult, so one
     * method serves liking and unliking the root post identified by rid.
     */
    public void likeRootPost(long rid,String logName,final boolean isLike){
        String url = PostDetailEntity.buildRootLikeReqUrl(rid,logName,isLike);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response){
                if(!isViewNull()){
                    getView().showRootLikeResult(response,isLike);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(!isViewNull()){
                    getView().onReplyRequestFailed();
                }
            }
        }, this);

    }

    /**
     * Delegates to the inherited postRequestWithId with 8 and a flower URL built for the "post"
     * type. The response takes that inherited path, not a callback defined here.
     */
    public void sendFlower(long pid,long uid,long num){
        String url = PostDetailEntity.buildSendFlowerUrl(pid, uid ,num,"post");
        postRequestWithId(8, url);

    }

    /**
     * Sends params to actionUrl through the inherited postRequestWithParamsCallback with 7 and a
     * null last argument. No callback in this class sees the result.
     */
    public void requestWithParams(String actionUrl,Map<String, String> params){
        postRequestWithParamsCallback(7, actionUrl, params, null);

    }

}
