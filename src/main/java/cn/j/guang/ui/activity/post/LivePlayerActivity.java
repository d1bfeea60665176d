/*
 * Plays one live room or its recorded replay, and handles the actions around it: following the
 * anchor, sharing, reporting and user cards. The room id comes from the intent, or from saved
 * state copied into the intent, or from a scheme URI. A LiveDetailPresenter loads the detail, and
 * showLiveDetail then binds the header and builds a VideoPlayerHelper. The comment fragment is
 * wired to the same detail and supplies the chat controller. A connectivity receiver pauses the
 * stream off Wi-Fi and asks the user before going on. Leaving for another screen during a live
 * show sets needReload, so onPause releases the player and onResume fetches the detail again.
 */
package cn.j.guang.ui.activity.post;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.service.ShareClickListener;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.CommonUserActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.dialog.alert.WifiAlertDialog;
import cn.j.guang.ui.dialog.card.UserCardDialog;
import cn.j.guang.ui.fragment.live.LiveCommentFragment;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.guang.ui.helper.live.PlayerControl;
import cn.j.guang.ui.helper.live.VideoPlayerHelper;
import cn.j.guang.ui.view.pop.ActionSheet;
import cn.j.guang.ui.view.pop.PopupView;
import cn.j.guang.ui.view.pop.TipsPopup;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.database.PostReadTable;
import cn.j.hers.business.event.BusinessEvents.LiveStatusEvent;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.im.IMCmdMessage;
import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.model.user.UserCardEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.live.ChatRoomController;
import cn.j.hers.business.presenter.live.LiveDetailPresenter;
import cn.j.hers.business.presenter.live.detail.LiveDetailView;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/** 直播Activity */
public class LivePlayerActivity extends BaseActivity implements View.OnClickListener, PlayerControl, LiveDetailView {
    /**
     * One instance is kept so that the unregisterReceiver call in onDestroy matches the
     * registration made in onPrepareProperties.
     */
    private WifiReceiver wifiReceiver = new WifiReceiver();
    /**
     * Created lazily by showWifiDialog and then reused. The startup prompt and every later
     * off-Wi-Fi prompt share this one dialog, and only its listener is swapped.
     */
    private WifiAlertDialog wifiDialog;
    /** 界面是否处于前台 */
    private boolean isResumedState;
    /**
     * Reacts to every connectivity change. Off Wi-Fi it pauses playback and asks before going on;
     * back on Wi-Fi it closes the prompt and resumes while the screen is in front.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NetworkUtils.isWifiConnected()) {
                // Playback is paused before the prompt so the stream does not go on using mobile
                // data while the user decides.
                videoView.pause();
                showWifiDialog(new WifiAlertDialog.WifiAlertListener() {
                    @Override
                    public void onContinue() {
                        // A null detail means the first load never ran, because the startup prompt
                        // was still waiting. Continue therefore fetches the detail instead of
                        // starting a video with no path.
                        if (liveDetail == null) {
                            presenter.loadLiveDetail(liveId);
                        } else {
                            videoView.start();
                        }
                    }

                    @Override
                    public void onExit() {
                        finish();
                    }
                });
            } else {
                // Any exception from dismissing the dialog or restarting the video is printed and
                // dropped, so onReceive never throws.
                try {
                    if (wifiDialog != null && wifiDialog.isShowing()) {
                        wifiDialog.dismiss();
                    }
                    // Playback restarts here only while the activity is in the foreground. In the
                    // background, onResume restarts it later through playerHelper.resume.
                    if (isResumedState) {
                        videoView.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /** 直播ID */
    private String liveId;
    /** 返回界面时是否需要重新加载 */
    private boolean needReload;
    /** 聊天室控制 */
    private ChatRoomController livePresenter;
    /** 直播详情Presenter */
    private LiveDetailPresenter presenter;
    /** 视频View */
    private PLVideoTextureView videoView;
    /** 昵称 */
    private TextView nameView;
    /** 头像 */
    private SimpleDraweeView avatarView;
    /** 状态 */
    private ImageView stateView;
    /** 关注 */
    private TextView careView;
    /** 分享 */
    private View shareView;
    /** 关闭 */
    private View closeView;
    /** 评论输入组件 */
    private LiveCommentFragment commentFragment;
    /** 直播详情 */
    private LiveDetailEntity liveDetail;
    /** 举报原因 */
    private ArrayList<ReportReason> reportReasons;
    /** 用户卡片Dialog */
    private UserCardDialog userCardDialog;
    private PopupView popupView;
    /** 播放地址 */
    private String playUrl;
    /** 是否从保存的状态恢复 */
    private boolean fromRestore;
    /** 播放器帮助类 */
    private VideoPlayerHelper playerHelper;
    /** 分享数据 */
    private ShareInfoEntity shareInfo = null;
    /** 提示语 */
    private TipsPopup tipsPopup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Downloads stay stopped while this screen exists. onDestroy calls recoverData to undo
        // this.
        DownLoadManager.getInstance().stopDownLoad();
        // Saved state is merged into the intent extras. onPrepareGetIntent then reads KEY_LIVE_ID
        // the same way for a restore as for a fresh start. fromRestore is later passed to the
        // comment fragment.
        if (savedInstanceState != null) {
            if (getIntent() == null) {
                setIntent(new Intent());
            }
            getIntent().putExtras(savedInstanceState);
            fromRestore = true;
        }
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        // Teardown pairs each startup step: recoverData undoes stopDownLoad, and
        // unregisterReceiver undoes the registration. The presenter is destroyed and nulled, so
        // reloadLive would have to build a new one.
        super.onDestroy();
        DownLoadManager.getInstance().recoverData();
        unregisterReceiver(wifiReceiver);
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }
    @Override
    public String getUrl() {
        // Stays null until updatePlayer runs for a live or playback detail.
        return playUrl;
    }
    @Override
    protected void onPrepareLayout() {
        // Keeps the screen awake while the window is open, since watching a stream involves no
        // touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live_player_texture);
    }
    @Override
    protected void onPrepareViews() {
        setSwipeBackEnable(false); // 禁用滑动返回
        videoView = (PLVideoTextureView) findViewById(R.id.pv_live_video);
        nameView = (TextView) findViewById(R.id.tv_name);
        stateView = (ImageView) findViewById(R.id.iv_state);
        avatarView = (SimpleDraweeView) findViewById(R.id.sv_photo);
        careView = (TextView) findViewById(R.id.tv_care);
        shareView = findViewById(R.id.iv_share);
        closeView = findViewById(R.id.iv_close);
        loadingBg = findViewById(R.id.loading_bg);
        // The fragment comes from the layout, not from a transaction. Its callbacks below and
        // bindLiveDetail both depend on it existing after setContentView.
        commentFragment = (LiveCommentFragment) getSupportFragmentManager().findFragmentById(R.id.live_comment_fragment);
        findViewById(R.id.tv_back_list).setOnClickListener(this);
        avatarView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        careView.setOnClickListener(this);
        commentFragment.setCallback(new LiveCommentFragment.CommentClickListener() {
            @Override
            public void onRefresh() {
                // livePresenter is assigned only in the live branch of bindLiveDetail. In a replay
                // it stays null, so refresh does nothing.
                if (livePresenter != null) {
                    livePresenter.flushReport();
                    commentFragment.onShowLoadingDialog();
                }
            }
            @Override
            public void onLinkClick(String url, String author) {
                MineNavigator.getInstance().openWebView(LivePlayerActivity.this, url, author);
                // During a live show the player is released on pause and the detail reloaded on
                // return, via needReload. A replay is only paused and resumed.
                if (liveDetail.isLiveState()) {
                    needReload = true; // 只有直播状态才需要刷新
                }
            }
            @Override
            public void onUserClick(long userId) {
                // The loading dialog is closed by showUserCard on success or by notifyError on
                // failure.
                mLoadingDialog = ActivityUtils.showLoadingDialog(LivePlayerActivity.this);
                presenter.loadUserCard(userId);
                EventReporter.reportEventType(LivePlayerActivity.this, "live_action", "user_profile");
            }
        });
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        showMessage("直播加载中...");
    }
    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        super.onPrepareGetIntent(intent);
        // A missing extra falls back to 0, so liveId becomes "0". parseSchemeIntent may then
        // replace it with the scheme's roomId.
        liveId = intent.getLongExtra("KEY_LIVE_ID", 0) + "";
        parseSchemeIntent();
        return true;
    }
    @Override
    protected void onPrepareProperties() {
        // Registering here catches every connectivity change for the activity's lifetime.
        // onDestroy unregisters it.
        registerReceiver(wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        presenter = new LiveDetailPresenter();
        presenter.setView(this);
        // On Wi-Fi the detail loads at once. Otherwise nothing loads until the user taps continue,
        // and exit closes the screen.
        if (NetworkUtils.isWifiConnected()) {
            presenter.loadLiveDetail(liveId);
        } else {
            showWifiDialog(new WifiAlertDialog.WifiAlertListener() {
                @Override
                public void onContinue() {
                    presenter.loadLiveDetail(liveId);
                }
                @Override
                public void onExit() {
                    finish();
                }
            });
        }
        // Enables delivery of LiveStatusEvent to onEvent.
        eventBusEnable();
    }
    /**
     * Each call swaps in the caller's listener, so the latest prompt's actions win. The dialog is
     * shown only if hidden, so repeated broadcasts never stack dialogs.
     */
    public void showWifiDialog(WifiAlertDialog.WifiAlertListener wifiListener) {
        if (wifiDialog == null) {
            wifiDialog = new WifiAlertDialog(this);
        }
        wifiDialog.setListener(wifiListener);
        if (!wifiDialog.isShowing()) {
            wifiDialog.show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        isResumedState = true;
        // needReload is set when the user left for a web page, user list or home page during a
        // live show. onPause already released the player then, so a fresh detail load replaces a
        // plain resume.
        if (needReload) {
            needReload = false;
            reloadLive();
        } else {
            if (playerHelper != null) {
                playerHelper.resume();
            }
        }
    }
    @Override
    protected void onPause() {
        isResumedState = false;
        // Mirrors onResume. A pending reload means the player is fully released, which also exits
        // the room. Otherwise it is only paused.
        if (needReload) {
            stopLive();
        } else {
            if (playerHelper != null) {
                playerHelper.pause();
            }
        }
        super.onPause();
    }
    /** 重新加载直播详情 */
    public void reloadLive() {
        showMessage("直播加载中...");
        loadingBg.setVisibility(View.VISIBLE);
        // The presenter is rebuilt if it is null, so a reload still works after onDestroy cleared
        // it.
        if (this.presenter == null) {
            this.presenter = new LiveDetailPresenter();
            this.presenter.setView(this);
        }
        this.presenter.loadLiveDetail(liveId);
    }
    /** 停止播放并显示加载背景 */
    public void stopLive() {
        // hideLoading hides the tips, and then the loading background is shown again.
        // releasePlayer stops the video, exits the room if a detail was loaded, and re-enables
        // chat.
        hideLoading();
        loadingBg.setVisibility(View.VISIBLE);
        releasePlayer();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // liveId is stored as a long. If it does not parse, the catch also skips
            // super.onSaveInstanceState, so nothing is saved for this pass.
            outState.putLong("KEY_LIVE_ID", Long.parseLong(liveId));
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_care:
            // isUserReady returns false after opening login or profile editing, and the click then
            // ends there. alreadyAttention is passed as targetId: true means the user already
            // follows, so the request unfollows.
            if (isUserReady()) {
                mLoadingDialog = ActivityUtils.showLoadingDialog(this);
                if (liveDetail != null && liveDetail.anchor != null) {
                    followAnchor(liveDetail.anchor.id + "", liveDetail.alreadyAttention);
                }
            }
            break;
        case R.id.sv_photo:
            // The loading dialog is shown even when the detail has no anchor yet, in which case no
            // card request is made.
            mLoadingDialog = ActivityUtils.showLoadingDialog(this);
            if (liveDetail != null && liveDetail.anchor != null) {
                presenter.loadUserCard(liveDetail.anchor.id);
            }
            EventReporter.reportEventType(LivePlayerActivity.this, "live_action", "user_profile");
            break;
        case R.id.tv_back_list:
            finish();
            break;
        case R.id.iv_close:
            finish();
            break;
        case R.id.iv_share:
            shareLive();
            break;
        }
    }
    /**
     * Called from showLiveDetail after the field has been set. The follow-button check reads
     * this.liveDetail, and every other check reads the parameter, which is the same object.
     */
    public void bindLiveDetail(LiveDetailEntity liveDetail) {
        // 数据设置处理
        nameView.setText(liveDetail.anchor == null ? "" : liveDetail.anchor.nickName);
        ImageLoader.loadImage(avatarView, liveDetail.anchor == null ? "" : liveDetail.anchor.headUrl);
        String uid = UserSession.getUserId();
        // The follow button is hidden when the viewer is the anchor. With no anchor the id
        // compares against 0. Example: uid "42" and anchor id 42 hide it, while anchor id 7 falls
        // through to the alreadyAttention check.
        if (!TextUtils.isEmpty(uid) && Long.parseLong(uid) == (liveDetail.anchor == null ? 0 : liveDetail.anchor.id)) {
            careView.setVisibility(View.GONE);
        } else {
            if (this.liveDetail.alreadyAttention) {
                careView.setVisibility(View.GONE);
            } else {
                careView.setVisibility(View.VISIBLE);
            }
        }
        // A live status builds the player helper, attaches the comment fragment and takes its chat
        // controller. Playback does the same but leaves livePresenter unchanged. Any other status
        // goes straight to the end screen.
        if (liveDetail.liveStatus == LiveDetailEntity.STATE_LIVE) {
            // A live status with isRelive set still plays through the live branch but shows the
            // replay icon.
            if (liveDetail.isRelive) {
                stateView.setImageResource(R.drawable.ltj_zb_iconhuifang);
            } else {
                stateView.setImageResource(R.drawable.ltj_zb_iconzhibo);
            }
            // 正在直播
            playerHelper = new VideoPlayerHelper(this, videoView, liveDetail);
            commentFragment.setLiveDetail(this, playerHelper, liveDetail, fromRestore);
            livePresenter = commentFragment.getPresenter();
            updatePlayer(liveDetail);
        } else if (liveDetail.liveStatus == LiveDetailEntity.STATE_PLAYBACK) {// 录播
            stateView.setImageResource(R.drawable.ltj_zb_iconhuifang);
            playerHelper = new VideoPlayerHelper(this, videoView, liveDetail);
            commentFragment.setLiveDetail(this, playerHelper, liveDetail, fromRestore);
            updatePlayer(liveDetail);
        } else {
            stateView.setImageResource(R.drawable.ltj_zb_iconzhibo);
            onStreamEnded();
        }
    }
    /** 更新播放设置 */
    public void updatePlayer(LiveDetailEntity liveDetail) {
        // Picks the stream by status: live uses rtmp_pull_addr, and playback uses playback_addr.
        // For any other status the end screen is shown, playUrl records the playback address, and
        // the video is never started.
        if (liveDetail.liveStatus == LiveDetailEntity.STATE_LIVE) {
            this.playUrl = liveDetail.rtmp_pull_addr;
        } else if (liveDetail.liveStatus == LiveDetailEntity.STATE_PLAYBACK) {
            this.playUrl = liveDetail.playback_addr;
        } else {
            onStreamEnded();
            this.playUrl = liveDetail.playback_addr;
            return;
        }
        videoView.setVideoPath(this.playUrl);
        videoView.start();
    }
    private boolean isLiveOngoing() {
        return liveDetail != null && liveDetail.isLiveState();
    }
    /** 数据结果 */
    @Override
    public void showLiveDetail(LiveDetailEntity liveDetail) {
        // Stored before binding because bindLiveDetail, shareLive, the report menu and the click
        // handlers all read the field.
        this.liveDetail = liveDetail;
        // The report reasons come with each detail load, so they refresh whenever the detail is
        // reloaded.
        this.reportReasons = liveDetail.accuseReasons;
        bindLiveDetail(liveDetail);
    }
    /** 接口错误 */
    @Override
    public void showLoadError(String error) {
        ToastUtils.showToast(this, "数据获取失败..." + error);
    }
    @Override
    public void showUserCard(UserCardEntity userCard) {
        // Closes the loading dialog opened by the avatar click or the comment user click.
        ActivityUtils.dismissDialog(mLoadingDialog);
        // A new dialog is built on every request. The field holds the latest one so follow, report
        // and forbid results can update it.
        userCardDialog = UserCardDialog.create(this, userCard, liveDetail, userCardListener);
        userCardDialog.show();
    }
    @Override
    public void notifyError(String message) {
        ActivityUtils.dismissDialog(mLoadingDialog);
        this.showToast(message);
    }
    @Override
    public void onReportSuccess() {
        ActivityUtils.dismissDialog(mLoadingDialog);
        ToastUtils.showSuccessToast(this, this.getString(R.string.news_report_success));
        if (userCardDialog != null) {
            userCardDialog.onReported();
        }
    }
    @Override
    public void onReportFailed() {
        ActivityUtils.dismissDialog(mLoadingDialog);
        ToastUtils.showSuccessToast(this, this.getString(R.string.news_report_failure));
    }
    /* 登录后重新加载 */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(LiveStatusEvent recentlyEvent) {
        // currentTimeAsId is sent to MyProfileEditActivity by isUserReady. A successful event with
        // the same id means the profile edit started from this screen, so the detail is reloaded.
        if (recentlyEvent.isSuccess() && currentTimeAsId == recentlyEvent.getId()) {
            reloadAfterLogin();
        }
    }
    /* -- 事件处理 -- */
    /** 检查是否已登录且资料完善 */
    public boolean isUserReady() {
        // Returns true only when the user is logged in with a complete profile. In every other
        // case it starts navigation and returns false, and the caller stops.
        if (UserSession.isLoggedIn()) {
            if (UserSession.isProfileComplete()) {
                return true;
            } else {
                Intent intent = new Intent(this, MyProfileEditActivity.class);
                intent.putExtra("currentTimeAsId", currentTimeAsId);
                startActivity(intent);
            }
        } else {
            // After login the detail is reloaded only if the profile is already complete.
            // Otherwise the profile-edit path and onEvent handle the reload later.
            MineNavigator.getInstance().openLogin(this, new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    if (UserSession.isProfileComplete()) {
                        reloadAfterLogin();
                    }
                }
                @Override
                public void onLoginFail() {}
            });
        }
        return false;
    }
    /** 登录后重新加载 */
    private void reloadAfterLogin() {
        // While a live show is running, the chat controller's sending flag is cleared before the
        // detail is fetched again.
        if (isLiveOngoing()) {
            if (livePresenter != null) {
                livePresenter.setSending(false);
            }
        }
        // Reloading the detail refreshes alreadyAttention and rebinds the header for the now
        // logged-in user.
        presenter.loadLiveDetail(liveId);
    }
    public void openFansList(long userId) {
        openUserActivity(0, userId);
    }
    public void openFollowList(long userId) {
        openUserActivity(1, userId);
    }
    /**
     * Callers pass 0 for fans and 1 for follows. The card is dismissed, and during a live show
     * needReload makes the return trigger a full reload.
     */
    private void openUserActivity(int type, long userId) {
        Bundle params = new Bundle();
        params.putString("userId", userId + "");
        params.putInt("tiinfot", type);
        params.putString("rsfrom", "user_activity");
        ActivityUtils.startActivity(this, CommonUserActivity.class, params);
        if (userCardDialog != null) {
            userCardDialog.dismiss();
        }
        // 只有直播状态才需要刷新
        if (liveDetail.isLiveState()) {
            needReload = true;
        }
    }
    /** 用户卡片回调 */
    private UserCardDialog.UserCardDialogListener userCardListener = new UserCardDialog.UserCardDialogListener() {
        @Override
        public void onReportClick() {
            if (isUserReady()) {
                showReportMenu();
            }
        }
        @Override
        public void onFansClick(long userId) {
            openFansList(userId);
        }
        @Override
        public void onFollowListClick(long userId) {
            openFollowList(userId);
        }
        @Override
        public void onHomePageClick(long userId) {
            MyInfoCenterActivity.openUserCenter(userId + "", "post", LivePlayerActivity.this);
            if (userCardDialog != null) {
                userCardDialog.dismiss();
            }
            // 只有直播状态才需要刷新
            if (liveDetail.isLiveState()) {
                needReload = true;
            }
        }
        @Override
        public void onFollowClick(long userId, boolean targetId) {
            if (isUserReady()) {
                // The follow request is sent unless the target is this room's anchor and the
                // shield flag is set. Example: anchor 5, userId 5 and shield on show the bans
                // warning, while userId 7 sends the request.
                if (liveDetail == null || liveDetail.anchor == null || liveDetail.anchor.id <= 0 || liveDetail.anchor.id != userId || !liveDetail.isShieldFlag()) {
                    mLoadingDialog = ActivityUtils.showLoadingDialog(LivePlayerActivity.this);
                    followAnchor(userId + "", targetId);
                } else {
                    showBansWarningToast();
                }
            }
        }
        @Override
        public void onForbidClick(long userId, long toUserId) {
            if (presenter != null && userId > 0) {
                // Request id 17 ties this forbid call to the checks in onRespSuccess and
                // onRespFaild.
                String url = UserCardEntity.buildLiveAdminForbiddenUrl(UserSession.getUserId(), userId + "", toUserId + "");
                presenter.postRequestWithId(17, url);
            }
        }
    };
    /** 举报菜单 */
    private void showReportMenu() {
        // The menu lists the reasons taken from the last detail. The result comes back through
        // onReportSuccess or onReportFailed, which close the loading dialog opened here.
        new ActionSheet(this).setReasons(reportReasons).setCancelText(getString(R.string.actionsheet_cancel)).addHeader(getString(R.string.actionsheet_report))
        // 设置菜单 listener
                .setReasonListener(new ActionSheet.ReasonListener() {
                    @Override
                    public void onReasonSelected(ReportReason reason) {
                        mLoadingDialog = ActivityUtils.showLoadingDialog(LivePlayerActivity.this);
                        // A live show is reported with reportLive, and a replay with
                        // reportLiveMessage. Both use the anchor id and the chosen reason id.
                        if (liveDetail.isLiveState()) { // 直播举报
                            presenter.reportLive(liveId, liveDetail.anchor.id + "", reason.id + "");
                        } else { // 录播举报
                            presenter.reportLiveMessage(liveId, liveDetail.anchor.id + "", reason.id + "");
                        }
                    }
                })
                .show();
    }
    /** 分享直播 */
    private void shareLive() {
        // No share menu appears until a detail with share info has loaded.
        if (liveDetail == null || liveDetail.shareInfo == null) {
            return;
        }
        // 区分直播和录播
        String type = isLiveOngoing() ? "live" : "replay";
        // 获取分享数据
        shareInfo = liveDetail.shareInfo.convertToShareEntity(ShareInfoEntity.FROM_TYPE_LIVE, type, liveId);
        DialogUtils.showShareMenu(this, new ShareClickListener(this, shareInfo, true, new ShareHelper.DefaultShareListener() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                // After a successful share during a live show, a non-visitor sends a share command
                // through the chat controller, if one exists.
                if (isLiveOngoing() && !liveDetail.isVisitor() && livePresenter != null) {
                    livePresenter.notifyError(IMCmdMessage.ACTION_SHARE_LIVE);
                }
            }
        }));
        EventReporter.reportEventType(this, "live_action", "share");
    }
    /** 关注按钮根据"关注结果"切换状态 */
    private void handleFollowResult(String userId, boolean targetId) {
        // The button changes only when the id is the room's anchor. The card's follow state below
        // is updated for any id.
        if (!TextUtils.isEmpty(userId) && userId.equals(liveDetail.anchor.id + "")) {
            // targetId is the state before the request, so success inverts it. Example: targetId
            // false gives alreadyAttention true, and the button shows "已关注" and then disappears
            // after 2000 ms.
            liveDetail.alreadyAttention = !targetId;
            if (liveDetail.alreadyAttention) {
                careView.setBackgroundResource(R.drawable.ltj_zb_yiguanzhubg);
                careView.setText("已关注");
                careView.setTextColor(this.getContext().getResources().getColor(R.color.msg_text_read));
                careView.setGravity(Gravity.CENTER);
                careView.setClickable(false);
                // The Handler is bound to the calling thread's looper. The delayed hide leaves the
                // confirmation visible for two seconds first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        careView.setVisibility(View.GONE);
                    }
                }, 2000);
                // Following during a live show as a non-visitor sends a follow command through the
                // chat controller.
                if (isLiveOngoing() && !liveDetail.isVisitor() && livePresenter != null) {
                    livePresenter.notifyError(IMCmdMessage.ACTION_FOLLOW_ANCHOR);
                }
                ActivityHelper.showPermissionTip(this, false);
            } else {
                careView.setBackgroundResource(R.drawable.ltj_zb_guanzhubg);
                careView.setText("关注");
                careView.setClickable(true);
                careView.setTextColor(this.getContext().getResources().getColor(R.color.common_font_red));
                careView.setGravity(Gravity.CENTER_VERTICAL);
                careView.setVisibility(View.VISIBLE);
            }
        }
        // 同时设置用户卡片的状态
        if (userCardDialog != null) {
            userCardDialog.setFollowState(userId, !targetId);
        }
    }
    /** 关注接口 */
    private void followAnchor(String userId, boolean targetId) {
        // actionType 2 is the value handleFollowResponse checks before updating the follow state.
        // The analytics event is sent only for a follow, when targetId is false.
        requestFollow(2, targetId, userId);
        if (!targetId) {
            EventReporter.reportEvent(getContext(), "live_follow_anchor");
        }
    }
    private void requestFollow(final int actionType, final boolean targetId, final String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Volley calls onResponse with the parsed JSON, or onErrorResponse, which shows the
        // network error string through onRespFaild.
        HttpClient.postJson(UserCenterInfo.buildActionUrl(userId, actionType, targetId), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject) {
                handleFollowResponse(jSONObject, actionType, targetId, userId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onRespFaild(getString(R.string.netlinkerror));
            }
        }, this);
    }
    /** 关注、取消关注结果返回 */
    private void handleFollowResponse(JSONObject jSONObject, int actionType, boolean targetId, String userId) {
        // The loading dialog is closed first, whatever the outcome.
        ActivityUtils.dismissDialog(mLoadingDialog);
        try {
            BaseEntity result = new BaseEntity(jSONObject);
            int code = result.getErrCode();
            // Code 10102 opens login for a result and returns without a toast or any state change.
            // Every other code is recorded by recordUmengBansEvent.
            if (code == 10102) {
                startLoginActivityForResult();
                return;
            } else {
                recordUmengBansEvent(code);
            }
            // Any nonzero code becomes a JSONException carrying the server's message or a generic
            // one. The single catch then shows it as a toast, along with any parse error raised by
            // BaseEntity.
            if (code == 0) {
                ToastUtils.showSuccessToast(this, getFollowMessageRes(actionType, targetId));
                if (actionType == 2) {
                    handleFollowResult(userId, targetId);
                }
            } else {
                if (!TextUtils.isEmpty(result.getErrMessage())) {
                    throw new JSONException(result.getErrMessage());
                } else {
                    throw new JSONException(getString(R.string.common_alert_unknownerror));
                }
            }
        } catch (JSONException e) {
            ToastUtils.showToast(this, e.getMessage());
        }
    }
    @Override
    public void finish() {
        // Every exit path, back press included, goes through here, so the player is released on
        // each close.
        super.finish();
        releasePlayer();
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    private void releasePlayer() {
        videoView.stopPlayback();
        if (liveDetail != null) {
            presenter.exitLive(liveId);
        }
        commentFragment.enableChat();
    }
    /* -- */
    /** 显示提示语 */
    @Override
    public void showMessage(String text) {
        // The popup wraps tv_tips and is created once, then reused for every message.
        if (tipsPopup == null) {
            tipsPopup = new TipsPopup((TextView) findViewById(R.id.tv_tips));
        }
        tipsPopup.setText(text);
        if (!tipsPopup.isShowing()) {
            tipsPopup.show();
        }
    }
    @Override
    public void setPopup(PopupView popupView) {
        // The previous popup is stopped before it is replaced, so only one runs at a time.
        if (this.popupView != null) {
            this.popupView.stop();
        }
        this.popupView = popupView;
    }
    /** 加载背景是否显示中 */
    @Override
    public boolean isLiveVisible() {
        return loadingBg.isShown();
    }
    /**
     * Set in onPrepareViews, shown by reloadLive and stopLive, and hidden by hideLoading.
     */
    private View loadingBg;
    /** 隐藏加载背景及提示语 */
    @Override
    public void hideLoading() {
        // The tips are hidden together with the background, so both disappear in one call.
        if (loadingBg.isShown()) {
            loadingBg.setVisibility(View.GONE);
        }
        if (tipsPopup != null) {
            tipsPopup.hide();
        }
    }
    @Override
    public void onPlayerReady() {
        // Unlike hideLoading, this hides only the tips and leaves the loading background as it is.
        if (tipsPopup != null) {
            tipsPopup.hide();
        }
    }
    @Override
    public String getRoomId() {
        // The chat room id is the same string as the live id.
        return liveId;
    }
    @Override
    public RelativeLayout getContainer() {
        return (RelativeLayout) findViewById(R.id.layout_seek_bar);
    }
    @Override
    public void leaveRoom(String show_num) {
        // Passes show_num to a stream-state check. The answer comes back in onStreamStateChecked.
        if (presenter != null) {
            presenter.checkStreamState(show_num);
        }
    }
    /** 显示直播结束界面 */
    @Override
    public void onStreamEnded() {
        hideLoading();
        ActivityUtils.hideSoftInput(this);
        ((ViewGroup) videoView.getParent()).setOnClickListener(null);
        videoView.setVisibility(View.GONE);
        // Swaps the normal header for the end layout, and hides the share button and the comment
        // input.
        this.findViewById(R.id.layout_normal).setVisibility(View.GONE);
        shareView.setVisibility(View.GONE);
        this.findViewById(R.id.layout_end).setVisibility(View.VISIBLE);
        commentFragment.hideInputArea();
    }
    /** 从scheme中解析直播ID并记录浏览 */
    private void parseSchemeIntent() {
        // A scheme launch replaces the extra's id with the roomId parameter of requestUri.
        SchemeInfoEntity schemeInfoEntity = (SchemeInfoEntity) getIntent().getSerializableExtra("scheme-intent");
        if (schemeInfoEntity != null) {
            liveId = getIntentTitle(schemeInfoEntity.requestUri, "roomId");
        }
        PostReadTable videoInfo = new PostReadTable();
        // Saves a read entry for this id with the current time in milliseconds.
        videoInfo.postId = UrlSigner.toLongSafe(liveId);
        videoInfo.lastReadTime = new Date().getTime();
        PostDetailDao.getInstance().savePostDetail(videoInfo);
    }
    /** 流状态检查结果 */
    @Override
    public void onStreamStateChecked(boolean flag) {
        // A live stream is reloaded in the existing helper. Otherwise the end screen replaces the
        // player.
        if (flag) {
            playerHelper.reloadPlayer();
        } else {
            onStreamEnded();
        }
    }
    /* -- error callback -- */
    @Override
    public void onRespSuccess(int respStatus, String response) {
        // On a successful request 17 with a card open, the card is marked forbidden and the base
        // handling is skipped. Every other success goes to the base.
        if (respStatus == 17) {
            if (userCardDialog != null) {
                userCardDialog.onForbidden();
                return;
            }
        }
        super.onRespSuccess(respStatus, response);
    }
    @Override
    public void onRespFaild(int respStatus, int code, String msg) {
        super.onRespFaild(respStatus, code, msg);
        // The base handler always runs first. For request 17, only code 70004 marks an open card
        // as forbidden.
        if (respStatus == 17) {
            if (userCardDialog != null && code == 70004) {
                userCardDialog.onForbidden();
            }
            return;
        }
    }
    public boolean isShieldFlagged() {
        return liveDetail != null && liveDetail.isShieldFlag();
    }
    private int getFollowMessageRes(int actionType, boolean targetId) {
        // Only targetId picks the message: true gives the unfollow text, and false gives the
        // follow text.
        return targetId ? R.string.myinfocenter_alert_cancelfollow : R.string.myinfocenter_alert_follow;
    }
    @Override
    protected boolean isShowInnerNotification() {
        // Turns off in-app notifications while the stream is on screen.
        return false;
    }
}
