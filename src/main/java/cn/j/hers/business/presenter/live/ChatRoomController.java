/*
 * Process-wide singleton holding the live session being watched and reporting watch time to the
 * server. getInstance rebinds the views on every call, setup loads the session, and each
 * recordElapsed call adds one to elapsed and may trigger a report. A report sends only the part of
 * elapsed not yet sent, through the IP HostResolver finds for the URL's host, or the plain URL if
 * that fails. A successful reply can change the reporting interval shared by all reports.
 */
package cn.j.hers.business.presenter.live;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.Logger;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.im.ChatRoom;
import cn.j.hers.business.model.im.IMUser;
import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.request.JsonBodyRequest;
import cn.j.hers.business.presenter.live.detail.ChatHistoryView;
import cn.j.hers.business.presenter.live.detail.LiveDetailView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomController {
    private static ChatRoomController instance;

    private ChatRoom chatRoom;
    private IMUser currentUser;
    private IMUser hostUser;

    private long elapsed;
    private String liveId;                          // 直播ID
    private int userType;
    private boolean banned;                         // 是否被禁言
    private boolean gagged;
    private int playStatus;
    private LiveDetailView listener;         // 状态回调
    private ChatHistoryView chatView;               // 聊天信息视图
    private User user;
    private LinkedList<Runnable> pendingTasks = new LinkedList<>();

    private ChatRoomController() {}

    /**
     * Each call replaces the bound views, so only the last caller's views are held.
     */
    public static ChatRoomController getInstance(LiveDetailView listener, ChatHistoryView chatView) {
        if (instance == null) {
            instance = new ChatRoomController();
        }
        instance.bindViews(listener, chatView);
        return instance;
    }

    private void bindViews(LiveDetailView listener, ChatHistoryView chatView) {
        this.listener = listener;
        this.chatView = chatView;
    }

    private void reset() {
        this.listener = null;
        this.chatView = null;
    }

    /**
     * The reported baseline starts at the given elapsed, so only counts added after setup are
     * sent. The one-time report flags are reset unless preheat is true, which keeps the earlier
     * values.
     */
    public void setup(ChatRoom chatRoom, IMUser hostUser, IMUser currentUser, User user, long elapsed, String liveId, int userType, int playStatus, boolean preheat) {
        this.chatRoom = chatRoom;
        this.hostUser = hostUser;
        this.userType = userType;
        this.playStatus = playStatus;
        this.user = user;
        this.liveId = liveId;
        this.elapsed = elapsed;
        this.reportedElapsed = this.elapsed;
        this.currentUser = currentUser;
        if (!preheat) {
            reportedPreparedTime = false;
            reportedPlayProgress = false;
        }
        pendingTasks.clear();
    }

    /**
     * While this is true, recordElapsed still counts but sends nothing; the unsent count goes out
     * on the first report after unblocking.
     */
    public boolean isBlocked() {
        return gagged || banned;
    }

    public boolean isFlagged() {
        return playStatus == 1;
    }

    public boolean isHost() {
        return userType == 1;
    }

    public boolean isUserGagged() {
        return user != null && user.isSystemGag();
    }

    public boolean isValidFor(String liveId) {
        return true;
    }

    /**
     * While paused, a pending delayed MSG_START is removed before onPause runs; otherwise
     * onHeartbeat runs.
     */
    public void flushReport() {
        if (paused) {
            if (messageHandler.hasMessages(MSG_START)) {
                messageHandler.removeMessages(MSG_START);
            }
            onPause();
        } else {
            onHeartbeat();
        }
    }


    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    onHeartbeat();
                    break;
                case MSG_START:
                    onStart();
                    break;
                case MSG_PAUSE:
                    onPause();
                    break;
                case MSG_SHOW_TOAST_ERROR:
                    notifyError("301");
                    break;
                case MSG_PROGRESS:
                    reportElapsed();
                    break;
            }
        }
    };
    /**
     * Static, so shared by all instances and kept across setup; starts at 5000 ms and is replaced
     * by delaySecond times 1000 from a successful report reply, e.g. 10 gives 10000.
     */
    private static int heartbeatDelay = 5 * 1000;
    private boolean paused;
    private boolean reportedPlayProgress;
    private boolean reportedPreparedTime;

    /**
     * With true, onResume runs and one MSG_START is armed 300000 ms later, replacing any pending
     * one; with false, onStart runs at once. Either way a pending progress report is cancelled,
     * the unsent count is sent now, and both views are unbound.
     */
    public void setSending(boolean sending) {
        if (sending) {
            onResume();
            if (messageHandler.hasMessages(MSG_START)) {
                messageHandler.removeMessages(MSG_START);
            }
            messageHandler.sendEmptyMessageDelayed(MSG_START, 300000L);
        } else {
            onStart();
        }
        if (messageHandler.hasMessages(MSG_PROGRESS)) {
            messageHandler.removeMessages(MSG_PROGRESS);
        }
        reportElapsed();
        reset();
    }


    private long lastThrottleTime = System.currentTimeMillis();
    private long reportedElapsed;
    /**
     * Zero at first, so the first call past the throttle finds heartbeatDelay long passed and
     * reports at once.
     */
    private long lastFlushTime;


    /**
     * Adds one per call and returns the new count, even while blocked. Past the block check, at
     * most one call per second goes further; the rest return at once.
     */
    public long recordElapsed() {
        elapsed++;
        if (isBlocked()) return elapsed;

        long now = System.currentTimeMillis();
        if (now - lastThrottleTime < 1000) return elapsed;
        lastThrottleTime = now;
        notifyError("");

        if (user != null && !reportedPlayProgress) {
            reportedPlayProgress = true;
            notifyError("");
        }

        // A pending deferred report is always replaced: if heartbeatDelay has passed since the
        // last flush the count is sent now, otherwise one MSG_PROGRESS fires heartbeatDelay later.
        // With 5000 ms, a pass 2000 ms after a flush defers, and passes each second re-arm it
        // until one finds 5000 ms gone and sends.
        if (messageHandler.hasMessages(MSG_PROGRESS)) {
            messageHandler.removeMessages(MSG_PROGRESS);
        }

        long dt = now - lastFlushTime;

        if (dt >= heartbeatDelay) {
            lastFlushTime = now;
            reportElapsed();
        } else {
            messageHandler.sendEmptyMessageDelayed(MSG_PROGRESS, heartbeatDelay);
        }

        return elapsed;
    }

    /**
     * Sends only the unsent difference, then moves the baseline; with elapsed 42 and
     * reportedElapsed 30 it sends 12, and it sends nothing when the difference is zero.
     */
    private void reportElapsed() {
        long d = elapsed - reportedElapsed;
        if (d > 0) {
            sendReport(d);
            reportedElapsed = elapsed;
        }
    }

    public void notifyError(final String msg) {

    }

    /**
     * The parameter is the delta and hides the field. Resolution runs on the app executor; in
     * either branch the request is queued with 1 as the retry argument and this controller as the
     * last argument.
     */
    private void sendReport(final long elapsed) {
        final String url = LiveDetailEntity.buildUrl(liveId, elapsed);
        HostResolver.getInstance().resolveAsync(url, new HostResolver.DnsCallback() {
            @Override
            public void onSuccess(String oldHost, String destIp, long costTime) {
                // String.replace swaps every occurrence of the host text in the URL for the IP;
                // the Host header keeps the original name.
                JsonBodyRequest request = buildRequest(url.replace(oldHost, destIp));
                request.addHeader("Host", oldHost);
                request.setResolveHost(true);
                HttpClient.enqueueWithRetry(request, 1, ChatRoomController.this);
            }

            @Override
            public void onFailure() {
                HttpClient.enqueueWithRetry(buildRequest(url), 1, ChatRoomController.this);
            }
        }, JcnBizApplication.getExecutor());
    }

    private JsonBodyRequest buildRequest(final String url) {
        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleResponse((JSONObject) object);
            }

            void handleResponse(JSONObject response) {
                try {
                    // errcode 0 is success: data.delaySecond, in seconds, becomes the interval for
                    // all later reports. Other codes log errMessage. A missing key throws
                    // JSONException, which is only printed, and the interval stays as it was.
                    int code = response.getInt("errcode");
                    if (code == 0) {
                        JSONObject obj = response.getJSONObject("data");
                        if (obj != null) {
                            heartbeatDelay = obj.getInt("delaySecond") * 1000;
                        }
                    } else {
                        String errorMsg = response.getString("errMessage");
                        Logger.logError("ChatroomCtrl", errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        return new JsonBodyRequest(url, null, listener, errorListener);
    }

    private static final int MSG_HEARTBEAT = 0;
    private static final int MSG_START = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_SHOW_TOAST_ERROR = 3;
    private static final int MSG_PROGRESS = 4;

    private void onHeartbeat() {

    }

    private void onStart() {

    }

    private void onPause() {

    }

    private void onResume() {

    }

}
