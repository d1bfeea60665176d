/*
 * Replays the stored chat of a recorded live session in step with playback, driven through the
 * LiveStateView from getCallback. While playing, a main-looper handler ticks about every 100 ms,
 * adds the real time passed to elapsed and asks the loaded pages for messages at that position.
 * History comes in windows of 10000 ms as a current page and a prefetched next page; a seek or a
 * miss drops both and reloads from the new position.
 */
package cn.j.hers.business.presenter.live;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.model.im.ChatRoom;
import cn.j.hers.business.model.live.ChatHistoryMsg;
import cn.j.hers.business.model.live.ChatHistoryPage;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.presenter.live.state.LiveStateView;
import cn.j.hers.business.presenter.live.detail.ChatHistoryView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 处理直播聊天记录，主线程执行
 */
public class ChatHistoryPresenter {

    private Handler tickHandler;        // 计时器Handler
    private LiveStateView callback;     // 播放状态回调

    private ChatRoom chatRoom;          // 聊天房间信息
    private String roomId;              // 聊天房间唯一标识
    private ChatHistoryPage currentPage; // 当前页
    private ChatHistoryPage nextPage;   // 下一页

    /**
     * Compared with elapsed, which grows in milliseconds; ticks stop once elapsed reaches it.
     */
    private long duration;              // 播放时长
    private volatile long elapsed;      // 已播放时长
    private long lastTickTime;          // 上次滴答毫秒

    private volatile boolean loading;   // 网络加载状态标记

    private ChatHistoryView view;

    /**
     * chatRoom must be non-null; the first window from startTime is requested here, before
     * playback begins.
     */
    public ChatHistoryPresenter(ChatHistoryView view, ChatRoom chatRoom, String roomId) {
        tickHandler = new TickHandler(this);
        callback = new LiveStateView() {
            @Override
            public void onLiveStart() {
                startTicking();
            }

            @Override
            public void onLiveEnd() {
                cancelTick();
            }

            @Override
            public void onLiveError() {
                // NOTE: 出现异常播放错误继续滴答
                lastTickTime = System.currentTimeMillis();
                // lastTickTime was just reset, so time spent in the error is not counted; the next
                // tick runs without delay.
                scheduleTick(0);
            }

            @Override
            public void onProgressChanged(long position) {
                // Seek: pending ticks are dropped, the position jumps, and a forced restart
                // dispatch discards both pages and requests the new window, so the view gets a
                // null list with force set.
                cancelTick();
                elapsed = position;
                lastTickTime = System.currentTimeMillis();
                dispatchMessages(elapsed, true, true);
                scheduleTick(100);
            }
        };
        this.view = view;
        this.chatRoom = chatRoom;
        this.roomId = roomId;

        duration = chatRoom.endTime - chatRoom.startTime;
        loadPage(chatRoom.startTime, true);
    }

    /**
     * With chatRoom null, findMessages and loadPage return at once; the in-flight guard is cleared
     * so it does not stay set.
     */
    public void release() {
        cancelTick();
        ImageDownloader.cancelAll(this);
        loading = false;
        chatRoom = null;
    }

    private void startTicking() {
        elapsed = 0L;
        lastTickTime = System.currentTimeMillis();
        dispatchMessages(elapsed, false, true);
        scheduleTick(100);
    }

    public LiveStateView getCallback() {
        return callback;
    }

    private void scheduleTick(long delayed) {
        tickHandler.sendEmptyMessageDelayed(0, delayed);
    }

    private void cancelTick() {
        tickHandler.removeMessages(0);
    }

    private void dispatchMessages(long elapsed, boolean scroll, boolean force) {
        ArrayList<ChatHistoryMsg> msgs = findMessages(elapsed, scroll);
        // Empty or null results are dropped unless force is set; forced calls reach the view
        // regardless.
        if (ListUtils.isEmpty(msgs) && !force) return;
        if (view != null) {
            view.appendChatHistory(msgs, force);
        }
    }

    /**
     * restart carries the scroll flag. Order: current page, then the next page promoted with the
     * window after it prefetched, else both are dropped and the window at startTime + elapsed is
     * requested; until it arrives the result is null.
     */
    private ArrayList<ChatHistoryMsg> findMessages(long elapsed, boolean restart) {
        if (chatRoom == null) return null;
        if (restart) {
            currentPage = null;
            nextPage = null;
            loadPage(chatRoom.startTime + elapsed, true);
            return null;
        }

        if (currentPage != null && currentPage.hit(elapsed))
            return currentPage.findMathingMsg(elapsed);

        if (nextPage != null && nextPage.hit(elapsed)) {
            currentPage = nextPage;
            nextPage = null;
            loadPage(currentPage.endTime, false);
            return currentPage.findMathingMsg(elapsed);
        }

        currentPage = null;
        nextPage = null;
        loadPage(chatRoom.startTime + elapsed, true);
        return null;
    }

    /**
     * target is absolute. The request covers target + 1 to target + 10000, so windows chain
     * without overlap: startTime 1000 gives 1001 to 11000, then the prefetch from 11000 asks for
     * 11001 to 21000. Nothing is requested at or past endTime.
     */
    private void loadPage(long target, boolean current) {
        if (chatRoom == null || target >= chatRoom.endTime) return;
        requestPage(roomId, target + 1, target + 10000L, current);
    }

    private void requestPage(String roomId, final long start, final long end, final boolean current) {
        // A request made while one is in flight is dropped, not queued; a later miss in
        // findMessages asks again.
        if (loading) return;
        loading = true;

        String url = ChatHistoryPage.buildQueryUrl(roomId, start, end);
        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handlePage((ChatHistoryPage) object);
            }

            void handlePage(ChatHistoryPage page) {
                if (page == null || page.isError()) {
                    loading = false;
                    return;
                }
                page.init(start, end, chatRoom);
                if (current) {
                    currentPage = page;
                    // Cleared before the prefetch below, or requestPage's in-flight guard would
                    // reject it.
                    loading = false;
                    // NOTE: 触发下一页请求
                    loadPage(end, false);
                } else {
                    nextPage = page;
                    loading = false;
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
            }
        };

        HttpClient.getObject(url, ChatHistoryPage.class, listener, errorListener, this);
    }

    private static class TickHandler extends Handler {
        /**
         * Queued ticks do not hold the presenter strongly; a tick that arrives after it is
         * collected does nothing.
         */
        private SoftReference<ChatHistoryPresenter> presenterRef;

        TickHandler(ChatHistoryPresenter presenter) {
            super(Looper.getMainLooper());
            presenterRef = new SoftReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatHistoryPresenter presenter = presenterRef.get();
            switch (msg.what) {
                case 0:
                    if (presenter == null) break;
                    long now = System.currentTimeMillis();
                    // Adds the real time since the last tick, not a fixed 100, so handler delays
                    // cause no drift: a tick 130 ms after the last adds 130. No tick is scheduled
                    // once elapsed reaches duration.
                    presenter.elapsed += now - presenter.lastTickTime;
                    presenter.lastTickTime = now;
                    if (presenter.elapsed < presenter.duration) {
                        presenter.dispatchMessages(presenter.elapsed, false, false);
                        sendEmptyMessageDelayed(0, 100);
                    }
                    break;
            }
        }
    }

}
