/*
 * Network calls behind the live detail screen: loading the room, leaving it, fetching a user card,
 * reporting a room or a message, and checking whether the stream is on air. Each call builds a
 * success and an error listener, and those that deliver results check the attached view first, so
 * replies after the view is gone are dropped; exitLive never touches the view and only logs the
 * reply.
 */
package cn.j.hers.business.presenter.live;

import cn.j.guang.library.util.Logger;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.model.user.UserCardEntity;
import cn.j.hers.business.network.ApiResponse;
import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.live.detail.LiveDetailView;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class LiveDetailPresenter extends BasePresenter<LiveDetailView> {
     /**
     * 获取直播间详情
     */
    public void loadLiveDetail(String liveId) {

        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleDetail((LiveDetailEntity) object);
            }

            void handleDetail(LiveDetailEntity result) {

                if (isViewNull()) return;

                // Checked in order: an error result shows its error text, then a nonexistent room
                // shows a fixed message, and only then is the detail shown.
                if (result.isError()) {
                    getView().showLoadError(result.error);
                } else if (result.rootNonExists()) {
                    // 直播间不存在
                    getView().showLoadError("直播详情不存在");
                } else {
                    getView().showLiveDetail(result);
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isViewNull()) return;
                // Network failures reach the same showLoadError path with the Volley message.
                getView().showLoadError(error.getMessage());
            }
        };

        HttpClient.getObject(LiveDetailEntity.buildLiveDetailUrl(liveId), LiveDetailEntity.class, listener, errorListener, this);
    }

    /**
     * The reply is only logged and errors are ignored; the view is never called.
     */
    public void exitLive(String liveId) {

        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleExit((JsonObject) object);
            }

            void handleExit(JsonObject result) {
                Logger.logDebug("exitLiveDetail", result.toString());
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        HttpClient.getJsonObject(LiveDetailEntity.buildExitLiveUrl(liveId), listener, errorListener, this);
    }

    public void loadUserCard(long id) {
        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleCard((UserCardEntity) object);
            }

            void handleCard(UserCardEntity result) {
                // A null or error card is ignored silently; only a network failure reaches the
                // view, as notifyError with an empty message.
                if (isViewAttached() && result != null && !result.isError()) {
                    getView().showUserCard(result);
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isViewAttached()) {
                    getView().notifyError("");
                }
            }
        };

        HttpClient.getObject(UserCardEntity.buildUserLiveCardUrl(id), UserCardEntity.class, listener, errorListener, this);
    }

    /**
     * All three values go into the URL and the JSON body is null. ApiResponse decides success; a
     * rejected reply and a network error both end in onReportFailed.
     */
    public void reportLive(String liveId, String userId, String reason) {
        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleReport((JSONObject) object);
            }

            void handleReport(JSONObject result) {
                ApiResponse response = new ApiResponse(result);
                if (response.isSuccess()) {
                    if (isViewAttached()) getView().onReportSuccess();
                } else {
                    if (isViewAttached()) getView().onReportFailed();
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isViewAttached()) {
                    getView().onReportFailed();
                }
            }
        };

        HttpClient.postJson(ReportReason.buildAccuseLiveUrl(liveId, userId, reason), (JSONObject) null, listener, errorListener, this);
    }


    /**
     * Success and failure are handled exactly as in reportLive.
     */
    public void reportLiveMessage(String liveId, String userId, String messageId) {

        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleReport((JSONObject) object);
            }

            void handleReport(JSONObject result) {
                ApiResponse response = new ApiResponse(result);
                if (response.isSuccess()) {
                    if (isViewAttached()) getView().onReportSuccess();
                } else {
                    if (isViewAttached()) getView().onReportFailed();
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isViewAttached()) {
                    getView().onReportFailed();
                }
            }
        };

        // liveId fills two slots, and 0 and 10 fill the last two. Prefixing with an empty string
        // turns a null id into the text null rather than passing null. UrlSigner then adds its
        // parameters using message and an empty string before the post.
        String url = ReportReason.buildReportReqUrl("" + liveId, userId, "" + liveId, "" + messageId, 0, 10);
        HttpClient.postJson(UrlSigner.appendFromAndSessionParam(new StringBuilder(url), "message", ""), (JSONObject) null, listener, errorListener, this);
    }

    /**
     * 直播状态监测
     */
    public void checkStreamState(String liveId) {
        String url = LiveDetailEntity.buildCheckLiveUrl(liveId);

        Logger.logDebug("checkStreamStateFromServer", "URL:" + url);

        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleState((String) object);
            }

            void handleState(String content) {
                Logger.logDebug("checkStreamStateFromServer", "RESULT:" + content);
                // The reply is logged before this check, so it is logged even after the view is
                // gone.
                if (isViewNull()) {
                    return;
                }
                try {
                    // Only data.inLive decides: false, or a missing inLive key, reports not live.
                    // A body that fails to parse, or has no data object, throws, is printed and
                    // falls through to reporting live.
                    JSONObject object = new JSONObject(content);
                    object = object.optJSONObject("data");
                    int stream = object.optBoolean("inLive") ? 1 : 0;
                    if (stream == 0) {
                        // 直播未开始/异常
                        if (getView() != null) {
                            getView().onStreamStateChecked(false);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (getView() != null) {
                    getView().onStreamStateChecked(true);
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure also reports the stream as live; only a reply whose inLive
                // reads false reports not live.
                if (isViewNull()) return;
                if (getView() != null) {
                    getView().onStreamStateChecked(true);
                }
            }
        };

        // Unlike the other calls here, null is passed as the last argument instead of this
        // presenter.
        HttpClient.getString(url, listener, errorListener, null);
    }
}
