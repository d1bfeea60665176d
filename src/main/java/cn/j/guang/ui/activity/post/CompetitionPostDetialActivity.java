/*
 * Shows one competition entry at a time and lets the viewer like it, dislike it, skip it, report
 * it, share it or join the game, moving to the next entry after each vote or skip. The presenter
 * loads entries by URL: a load with fetch true fills the screen through showDetail, and a load
 * with fetch false prefetches the following entry into pendingEntity through handleDetail.
 * skipToNext swaps pendingEntity onto the screen and immediately prefetches the one after it.
 * Actions that need a logged-in user with a complete profile store a code in pendingAction and
 * replay it when a matching LiveStatusEvent arrives.
 */
package cn.j.guang.ui.activity.post;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.view.AwesomeBar;
import cn.j.guang.ui.view.BishiAnimationButton;
import cn.j.guang.ui.view.DingAnimationButton;
import cn.j.guang.ui.view.GameShareView;
import cn.j.guang.ui.view.LoadAllLayout;
import cn.j.guang.ui.view.LoaddingLayout;
import cn.j.guang.ui.view.mediaplayer.MediaPlayerCallback;
import cn.j.guang.ui.view.pop.ActionSheet;
import cn.j.guang.ui.view.pop.ReportPopupWindow;
import cn.j.guang.ui.view.post.MultiPlayerPreviewLayout;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.database.PostReadTable;
import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.post.CompetitionDetialEntity;
import cn.j.hers.business.presenter.post.CompetitionDetailPresenter;
import cn.j.hers.business.presenter.post.view.CompetitionDetailView;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.util.EventReporter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 游戏详情
 */
public class CompetitionPostDetialActivity extends BaseActivity implements CompetitionDetailView {

    // 获取数据
    private CompetitionDetailPresenter presenter;

    /**
     * The entry currently on screen; the like, report, share and skip code all read its gameEntry,
     * and handleDetail compares prefetched entries against it.
     */
    private CompetitionDetialEntity entity;

    /**
     * Set when a load with fetch true returns; its share templates and report reasons are reused
     * for whichever entry is shown later.
     */
    private CompetitionDetialEntity fetchedEntity;// 获取到的数据，用于分享

    private boolean videoEncoding;
    private PowerManager.WakeLock wakeLock;

    private ShareInfoEntity shareInfo;

    private GameShareView shareView;

    // 点赞和踩
    private DingAnimationButton dingButton; // 点赞
    private BishiAnimationButton bishiButton;// 踩灭

    private AwesomeBar awesomeBar;

    // 其他数据
    private RelativeLayout dingLayout;
    private LinearLayout otherLayout;

    private MultiPlayerPreviewLayout previewLayout;

    private final int shareTypeWxFriend = 1;
    private final int shareTypeWxCircle = 2;
    private final int shareTypeQqFriend = 3;
    private final int shareTypeQqZone = 4;
    /**
     * Sent with every detail and action URL; starts empty and is replaced by the sessionString of
     * each entry that showDetail displays.
     */
    private String sessionString = "";

    private Handler handler = new Handler();

    /**
     * Set by the video stop callback and cleared for each new entry, so a like knows whether to
     * wait for playback to end.
     */
    private boolean videoFinished = false;// 视频播放完毕
    private boolean likeAfterVideo = false;// 点赞需要等待视频播放完毕

    /**
     * Makes skipToNext show its one-off toast only on the first switch.
     */
    private boolean firstSkip = true;// 第一次自动切换的时候，有个toast

    /**
     * 1 report, 2 like, 3 dislike, 4 take part; replayed by onEvent once the profile editor
     * reports success.
     */
    private int pendingAction = -1;// 等待的操作

    /**
     * Retries left for a prefetch that comes back unusable; with 2, handleDetail reloads twice and
     * shows the failure toast on the third bad result.
     */
    private int retryCount = 2;

    private RelativeLayout contentLayout;// 内容

    private LoaddingLayout loadingLayout;// 菊花

    private LoadAllLayout loadAllLayout;

    private RelativeLayout likeLayout;

    private TextView likeCountText;

    /**
     * Starts as the intent extra and is then overwritten with the id of each shown entry, so the
     * next load builds its URL from the entry now on screen.
     */
    private long postId;// 前一个页面传过来的

    private long groupId;
    private String gameRule;
    private long gameRulePostId;

    /**
     * Controls whether a fetch with fetch true also starts prefetching; turned off once the
     * viewer's own entry is shown.
     */
    private boolean autoLoad = true;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.competition_post_detial);
        setSwipeBackEnable(false);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {

        // Defaults to 0 when the extra is missing; the read record below is saved with that id
        // either way.
        postId = intent.getLongExtra("postId", 0);
        PostReadTable postReadTable = new PostReadTable();
        postReadTable.postId = postId;
        // Milliseconds since the epoch, as Date.getTime returns.
        postReadTable.lastReadTime = new Date().getTime();
        PostDetailDao.getInstance().savePostDetail(postReadTable);

        videoEncoding = intent.getBooleanExtra("isVideoEncodeing", false);
        presenter = new CompetitionDetailPresenter(this);

        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but only acquired in onResume and released in onPause, so the screen stays
        // on only while the page is in front.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hers");

        previewLayout = (MultiPlayerPreviewLayout) findViewById(R.id.previewlayout);

        // 其他的布局类型
        shareView = (GameShareView) findViewById(R.id.layout_below_shareview);

        dingLayout = (RelativeLayout) findViewById(R.id.layout_below_dingview);

        otherLayout = (LinearLayout) findViewById(R.id.layout_forother);

        shareView.setShareClickListener(shareClickListener);

        // 活动显示的View
        likeLayout = (RelativeLayout) findViewById(R.id.layout_my_dianzan);
        likeCountText = (TextView) findViewById(R.id.tv_dianzanshu);

        bishiButton = (BishiAnimationButton) findViewById(R.id.bishibtn);
        bishiButton.setLikeListener(likeListener);

        dingButton = (DingAnimationButton) findViewById(R.id.likebtn);
        dingButton.setLikeListener(likeListener);

        awesomeBar = (AwesomeBar) findViewById(R.id.awesome_bar);

        loadingLayout = (LoaddingLayout) findViewById(R.id.loadinglayout);
        loadAllLayout = (LoadAllLayout) findViewById(R.id.loadalllayout);

        contentLayout = (RelativeLayout) findViewById(R.id.layout_all);

        // Voting stays locked until showDetail decides whether this viewer may still vote.
        setLikeEnabled(false);

        // While the video is still encoding nothing is loaded and only the load-all layout is
        // shown; event-bus registration happens only in the other branch.
        if (videoEncoding) {
            loadAllLayout.setUI(true);
            contentLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
            loadAllLayout.setVisibility(View.VISIBLE);
        } else {
            loadDetail(true);
            eventBusEnable();
        }
    }

    public void loadDetail(boolean fetch) {
        // Only a visible fetch swaps the content for the spinner; a background prefetch leaves the
        // current entry on screen.
        if (fetch) {
            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }

        // The URL uses the current postId and sessionString, so after showDetail updates them this
        // request asks for the entry following the one on screen.
        presenter.loadCompetition(CompetitionDetialEntity.buildUrl(postId, request_from, sessionString), fetch);
    }

    @Override
    public void showCompetitionDetail(final CompetitionDetialEntity entity, boolean fetch) {
        // A fetch result is shown and kept for sharing, then the next entry is prefetched at once
        // unless autoLoad is off.
        if (fetch) {
            fetchedEntity = entity;
            showDetail(entity);

            // 直接预加载下一个帖子
            if (autoLoad) {
                reloadDetail();
            }
        } else {
            handleDetail(entity);
        }
    }

    /**
     * Checks a prefetched entry before it may become pendingEntity, retrying through reloadDetail
     * when the server returns nothing usable.
     */
    public void handleDetail(CompetitionDetialEntity entity) {
        // An end marker is kept as pendingEntity, so the next skip shows the load-all layout
        // instead of an entry.
        if (entity != null && entity.end) {// 所有的帖子数据都已结束 不重试，重置重试次数
            retryCount = 2;
            pendingEntity = entity;
            return;
        } else if (entity == null || entity.gameEntry == null || this.entity == null || this.entity.gameEntry == null
                || entity.gameEntry.id == this.entity.gameEntry.id) {
            retryCount--;
            if (retryCount >= 0) {// 帖子id不变
                reloadDetail();
            } else {
                ToastUtils.showToast(this, "数据加载失败");
            }
            return;
        }

        // 无误，重置重试次数
        retryCount = 2;

        pendingEntity = entity;
        // Warms the image cache with the video thumbnail or picture so the entry appears quickly
        // when skipped to; an empty string is used when there is no picture.
        if (entity.gameEntry.isCompetitionVideo()) {
            ImageLoader.prefetch(this, entity.gameEntry.video.thumbPic);
        } else {
            ImageLoader.prefetch(this, entity.gameEntry.picUrl == null ? "" : entity.gameEntry.picUrl.pic_url);
        }
    }

    // 预加载的下一个作品
    private CompetitionDetialEntity pendingEntity;

    /**
     * Puts an entry on screen; a null argument, which happens when skipToNext runs before any
     * prefetch has arrived, leaves the current screen untouched.
     */
    public void showDetail(CompetitionDetialEntity competitionEntry) {

        if (competitionEntry == null) {
            return;
        }

        // An end marker hides the content and other layouts and shows the load-all layout.
        if (competitionEntry.end) {
            loadAllLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
            return;
        }

        // An entry without game data cannot be shown, so the page closes.
        if (competitionEntry.gameEntry == null) {
            ToastUtils.showToast(this, "获取作品信息出错");
            finish();
            return;
        }

        loadAllLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        // Kept hidden until the voting branch below decides whether to show the bar.
        awesomeBar.setVisibility(View.INVISIBLE);

        entity = competitionEntry;

        // 设置视频图片
        if (entity.gameEntry.isCompetitionVideo()) {
            previewLayout.showVideoWithListener(entity.gameEntry.video, videoListener);
        } else {
            String image = entity.gameEntry.picUrl == null ? "" : entity.gameEntry.picUrl.pic_url;
            previewLayout.showImage(image);
        }

        sessionString = entity.sessionString;
        groupId = entity.gameGroup.id;
        gameRule = entity.gameGroup.gameRule;
        gameRulePostId = entity.gameGroup.gameRulePostId;
        // From here on loads and vote reports refer to this entry, and the video flags restart for
        // it.
        postId = entity.gameEntry.id;
        videoFinished = false;
        likeAfterVideo = false;

        // On the viewer's own entry the vote controls are replaced by the share view and like
        // count, and prefetching stops.
        if (UserSession.isCurrentUser(String.valueOf(entity.gameEntry.user.id))) {
            autoLoad = false;

            dingLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
            shareView.setVisibility(View.VISIBLE);
            likeLayout.setVisibility(View.VISIBLE);

            shareView.setTitle(gameRule);
            likeCountText.setText(String.valueOf(entity.gameEntry.likeNum));
        } else {
            // 方便处理隐藏
            likeLayout.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);

            dingLayout.setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.VISIBLE);

            awesomeBar.setVisibility(View.INVISIBLE);

            // 未登录or不能点赞的帖子 没有进度条
            if (UserSession.isLoggedIn() && !TextUtils.isEmpty(entity.selectLikeType)
                    && entity.gameEntry.dislikeNum + entity.gameEntry.likeNum != 0) {
                awesomeBar.setVisibility(View.VISIBLE);
                awesomeBar.setProgressImmediately(entity.gameEntry.dislikeNum, entity.gameEntry.likeNum);
                setLikeEnabled(false);
            } else {
                // 前面都无进度条 在此全部设置可点赞
                awesomeBar.setVisibility(View.INVISIBLE);
                setLikeEnabled(true);
            }
        }
    }

    private void showReportDialog() {
        // Reasons come from fetchedEntity rather than the entry on screen.
        new ActionSheet(CompetitionPostDetialActivity.this).setReasons(fetchedEntity.reasonList)
                .setCancelText(getString(R.string.actionsheet_cancel))// 取消
                .addHeader(getString(R.string.actionsheet_report))// 举报:
                .setReasonListener(new ActionSheet.ReasonListener() {

                    @Override
                    public void onReasonSelected(ReportReason reason) {
                        reportPost(reason.id);
                    }
                }).show();
    }

    private void reportPost(long reasonId) {

        // The entry id fills both the first and third arguments, with the author id, chosen reason
        // and the fixed values 0 and 10.
        String url = ReportReason.buildReportReqUrl(entity.gameEntry.id + "", entity.gameEntry.user.id + "",
                entity.gameEntry.id + "", reasonId + "", 0, 10);
        HttpClient.postJson(url, (JSONObject) null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleReportResponse((JSONObject) response);
            }

            public void handleReportResponse(JSONObject jsonObject) {
                // A null response shows nothing; optInt gives 0 when errcode is absent, so that
                // case takes the success branch.
                if (jsonObject != null) {
                    if (jsonObject.optInt("errcode") == 0) {
                        Toast.makeText(CompetitionPostDetialActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                        // Status 2 is one of the two values that onReportClick and the popup treat
                        // as already reported.
                        entity.gameEntry.postStatus = 2;
                    } else {
                        // Falls back to a generic failure text when the server sends no message.
                        String message = jsonObject.optString("errMessage");
                        if (TextUtils.isEmpty(message)) {
                            message = "举报失败";
                        }
                        ToastUtils.showToast(CompetitionPostDetialActivity.this, message);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(CompetitionPostDetialActivity.this, R.string.netlinkerror);
            }
        }, this);
    }

    public void onClickMoreButton(View view) {
        // Nothing to report until an entry with game data is on screen.
        if (this.entity == null || entity.gameEntry == null) {
            return;
        }

        ReportPopupWindow pop = ReportPopupWindow.create(this, false);
        // Statuses -4 and 2 mark the entry as already reported in the popup.
        pop.updateReportState(entity.gameEntry.postStatus == -4 || entity.gameEntry.postStatus == 2);

        pop.setListener(new ReportPopupWindow.OnReportClickListener() {

            @Override
            public void onTopLayoutClick(View v) {
                onReportClick();
            }
        });

        // The x offset puts the popup's right edge one margin left of the anchor's right edge;
        // with a 300 px popup, a 48 px button and a 16 px margin the offset is -(300 - 48 + 16) =
        // -268.
        pop.showAsDropDown(view,
                -(pop.getWidth() - view.getWidth() + getResources().getDimensionPixelOffset(R.dimen.common_margin)),
                0);
    }

    /**
     * 举报
     */
    public void onReportClick() {
        // Blocks a second report of the same entry, including one just sent by reportPost.
        if (entity.gameEntry.postStatus == -4 || entity.gameEntry.postStatus == 2) {
            DialogUtils.showToast("不能重复举报");
            return;
        }

        // Same gate as voting and joining: not logged in opens login; incomplete profile stores
        // pendingAction 1 and opens the editor, tagged with currentTimeAsId so onEvent can match
        // the reply.
        if (UserSession.isLoggedIn()) {
            if (!UserSession.isProfileComplete()) {
                pendingAction = 1;
                Intent intent = new Intent(this, MyProfileEditActivity.class);
                intent.putExtra("currentTimeAsId", currentTimeAsId);
                startActivity(intent);
            } else {
                showReportDialog();
            }
        } else {
            startActivity(new Intent(this, MyLoginActivity.class));
        }
    }

    /**
     * A background load: the result goes to handleDetail instead of onto the screen.
     */
    public void reloadDetail() {
        loadDetail(false);
    }

    @Override
    public void onLoadFailed() {
        ToastUtils.showToast(this, "获取数据失败");
    }

    /**
     * Every outcome shows a toast and tells ShareHelper whether the share succeeded.
     */
    private ShareCallback shareListener = new ShareCallback() {
        @Override
        public void onCancel() {
            showToast(R.string.share_cancel);
            ShareHelper.onShareFailure();
        }

        @Override
        public void onFailure() {
            showToast(R.string.share_faild);
            ShareHelper.onShareFailure();
        }

        @Override
        public void onSuccess() {
            showToast(R.string.share_success);
            ShareHelper.onShareSuccess();
        }

        @Override
        public void onError(String msg) {
            showToast(msg);
            ShareHelper.onShareFailure();
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the buttons sit in a dialog, the dialog is carried in the view tag and closed
            // before sharing.
            Object tag = v.getTag();
            if (tag != null && tag instanceof Dialog) {
                Dialog dialog = (Dialog) tag;
                dialog.cancel();
            }

            // Without a fetched entry there are no share templates, so the click does nothing.
            if (fetchedEntity == null || fetchedEntity.shareInfos == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.layout_dialog_wxfriend:
                    // Each case copies a template so the shared one in fetchedEntity is not
                    // edited, then puts the shown entry's id in place of the #POSTID# marker in
                    // url and description; with id 42, "a#POSTID#b" becomes "a42b".
                    ShareInfoEntity.ShareInfo wxFriendShare = ShareInfoEntity.ShareInfo
                            .copyShareinfo(fetchedEntity.shareInfos.weixinQQ);
                    wxFriendShare.url = wxFriendShare.url.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    wxFriendShare.picUrl = entity.getDefaultShareImageUrl();
                    wxFriendShare.description = wxFriendShare.description.replace("#POSTID#",
                            String.valueOf(entity.gameEntry.id));
                    shareInfo = wxFriendShare.convertToShareEntity(ShareInfoEntity.FROM_TYPE_POST_GAME, "game",
                            String.valueOf(entity.id));
                    // Marks whether the viewer is sharing their own entry or someone else's.
                    shareInfo.typeId = UserSession.isCurrentUser(String.valueOf(entity.gameEntry.user.id)) ? "self"
                            : "others";
                    shareInfo.userId = String.valueOf(entity.gameEntry.user.id);

                    ShareHelper.shareBbs(CompetitionPostDetialActivity.this, shareInfo, shareTypeWxFriend, true, shareListener);
                    break;
                case R.id.layout_dialog_wxcircle:
                    // The wxcircle and qqzone cases use the firendCircleQQspace template, while
                    // wxfriend and qqfriend use weixinQQ.
                    ShareInfoEntity.ShareInfo wxQQShare = ShareInfoEntity.ShareInfo
                            .copyShareinfo(fetchedEntity.shareInfos.firendCircleQQspace);
                    wxQQShare.url = wxQQShare.url.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    wxQQShare.picUrl = entity.getDefaultShareImageUrl();
                    wxQQShare.description = wxQQShare.description.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    shareInfo = wxQQShare.convertToShareEntity(ShareInfoEntity.FROM_TYPE_POST_GAME, "game",
                            String.valueOf(entity.id));
                    shareInfo.typeId = UserSession.isCurrentUser(String.valueOf(entity.gameEntry.user.id)) ? "self"
                            : "others";
                    shareInfo.userId = String.valueOf(entity.gameEntry.user.id);

                    ShareHelper.shareBbs(CompetitionPostDetialActivity.this, shareInfo, shareTypeWxCircle, true, shareListener);
                    break;
                case R.id.layout_dialog_qqfriend:
                    ShareInfoEntity.ShareInfo qqFriendShare = ShareInfoEntity.ShareInfo
                            .copyShareinfo(fetchedEntity.shareInfos.weixinQQ);
                    qqFriendShare.url = qqFriendShare.url.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    qqFriendShare.picUrl = entity.getDefaultShareImageUrl();
                    qqFriendShare.description = qqFriendShare.description.replace("#POSTID#",
                            String.valueOf(entity.gameEntry.id));
                    shareInfo = qqFriendShare.convertToShareEntity(ShareInfoEntity.FROM_TYPE_POST_GAME, "game",
                            String.valueOf(entity.id));
                    shareInfo.typeId = UserSession.isCurrentUser(String.valueOf(entity.gameEntry.user.id)) ? "self"
                            : "others";
                    shareInfo.userId = String.valueOf(entity.gameEntry.user.id);

                    ShareHelper.shareBbs(CompetitionPostDetialActivity.this, shareInfo, shareTypeQqFriend, true, shareListener);
                    break;
                case R.id.layout_dialog_qqzone:
                    ShareInfoEntity.ShareInfo qqQQShare = ShareInfoEntity.ShareInfo
                            .copyShareinfo(fetchedEntity.shareInfos.firendCircleQQspace);
                    qqQQShare.url = qqQQShare.url.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    qqQQShare.picUrl = entity.getDefaultShareImageUrl();
                    qqQQShare.description = qqQQShare.description.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    shareInfo = qqQQShare.convertToShareEntity(ShareInfoEntity.FROM_TYPE_POST_GAME, "game",
                            String.valueOf(entity.id));
                    shareInfo.typeId = UserSession.isCurrentUser(String.valueOf(entity.gameEntry.user.id)) ? "self"
                            : "others";
                    shareInfo.userId = String.valueOf(entity.gameEntry.user.id);

                    ShareHelper.shareBbs(CompetitionPostDetialActivity.this, shareInfo, shareTypeQqZone, true, shareListener);
                    break;
                case R.id.layout_dialog_sina:
                    ShareInfoEntity.ShareInfo sinaShare = ShareInfoEntity.ShareInfo
                            .copyShareinfo(fetchedEntity.shareInfos.weibo);
                    sinaShare.url = sinaShare.url.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    sinaShare.picUrl = entity.getDefaultShareImageUrl();
                    sinaShare.description = sinaShare.description.replace("#POSTID#", String.valueOf(entity.gameEntry.id));
                    shareInfo = sinaShare.convertToShareEntity(ShareInfoEntity.FROM_TYPE_POST_GAME, "game",
                            String.valueOf(entity.id));
                    shareInfo.typeId = UserSession.isCurrentUser(String.valueOf(entity.gameEntry.user.id)) ? "self"
                            : "others";
                    shareInfo.userId = String.valueOf(entity.gameEntry.user.id);

                    // This case passes the literal 5 where the others pass a named share-type
                    // field.
                    ShareHelper.shareBbs(CompetitionPostDetialActivity.this, shareInfo, 5, true, shareListener);
                    break;
                default:
                    break;
            }
        }
    };

    public void onclickShare(View v) {
        // The share menu reuses the same click listener as the share view on the viewer's own
        // entry.
        DialogUtils.showShareMenu(this, shareClickListener);
    }

    public void onclickcansai(View v) {
        // Joining a game follows the login and profile gate, storing pendingAction 4 when the
        // profile must be completed first.
        if (UserSession.isLoggedIn()) {
            if (!UserSession.isProfileComplete()) {
                pendingAction = 4;
                Intent intent = new Intent(this, MyProfileEditActivity.class);
                intent.putExtra("currentTimeAsId", currentTimeAsId);
                startActivity(intent);
            } else {
                openTakeCompetition();
            }
        } else {
            startActivity(new Intent(this, MyLoginActivity.class));
        }
    }

    /**
     * Opens the game screen for the current group, marked as reached from voting, with request
     * code 300, and logs the event.
     */
    public void openTakeCompetition() {
        Intent intent = new Intent(this, TakeCompetitionActivity.class);
        intent.putExtra("groupId", String.valueOf(groupId));
        intent.putExtra("groupTitle", gameRule);
        intent.putExtra("gameRuleId", gameRulePostId);
        intent.putExtra("isFromVote", true);
        startActivityForResult(intent, 300);
        EventReporter.reportEvent(JcnApplication.getAppContext(), "game_play_from_vote");
    }

    public void onClickJumpBtn(View v) {
        // Playback is paused first, then the skip is reported with action code 2 before moving on.
        if (previewLayout != null && previewLayout.isPlaying()) {
            previewLayout.pause();
        }

        // 上报
        presenter.submitCompetitionAction(CompetitionDetialEntity.buildLikeUrl(postId, entity, "skip", sessionString), 2);

        skipToNext();
    }

    /**
     * Moves to the prefetched entry; callers reach it from a skip button, a delayed vote, or the
     * end of a liked video.
     */
    private void skipToNext() {
        if (firstSkip) {
            ToastUtils.showShenyuToast(this);
            firstSkip = false;
        }
        // Voting stays locked until onActionFailed or showDetail unlocks it.
        setLikeEnabled(false);
        // pendingEntity is cleared so the same entry is never shown twice; if it was null the
        // current entry stays.
        showDetail(pendingEntity);
        pendingEntity = null;

        // Drops any queued automatic skip so a manual skip and a vote timer cannot both advance.
        handler.removeCallbacks(skipRunnable);
        // Prefetches the entry after the one just shown, since showDetail has already updated
        // postId.
        reloadDetail();
    }

    public void onclickFinish(View v) {
        finish();
    }

    /**
     * Gate for both vote buttons; cleared when a vote is applied and set again by showDetail or
     * onActionFailed.
     */
    private boolean likeEnabled = false;

    private void setLikeEnabled(boolean enabled) {
        likeEnabled = enabled;
    }

    private void onLikeClick() {
        // A shielded entry only shows the ban warning; no vote is applied or sent.
        if (isShielded()) {
            showBansWarningToast();
            return;
        }

        if (likeEnabled) {
            // The animation and lock run before the request, so a failed request must unlock
            // voting through onActionFailed.
            applyLikeResult(0);

            // 上报
            presenter.submitCompetitionAction(CompetitionDetialEntity.buildLikeUrl(postId, entity, "like", sessionString), 0);
        }
    }

    private void onDislikeClick() {
        if (isShielded()) {
            showBansWarningToast();
            return;
        }

        if (likeEnabled) {
            // A dislike stops playback since the page moves on after one second regardless of the
            // video.
            if (previewLayout != null && previewLayout.isPlaying()) {
                previewLayout.pause();
            }

            applyLikeResult(1);

            // 上报
            presenter.submitCompetitionAction(CompetitionDetialEntity.buildLikeUrl(postId, entity, "dislike", sessionString), 1);
        }
    }

    private boolean isShielded() {
        return this.entity != null && entity.isShieldFlag();
    }

    // 应用点赞或踩-动画
    private void applyLikeResult(int likeAction) {
        // Locking first keeps a second tap from counting twice while the animation runs.
        setLikeEnabled(false);
        awesomeBar.setVisibility(View.VISIBLE);

        if (likeAction == 0) {
            dingButton.playAnimation();
            // The bar animates to the counts with this vote added; with 3 dislikes and 7 likes a
            // like animates to 3 against 8.
            awesomeBar.startProgressAnimation(entity.gameEntry.dislikeNum, entity.gameEntry.likeNum + 1);

            // A like on a video still playing defers the skip until the video stop callback;
            // otherwise the next entry appears after 1000 ms.
            if (previewLayout != null && previewLayout.isPlaying() && !videoFinished) {
                likeAfterVideo = true;
            } else {
                handler.postDelayed(skipRunnable, 1000);
            }

        } else if (likeAction == 1) {
            bishiButton.playAnimation();
            // A dislike always advances after one second.
            awesomeBar.startProgressAnimation(entity.gameEntry.dislikeNum + 1, entity.gameEntry.likeNum);

            // 切换帖子
            handler.postDelayed(skipRunnable, 1000);
        }
    }

    /* 成功后自动切换帖子 */
    private Runnable skipRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the main-thread handler, either after the vote delay or when a liked video
            // ends.
            skipToNext();

        }
    };

    /**
     * Shared by both vote buttons; each path checks login, then profile, then calls the click
     * method, storing 2 or 3 in pendingAction when the profile editor is opened.
     */
    private BishiAnimationButton.LikeListener likeListener = new BishiAnimationButton.LikeListener() {

        @Override
        public void onLike() {
            if (UserSession.isLoggedIn()) {
                if (!UserSession.isProfileComplete()) {
                    pendingAction = 2;
                    Intent intent = new Intent(CompetitionPostDetialActivity.this, MyProfileEditActivity.class);
                    intent.putExtra("currentTimeAsId", currentTimeAsId);
                    startActivity(intent);
                } else {
                    onLikeClick();
                }
            } else {
                Intent intent = new Intent(CompetitionPostDetialActivity.this, MyLoginActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public void onDislike() {
            if (UserSession.isLoggedIn()) {
                if (!UserSession.isProfileComplete()) {
                    pendingAction = 3;
                    Intent intent = new Intent(CompetitionPostDetialActivity.this, MyProfileEditActivity.class);
                    intent.putExtra("currentTimeAsId", currentTimeAsId);
                    startActivity(intent);
                } else {
                    onDislikeClick();
                }
            } else {
                Intent intent = new Intent(CompetitionPostDetialActivity.this, MyLoginActivity.class);
                startActivity(intent);
            }

        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * 视频播放结束等事件回调
     */
    private MediaPlayerCallback videoListener = new MediaPlayerCallback() {

        @Override
        public void start() {

        }

        @Override
        public void stop() {
            // Recording the end lets a later like advance at once, and a like made during playback
            // advances now.
            videoFinished = true;
            if (likeAfterVideo) {
                handler.post(skipRunnable);
            }
        }
    };

    @Override
    public void showCompetitionList(JSONObject jsonObject, int curpage) {
        // Ignores results that arrive after the page began closing; otherwise a ban flag in the
        // reply is recorded.
        if (isFinishing()) {
            return;
        }

        if (jsonObject != null) {
            BaseEntity entity = new BaseEntity(jsonObject);
            if (entity.isBans()) {
                recordUmengBansEvent();
            }
        }
    }

    /**
     * The optimistic vote in applyLikeResult locked voting, so a failed report unlocks it.
     */
    @Override
    public void onActionFailed() {
        // 可进行点赞
        setLikeEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the wake lock taken in onResume and pauses playback while the page is hidden.
        wakeLock.release();
        previewLayout.pause();// 暂停播放
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        // Reports the last shown entry as skipped with action code 2, then frees the media player.
        super.onDestroy();

        // 上报最后一个以后不再观看
        presenter.submitCompetitionAction(CompetitionDetialEntity.buildLikeUrl(postId, entity, "skip", sessionString), 2);
        previewLayout.releasePlayer();
    }

    // 操作接口
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(BusinessEvents.LiveStatusEvent eventObj) {
        // Replays the stored action only for a successful event whose id matches the
        // currentTimeAsId sent to the profile editor.
        if (eventObj.isSuccess() && currentTimeAsId == eventObj.getId()) {
            switch (pendingAction) {
                case 1:
                    showReportDialog();
                    break;
                case 2:
                    onLikeClick();
                    break;
                case 3:
                    onDislikeClick();
                    break;
                case 4:
                    openTakeCompetition();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives the presenter this activity as its context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Turns off the in-page notification for this screen.
     */
    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }
}
