/*
 * Wraps a PLVideoTextureView for one LiveDetailEntity and sets it up for either live or on-demand
 * playback. The helper registers itself as every player listener and sends the results back to the
 * PlayerControl host. For live streams, most errors stop the player and reload it through
 * reloadTask on a main-thread handler. Network-type errors go through handleAnchorAway instead,
 * which keeps reloading while the anchor is offline until the entity's timeout, then leaves the
 * room. Non-live playback gets a PopupView controller whose play and pause state follows pause,
 * resume, buffering and completion. Startup and buffering durations are recorded to AppMonitor.
 */
package cn.j.guang.ui.helper.live;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.ui.view.pop.PopupView;
import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.presenter.live.state.LiveStateView;
import cn.j.monitor.AppMonitor;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;

public class VideoPlayerHelper implements PLMediaPlayer.OnBufferingUpdateListener, PLMediaPlayer.OnCompletionListener,
        PLMediaPlayer.OnErrorListener, PLMediaPlayer.OnInfoListener, PLMediaPlayer.OnPreparedListener,
        PLMediaPlayer.OnSeekCompleteListener, PLMediaPlayer.OnVideoSizeChangedListener
{

    // 1: 直播, 2: 已结束, 3: 点播
    private int liveStatus = LiveDetailEntity.STATE_LIVE;
    private long reconnectDelayMs = 4 * 1000;
    private PlayerControl listener;
    /**
     * Set from streamStatus == -1 and cleared in onPrepared. In handleAnchorAway it picks between
     * keeping on reloading (true) and leaving the room at once (false).
     */
    private boolean anchorOffline = false;// 主播是否离开
    /**
     * -1 means no offline period is being timed. It is set on the first anchor-away error and
     * reset to -1 once the player prepares again.
     */
    private long anchorOfflineStartMs = -1;
    /**
     * Reloads are posted here so they run on the main thread, whatever thread delivered the error.
     * removeCallbacks on the same handler keeps at most one reload pending.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    private LiveDetailEntity liveDetail;
    private PLVideoTextureView player;
    private PopupView popupView;
    /**
     * The last state asked for through pause/resume. onPrepared reads it so that a stream prepared
     * while paused leaves its controller paused.
     */
    private boolean playing=true;
    /**
     * Set at the end of the constructor. onInfo state 3 reports the time from here to the first
     * picture as startup time.
     */
    private long startTimeMs;
    /**
     * 0 means no buffering interval is open. onBufferingEnd records an interval only when this is
     * above 0, then resets it.
     */
    private long bufferStartMs;
    public VideoPlayerHelper(PlayerControl listener, PLVideoTextureView player, LiveDetailEntity liveEntity)
    {
        this.liveDetail = liveEntity;
        this.listener = listener;
        this.player = player;

        // A separate copy of the status. reloadPlayer forces it to STATE_LIVE and handleAnchorAway
        // reads it, while the other methods check liveDetail.liveStatus directly.
        liveStatus = liveEntity.liveStatus;
        anchorOffline = liveEntity.streamStatus == -1;
        setupPlayer();

        startTimeMs = System.currentTimeMillis();
    }


    /**
     * 初始化播放器参数和监听
     */
    private void setupPlayer()
    {
        AVOptions options = new AVOptions();
        // The timeout, live flag and delay option are applied only to live streams, not to
        // finished or on-demand content.
        if (liveDetail.liveStatus == LiveDetailEntity.STATE_LIVE)
        {
            // 长链接解析时间
            options.setInteger("get-av-frame-timeout", 10 * 1000);
            // 直播标记
            options.setInteger("live-streaming", 1);

            options.setInteger("delay-optimization", 1);
        }

        // 是否开启硬件编码
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            options.setInteger("mediacodec", 0);
        } else
        {
            options.setInteger("mediacodec", 1);
        }
        // 准备好就自动播放
        options.setInteger("start-on-prepared", 1);
        player.setDisplayAspectRatio(2);
        player.setAVOptions(options);


        player.setOnBufferingUpdateListener(this);
        // 准备好播放事件
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);
        // 播放区域的方向（顺时针旋转）
        if (liveDetail.isHorizontalScreen)
        {
            player.setDisplayOrientation(270);
        }

        // 非直播时创建播放控制器
        if (liveDetail.liveStatus != LiveDetailEntity.STATE_LIVE)
        {
            // With no listener no popup is created, so every popupView branch in this class does
            // nothing.
            if (this.listener != null)
            {
                popupView = new PopupView(this.listener, player);
                listener.setPopup(popupView);
            }
        }
    }

    public void pause()
    {
        playing = false;
        if (liveDetail.liveStatus == LiveDetailEntity.STATE_LIVE)
        {
            player.pause();
            // The current texture frame is set as the view background so the paused live view
            // keeps its last picture.
            player.setBackgroundDrawable(new BitmapDrawable(player.getTextureView().getBitmap()));
        }
        else if (liveDetail.liveStatus == LiveDetailEntity.STATE_PLAYBACK)
        {
            if (popupView != null)
                popupView.pause();
        }

    }

    public void resume()
    {
        playing = true;
        if (liveDetail.liveStatus == LiveDetailEntity.STATE_LIVE)
        {
            player.start();
        }
        else if (liveDetail.liveStatus == LiveDetailEntity.STATE_PLAYBACK)
        {
            if (popupView != null)
                popupView.play();
        }
    }

    public void setPopupAction(LiveStateView liveStateView)
    {
        if (popupView != null)
            popupView.setPlaybackListener(liveStateView);
    }

    @Override
    public void onCompletion(PLMediaPlayer plMediaPlayer)
    {
        // Only non-live playback has a popup. At the end of a video it shows the controller and
        // puts it into the stopped state; for live streams nothing happens.
        if (popupView != null)
        {
            popupView.showView();
            popupView.stop();
        }
    }

    @Override
    public void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int percent)
    {

    }

    @Override
    public void onSeekComplete(PLMediaPlayer plMediaPlayer)
    {

    }

    @Override
    public boolean onError(PLMediaPlayer player, int state)
    {
        // Returning true reports the error as handled in every path, including the early exit when
        // there is no host.
        if (this.listener == null) return true;
        Log.e("LivePlayerHelper", "ERROR:" + state);
        // 点播：提示后从当前位置重新播放
        if (liveDetail.liveStatus != LiveDetailEntity.STATE_LIVE)
        {
            listener.showMessage("视频播放失败，请重试!");
            // The position is read before setVideoPath resets the player. The player is then
            // started and seeked back so on-demand playback resumes where it failed.
            long position = this.player.getCurrentPosition();
            this.player.setVideoPath(listener.getUrl());
            this.player.start();
            this.player.seekTo(position);
            return true;
        }

        // Three groups of codes: the first group reloads, one code ends the stream, and the third
        // group depends on the network. With a network it is treated as the anchor being away;
        // without one it shows a network error and reloads. Unlisted codes also reload.
        switch (state)
        {
            case -875574520:
            case -541478725:
            case -111:
            case -2:
            case -1:
            {
                reloadPlayer();
                break;
            }

            case -825242872:
            {
                listener.onStreamEnded();
                break;
            }

            case -2002:
            case -2001:
            case -110:
            case -11:
            case -5:
            {
                if (NetworkUtils.isNetworkAvailable(JcnApplication.getContext()))
                    handleAnchorAway();
                else
                {
                    listener.showMessage(JcnApplication.getApp().getString(R.string.net_error));
                    reloadPlayer();
                }
                break;
            }

            default:
            {
                reloadPlayer();
                break;
            }
        }
        return true;
    }


    /**
     * 主播离开时的处理
     */
    private void handleAnchorAway()
    {
        if (this.listener == null) return;


        // This reads the field copy, which reloadPlayer sets back to STATE_LIVE. After any reload
        // this branch can no longer fire.
        if (liveStatus == LiveDetailEntity.STATE_LIVE_FINISH)
        {
            listener.onStreamEnded();
        }
        else if (anchorOffline)
        {
            // 周期处理
            if (anchorOfflineStartMs == -1)
            {
                anchorOfflineStartMs = System.currentTimeMillis();
            }
            else
            {
                if ((System.currentTimeMillis() - anchorOfflineStartMs) / 1000 > liveDetail.timeoutSecond)
                {
                    listener.leaveRoom(listener.getRoomId());
                    return;
                }
            }

            listener.showMessage("主播马上回来，别走开哦~");
            reloadPlayer();
        }
        else
        {
            // If the anchor was not marked offline, the first such error shows the message and
            // leaves the room straight away.
            listener.showMessage("主播马上回来，别走开哦~");
            listener.leaveRoom(listener.getRoomId());
        }
    }

    /**
     * 监听
     * <li>701 开始缓冲
     * <li>702 缓冲结束
     * <li>3 开始显示画面
     * <li>10002 开始渲染画面
     */
    @Override
    public boolean onInfo(PLMediaPlayer player, int state, int whatType)
    {
        if (this.listener == null) return true;

        // State 3 (first picture) ends any buffering and records startup time. It is measured from
        // construction, so reloads never reset the start.
        if (state == 701)
        {
            onBufferingStart();
        }
        else if (state == 3)
        {
            onBufferingEnd();

            long endTimeMs = System.currentTimeMillis();
            long startupInterval = endTimeMs - startTimeMs;
            AppMonitor.getInstance().getStartupStats().record(listener.getRoomId(), (int) startupInterval, endTimeMs);
        }
        else if (!listener.isLiveVisible() && (state == 702 || state == 10002))
        {
            onBufferingEnd();
        }
        return true;
    }

    @Override
    public void onPrepared(PLMediaPlayer player)
    {
        if (this.listener == null) return;
        //视频播放控制器显示view
        if (popupView != null)
        {
            popupView.show();
            // If pause() came before preparation finished, the controller is paused again right
            // after it is shown.
            if (!playing)
                popupView.pause();

        }

        // A successful prepare clears offline tracking, so the next anchor-away error starts a
        // fresh timeout window.
        anchorOffline = false;
        anchorOfflineStartMs = -1;
        //恢复显示正常页面
        listener.onPlayerReady();
        // Cancels a reload still queued on the main handler, because the player is already
        // running.
        mainHandler.removeCallbacks(reloadTask);
    }

    /**
     * 开始缓冲
     */
    public void onBufferingStart()
    {
        if (this.listener == null) return;

        bufferStartMs = System.currentTimeMillis();
        listener.showMessage(JcnApplication.getApp().getString(R.string.video_loading));
        if (liveDetail.liveStatus == LiveDetailEntity.STATE_PLAYBACK)
        {
            if (popupView != null)
                popupView.notifyPaused();
        }
    }

    /**
     * 缓冲结束
     */
    public void onBufferingEnd()
    {
        if (this.listener == null) return;

        // State 3 can call this without an earlier 701; then bufferStartMs is 0, nothing is
        // recorded and only the loading view is hidden.
        if ( bufferStartMs > 0)
        {
            long bufferEndMs = System.currentTimeMillis();
            long bufferInterval = bufferEndMs - bufferStartMs;
            bufferStartMs = 0;
            AppMonitor.getInstance().getBufferStats().record(listener.getRoomId(), (int) bufferInterval, bufferEndMs);

        }
        listener.hideLoading();
        if (liveDetail.liveStatus == LiveDetailEntity.STATE_PLAYBACK)
        {
            if (popupView != null)
                popupView.notifyPlaying();
        }
    }

    private Runnable reloadTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (listener == null) return;
            // The URL is read from the host when the task runs, not when it was posted.
            player.setVideoPath(listener.getUrl());
            player.start();
        }
    };

    /**
     * 停止后重新连接播放
     */
    public void reloadPlayer()
    {
        // Forces the status copy back to STATE_LIVE, so the finished check in handleAnchorAway
        // stops applying after a reload.
        liveStatus = LiveDetailEntity.STATE_LIVE;
        // Any reload already queued is dropped and playback is stopped before a new one is posted.
        // Delay 0 runs it on a later main-loop pass, after the current callback returns.
        mainHandler.removeCallbacks(reloadTask);
        player.stopPlayback();
        mainHandler.postDelayed(reloadTask, 0);
    }

    @Override
    public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height)
    {

    }
}
