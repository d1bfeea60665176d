/*
 * Shows one post with its paged replies, and lets the user reply, like, favorite, send flowers,
 * vote, report, share and play the post's audio or video. onCreate reads the intent or scheme and
 * builds the views. onResume restores a saved scroll state from SharedPreferences and calls
 * loadPage. The presenter answers through showPostDetail, which runs handleDetailResponse; that
 * method merges pages into the shared items list through appendItems, updatePageStates and
 * setupRefresh. The state shared across these methods is orderMode, currentPage, refreshAction,
 * isLoading and the two pageStates slots, so loads must go through loadPage and finish in
 * handleDetailResponse or onPostDetailRequestError. One BackgroundMediaPlayer is handed between
 * the inline, floating and fullscreen player views as the list scrolls or fullscreen toggles.
 */
package cn.j.guang.ui.activity.post;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.ViewVisibilityUtils;
import cn.jalrevik.guang.service.ShareClickListener;
import cn.jalrevik.guang.service.ShareHelper;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.GalleryUrlActivity;
import cn.j.guang.ui.activity.SelectUserActivity;
import cn.j.guang.ui.activity.favorite.CreateFolderActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.talrolor.guang.ui.adapter.GroupListAdapter;
import cn.talrolor.guang.ui.adapter.PostDetailAdapter;
import cn.talrolor.guang.ui.adapter.PostMenuAdapter;
import cn.talrolor.guang.ui.adapter.PostReplyAdapter;
import cn.j.guang.ui.dialog.BottomButtonDialog;
import cn.j.guang.ui.dialog.post.FlowerDialog;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.zendador.ui.helper.MenuHelper;
import cn.j.guang.ui.view.ResizeLayout;
import cn.j.guang.ui.view.ad.RecommAdView;
import cn.j.guang.ui.view.list.FloatPullToRefreshListView;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.j.guang.ui.view.mediaplayer.BackgroundMediaPlayer;
import cn.j.guang.ui.view.mediaplayer.MediaPlayerCallback;
import cn.j.guang.ui.view.pop.FavoriteFolderPopup;
import cn.j.guang.ui.view.post.AudioPlayButton;
import cn.j.guang.ui.view.post.BasePostEditText;
import cn.j.guang.ui.view.post.EnergyCollecter;
import cn.j.guang.ui.view.post.GoldenEggView;
import cn.j.guang.ui.view.post.PostEditText;
import cn.j.guang.ui.view.post.PostReplyTabView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.AudioPlayer;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.EmptyPageUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.InnerNotifyHelper;
import cn.jalrevik.guang.utils.LikeAnimHelper;
import cn.jalrevik.guang.utils.CacheUtils;
import cn.jalrevik.guang.utils.ShareStatsReporter;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.database.PostReadTable;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.ad.report.AdReporter;
import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.j.hers.business.event.AdLoadedEvent;
import cn.j.hers.business.event.AdRenderEvents;
import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.PostDetailEntity;
import cn.j.hers.business.model.post.PostDetailReplyEntity;
import cn.j.hers.business.model.post.PostDetailRootEntity;
import cn.j.hers.business.model.post.PostDetialMenuEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.network.ApiResponse;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.presenter.my.EnergyPresenter;
import cn.j.hers.business.presenter.post.PostDetailPresenter;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.PostDetailView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;

/**
 * Besides click handling, it serves as the view for both presenters, so request results come back
 * through the show…, onAction… and refreshPost callbacks further down.
 */
public class PostDetailActivity extends BaseActivity implements
        View.OnClickListener, PostDetailView, PostActionView {
    /**
     * 视频头部相对列表高度的布局模式
     */
    private static int HEADER_MODE_NONE;
    /**
     * The header modes are compared with >= and <, so their order matters: NONE (default 0) <
     * OVERLAY < HIDE_REPLY_BAR < TALL, each mode including the adjustments of the ones below it.
     */
    private static int HEADER_MODE_OVERLAY = 1;
    private static int HEADER_MODE_HIDE_REPLY_BAR = 2;
    private static int HEADER_MODE_TALL = 3;

    private Context mContext;
    private ImageView landLoardButton;
    private FloatPullToRefreshListView refreshListView;
    private Button sendButton;
    private PostEditText replyEditText;
    private BottomButtonDialog reportDialog;
    private PostDetailAdapter postAdapter;
    private ProgressBar loadingBar;
    private ListView listView;
    /**
     * 上次停留的item
     */
    private int savedFirstPosition;
    /**
     * Pixel top of the first visible child, captured when scrolling stops and written into the
     * cached key in onPause together with savedFirstPosition.
     */
    private int savedTop;
    private GoldenEggView goldenEggView;
    private String sessionData;
    private LinearLayout uploadLayout;
    private NumberProgressBar uploadProgressBar;
    private TextView uploadTip;
    private TextView likeNumText;
    private ViewGroup replyTabContainer;
    private ViewGroup tabParentView;
    private PostReplyTabView replyTabView;
    private BaseMediaEntity.VoiceEntity voice;
    private FavoriteFolderPopup folderPopup;
    private ViewGroup floatTopContainer;
    private ImageView lookHereView;
    private BaseMediaEntity mediaEntity;
    private BackgroudMediaPlayerView inlinePlayer;
    private BackgroudMediaPlayerView floatingPlayer;
    private BackgroudMediaPlayerView fullscreenPlayer;
    private BackgroundMediaPlayer backgroundPlayer;
    private ViewGroup videoProgressContainer;
    private TextView videoLikeButton;
    /**
     * Stays 0 until the adapter first reports the video item's bottom; while it is 0,
     * updateFloatingPlayer returns without doing anything.
     */
    private int videoItemHeight;
    /**
     * Holds the parentId of the last successful reply; onReplySent returns it to the caller as the
     * "msgPostId" result extra.
     */
    private String msgPostId;
    private PostSendPresenter sendPresenter;
    private LinearLayout goldenEggLayout;
    /**
     * 底部的回复框
     */
    private View replyBar;
    private ImageView moreButton;
    private RelativeLayout moreLayout;
    private LinearLayout hideView;
    private RelativeLayout myGroupListLayout;
    private GroupListAdapter groupListAdapter;
    private ListView groupListView;
    /**
     * Seconds since the epoch. It marks the start of the stay window that reportPageStay sends.
     */
    private long lastResumeTime;
    private View favoriteLayout;
    private TextView favoriteIcon;
    private TextView favoriteText;
    private TextView flowerIcon;
    private TextView flowerText;
    /**
     * The first four entries have fixed roles that other methods index directly: 0 favorite, 1
     * flower, 2 sort order, 3 report.
     */
    private List<PostDetialMenuEntity> menuEntities;
    private RecyclerView.Adapter menuAdapter;
    private RelativeLayout likeLayout;
    private TextView userLikeButton;
    /**
     * 记录添加的条目数量
     */
    private int addedCount;
    /**
     * Records which load is in flight: -1 none or the initial load, 0 pull for earlier content, 1
     * pull for later content, 2 automatic next page at the bottom in ascending order, 3 automatic
     * lower page at the bottom in descending order. appendItems and updatePageStates branch on it,
     * and handleDetailResponse resets it to -1.
     */
    private int refreshAction;
    /**
     * The last AbsListView scroll state. onClickFloatTopButton reads it to decide whether to reset
     * the video header immediately.
     */
    private int scrollState;
    /**
     * Tells which player view holds the shared media player: UI_TYPE_NORMAL for the inline view in
     * the list, UI_TYPE_THUMB_ONLY for the floating one. enterFullscreen and exitFullscreen use it
     * to know where to take the player from and where to return it.
     */
    private int activePlayerMode;
    /**
     * Set when the keyboard appears, so the float-top buttons can be restored to their earlier
     * visibility when the keyboard goes away.
     */
    private boolean floatTopWasVisible;
    private ShareClickListener shareListener;
    private String fromSource;
    private int titleBarHeight;
    private int replyBarHeight;
    private int listHeight;
    private int totalHeight;
    private PostDetailAdapter.OnPositionChangedListener primaryPositionListener;
    private PostDetailAdapter.OnPositionChangedListener secondaryPositionListener;
    /**
     * The pending… fields keep the arguments of a vote or report that had to wait for the profile
     * editor; onEvent replays them once the matching LiveStatusEvent arrives.
     */
    private int pendingOptionId;
    private int pendingPercent;
    private long pendingReportId;
    private long pendingReportUserId;
    private String pendingReportSession;
    private int pendingReportType;
    private PostDetailBaseItemEntity pendingReportItem;
    /**
     * 开关：收藏
     */
    private boolean favorited;
    /**
     * 开关：送花
     */
    private boolean flowered;
    /**
     * 开关：点赞
     */
    private boolean liked;
    /**
     * Reply scope sent in the detail URL; switchReplyTab sets it to REPLIES_TYPE_ALL or
     * REPLIES_TYPE_AUTHOR_ONLY.
     */
    private int onlyMainPost;
    /**
     * A signin post loads in descending order, and it also turns off the @-mention picker and the
     * saving of scroll state.
     */
    private boolean isSignin;
    /**
     * 分类标记
     */
    private int classType;
    /**
     * 来源小组的实体
     */
    private GroupEntity fromGroup;
    /**
     * 解析得到的根帖
     */
    private PostDetailRootEntity rootEntity;
    /**
     * Taken from the recommend block of each response; insertAds only fills reply ads while it is
     * true.
     */
    private boolean replyAdEnabled;
    private PostDetailEntity.Interaction interaction;
    private PostDetailEntity.Operation operation;
    private PostDetailEntity.GlobalInfo globalInfo;
    /**
     * Becomes true on the first usable response. From then on the one-time setup in
     * handleDetailResponse is skipped, and loadPage rewrites the request's from parameter.
     */
    private boolean detailLoaded;
    private PostDetailPresenter presenter;
    private EnergyCollecter energyCollecter;
    public long postId;
    private int videoViewHeight;
    /**
     * One of the HEADER_MODE_* values, chosen in setupVideoHeader by comparing the video height
     * with the measured layout heights.
     */
    private int headerMode;
    /**
     * The header top seen on the previous scroll step. applyHeaderScroll subtracts it from the new
     * top to get the scroll delta that slides the reply bar.
     */
    private int lastHeaderTop;
    public String requestSessionData;
    public String postFrom;
    public SendContentFragment sendFragment;
    public PostDetailBaseItemEntity replyTarget;
    /**
     * 分享的实体
     */
    public ShareInfoEntity.ShareInfo shareInfo;
    /**
     * 1 vote, 2 send reply, 3 report the root post, 4 report a reply; onEvent reads it once the
     * profile editor signals success.
     */
    public int pendingAction;
    /**
     * The root entity whose audio stats are reported. It is set when page 1 loads in ascending
     * order.
     */
    PostDetailRootEntity audioRoot;
    public List<PostDetailEntity.RecommendEntity> recommendList;
    ResizeLayout rootLayout;
    /**
     * The same list instance is handed to PostDetailAdapter, so every change made by appendItems
     * or the ad helpers appears after notifyDataSetChanged.
     */
    public List<PostDetailBaseItemEntity> items = new ArrayList<>();
    /**
     * 举报界面展示原因列表
     */
    private List<ReportReason> reportReasons = new ArrayList<>();
    public List<PostDetailEntity.GroupListEntity> groupList = new ArrayList<>();
    /**
     * A string flag, "true" or "false". onActionWithPost reads it to decide whether the new reply
     * page number comes from newPageMain or newPageAll.
     */
    private String mainPostOnly = "false";
    /**
     * 0 ascending, where pages count up from 1; 1 descending, which is requested through page -1
     * and then counts down.
     */
    private int orderMode = 0;
    /**
     * The page the last non-empty response stood for. It is -1 after a descending entry load, and
     * onResume can restore it from the cached key.
     */
    private int currentPage = 1;
    /**
     * Pages are full at 10 replies; the full-page checks elsewhere compare counts with a literal
     * 10, which matches this value.
     */
    private int pageSize = 10;
    /**
     * 回复的ParentID
     */
    public String parentId = "";
    /**
     * 标志位，是否正在请求数据
     */
    private boolean isLoading = false;
    /**
     * Name of the SharedPreferences file whose "mids" string set stores one scroll-state key per
     * post.
     */
    private final String prefsName = "listview_preferences";
    /**
     * Keyed by the position the recommend block gives; it is cleared whenever loadPage starts
     * again from page 1 or prepends.
     */
    public Map<Integer, GroupDetailEntity.HotPosts> hotPosts = new HashMap<>();
    /**
     * Offset sent with the detail request: -1 when prepending, 0 for page 1, otherwise the current
     * item count.
     */
    private int itemOffset = 0;
    /**
     * Time of the last accepted reply in milliseconds; sendReply uses it to require a gap of more
     * than 3 seconds.
     */
    private long lastSubmitTime = 0L;
    /**
     * 0 means the group picker transfers the post, 1 means it removes the post; it is set by the
     * import and export menu entries.
     */
    private int groupActionType = 0;
    /**
     * Label sent with the stay report: "click" after in-page reloads, "return" after coming back
     * from another activity.
     */
    private String refreshSource = "return";
    /**
     * Smallest and largest visible item positions since the last reset. resetRefreshState sets
     * them to Long.MAX_VALUE and Long.MIN_VALUE so the first observation replaces both.
     */
    private long topVisiblePos = 0L;
    private long bottomVisiblePos = 0L;
    /**
     * Ids of the items at the tracked top and bottom positions; they are sent in the stay report.
     */
    private long topVisibleId = 0L;
    private long bottomVisibleId = 0L;
    /**
     * Mirrors the more menu's visibility so isNotDisplayGoldEggNotify can suppress the notice
     * while the menu is open.
     */
    private boolean moreMenuShown = false;
    /**
     * 1 after scrolling up, -1 after scrolling down, 0 at the top, at idle, or after
     * refreshAdapter; updateReplyTabByRange chooses its branch from it.
     */
    private int scrollDirection = 0;
    /**
     * Set in onCreate to one third of the display height; a layout height change larger than this
     * counts as the keyboard opening or closing.
     */
    private int keyboardThreshold = 0;
    /**
     * Set before launching login, profile, gallery or web screens, so onPause also pauses audio;
     * onResume clears it.
     */
    public boolean navigatingAway = false;
    /**
     * Null for signin posts because onResume never reads the set for them, so onPause writes
     * nothing for those posts.
     */
    private Set<String> cachedItemKeys = null;
    /**
     * True when the restored state is page 1 at position 0 or 1; it stops the "look here" hint
     * from showing.
     */
    private boolean resumeAtTop = false;
    /**
     * Set while a report flow is under way, so the next load doesn't show the "look here" hint;
     * handleDetailResponse clears it.
     */
    public boolean reportPending = false;
    /**
     * Set when the gallery opens. onResume then skips the first load, onPause skips the stay
     * report, and onActivityResult keeps the refresh state.
     */
    public boolean pictureOpened = false;
    /**
     * 0 until the user answers a cellular-data dialog, then 1 if accepted or -1 if declined; the
     * value is passed to the adapter and the floating player.
     */
    private int playMode3G = 0;
    /**
     * Makes onVideoBottomChanged take only the first height it reports.
     */
    private boolean waitVideoHeight = true;
    /**
     * Guards showFloatingPlayer and hideFloatingPlayer so the media player is moved only when the
     * state actually changes, not on every scroll event.
     */
    private boolean floatPlayerActive = false;
    /**
     * Set by the reply tab callbacks; after the next load, prepareTabScroll uses it to scroll the
     * list to the tab.
     */
    private boolean needsHeaderRefresh = false;
    /**
     * True from refreshPost until handleDetailResponse finishes. While true, appendItems and
     * updatePageStates replace the page that holds the new reply instead of appending.
     */
    boolean replySubmitting = false;
    /**
     * Set by the media start callback. The stats reporters skip a record when progress is still 0
     * after playback has started.
     */
    private boolean mediaWasPaused = false;
    /**
     * -1 means not chosen yet, so the first response may supply it; 1 filters vote replies and 0
     * does not. It is also stored in the cached scroll key.
     */
    private int replyFilter = -1;
    /**
     * Runs the delayed deep-read message 0 and the golden egg display on the main looper;
     * onDestroy removes message 0.
     */
    private Handler handler = new ActivityHandler(this);

    /**
     * Collects the ids of the checked groups in the group picker and sends them to transfer or
     * remove, depending on groupActionType.
     */
    View.OnClickListener submitSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HashMap<Integer, Boolean> selectedStates = groupListAdapter.selectedStates;
            String ids = "";
            // Only rows with an entry in selectedStates count. For example, rows 0 and 2 with ids
            // 5 and 9 build "5,9,".
            for (int i = 0; i < groupListAdapter.getCount(); i++) {
                if (selectedStates.get(i) != null) {
                    ids = ids + ((HashMap) groupListAdapter.getItem(i)).get("").toString() + ",";
                }
            }
            if (ids.equals("")) {
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            } else {
                // Drops the trailing comma, so "5,9," becomes "5,9" before it is sent.
                String idList = ids.substring(0, ids.length() - 1);
                if (groupActionType == 0) {
                    transferToMyGroups(idList);
                } else {
                    removeFromMyGroups(idList);
                }
            }
        }
    };

    /**
     * Sends each more-menu entry to its action by comparing the entry id with the
     * PostDetialMenuEntity constants; ids that match no constant do nothing.
     */
    PostMenuAdapter.OnMenuClickListener menuClickListener = new PostMenuAdapter.OnMenuClickListener() {
        @Override
        public void onMenuClick(PostDetialMenuEntity entity) {
            if ("".equals(entity.id)) {
                toggleFavorite("top");
            } else if (PostDetialMenuEntity.MENU_ID_SHARE.equals(entity.id)) {
                moreMenuShown = false;
                moreLayout.setVisibility(View.GONE);
                shareDetail(ShareInfoEntity.FROM_TYPE_POST_TOP);
            } else if (PostDetialMenuEntity.MENU_ID_ORDER.equals(entity.id)) {
                // The sort event is only logged when switching from ascending; the change itself
                // goes to changeSortOrder(true) in that case and changeSortOrder(false) otherwise.
                if (orderMode == 0) {
                    EventReporter.reportEventLabel(JcnApplication.getContext(), "post_sort_descend", "top");
                }
                changeSortOrder(orderMode == 0);
            } else if (PostDetialMenuEntity.MENU_ID_JUBAO.equals(entity.id)) {
                reportPost();
            } else if (PostDetialMenuEntity.MENU_ID_IMPOTRT.equals(entity.id)) {
                moreMenuShown = false;
                moreLayout.setVisibility(View.GONE);
                myGroupListLayout.setVisibility(View.VISIBLE);
                myGroupListLayout.setTag(entity);
                groupActionType = 0;
            } else if (PostDetialMenuEntity.MENU_ID_EXPORT.equals(entity.id)) {
                moreMenuShown = false;
                moreLayout.setVisibility(View.GONE);
                myGroupListLayout.setVisibility(View.VISIBLE);
                myGroupListLayout.setTag(entity);
                groupActionType = 1;
            } else if (PostDetialMenuEntity.MENU_ID_ZHIDING.equals(entity.id)) {
                // The action codes 2, -2, 1 and -1 go through requestMenuAction; showMenu picks
                // its success toast by the same code.
                requestMenuAction(2, entity);
            } else if (PostDetialMenuEntity.MENU_ID_ZHIDING_CANCEL.equals(entity.id)) {
                requestMenuAction(-2, entity);
            } else if (PostDetialMenuEntity.MENU_ID_JIAJING.equals(entity.id)) {
                requestMenuAction(1, entity);
            } else if (PostDetialMenuEntity.MENU_ID_JIAJING_CANCEL.equals(entity.id)) {
                requestMenuAction(-1, entity);
            } else if (PostDetialMenuEntity.MENU_ID_FLOWER.equals(entity.id)) {
                moreLayout.setVisibility(View.GONE);
                // An author id of -1 stands for a root post without a user.
                requestFlower(postId, rootEntity.user != null ? rootEntity.user.id : -1L, "top");
            }
        }
    };

    /**
     * Shared by every player view. start only sets mediaWasPaused; stop records how far the audio
     * or video got as a whole percent.
     */
    MediaPlayerCallback mediaCallback = new MediaPlayerCallback() {
        @Override
        public void start() {
            mediaWasPaused = true;
        }

        @Override
        public void stop() {
            if (audioRoot != null && audioRoot.isAudio()) {
                // Progress is a fraction, so 0.437 becomes (int) 43.7 = 43 in the record.
                StatsRecorder.recordClick(MenuHelper.buildPlayRecord(String.valueOf(getGroupId()),
                        audioRoot, String.valueOf((int) (AudioPlayer.getInstance().getProgress() * 100.0F))));
            } else if (mediaEntity != null && !ListUtils.isEmpty(mediaEntity.videos)) {
                // Any exception from the video player is printed, so a stop callback can't crash
                // the activity.
                try {
                    StatsRecorder.recordClick(MenuHelper.buildPlayRecordAlt(String.valueOf(getGroupId()),
                            audioRoot, String.valueOf((int) (backgroundPlayer.getProgress() * 100.0F))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Set by loadPreviousPage when it loads an earlier page in ascending order;
     * handleDetailResponse then keeps the reading position with setSelection and clears the flag.
     */
    boolean scrollToPrevPage = false;
    /**
     * The page a just-sent reply lands on, read from the send response; reloadAfterPost and
     * appendItems compare it with the loaded pages.
     */
    int newPageNum = 0;
    /**
     * A list position to scroll to after the next load. prepareTabScroll sets it;
     * handleDetailResponse uses it and then resets it to 0.
     */
    private int pendingScrollPos = 0;
    /**
     * Two slots created in onCreate: index 0 is the top-most loaded page and index 1 the
     * bottom-most, each with its page number and reply count.
     */
    private List<PageState> pageStates = new ArrayList<>();
    /**
     * Once page 1 has loaded in ascending order this becomes false, and setupRefresh then offers
     * only pull-from-end.
     */
    private boolean pullBothEnabled = true;
    /**
     * The fullscreen player is sized and rotated only on the first entry into fullscreen.
     */
    boolean fullscreenAdjusted = false;

    /**
     * top 隐藏与显示的动画状态
     **/
    private FloatPullToRefreshListView.ScrollDirectionListener directionListener = new FloatPullToRefreshListView.ScrollDirectionListener() {
        // Each callback records the direction and slides the float-top buttons in or out to match.
        @Override
        public void onScrollUp() {
            scrollDirection = 1;
            ViewVisibilityUtils.slideIn(floatTopContainer);
        }

        @Override
        public void onScrollDown() {
            scrollDirection = -1;
            ViewVisibilityUtils.slideOut(floatTopContainer);
        }

        @Override
        public void onScrollTop() {
            scrollDirection = 0;
            ViewVisibilityUtils.slideIn(floatTopContainer);
        }
    };

    /**
     * Holds the entity being shared. onResume checks it together with ShareHelper.shareResult to
     * report and then clear the share outcome.
     */
    private ShareInfoEntity pendingShareInfo = null;
    /**
     * Intent extra key that carries the SchemeInfoEntity read by parseScheme.
     */
    protected final String schemeIntentKey = "scheme-intent";

    /**
     * Adapter callback for adding a reply to the "first" list; showReply or onReplyRequestFailed
     * later dismisses the loading dialog it opens.
     */
    private PostDetailAdapter.ReplyLikeListener addToFirstListener = new PostDetailAdapter.ReplyLikeListener() {
        @Override
        public void onAddToFirst(PostDetailReplyEntity entity) {
            // A reply already in the list is not sent again.
            if (entity.isAddedToFirst()) {
                return;
            }
            requestAddToFirst(PostDetailEntity.buildAddToFirstUrl(postId, entity.id, "post"), entity, true);
            // The dialog is stored in mLoadingDialog so the result callbacks can dismiss it.
            mLoadingDialog = ActivityUtils.showLoadingDialog((Context) PostDetailActivity.this);
        }
    };

    /**
     * Reply-adapter callbacks: a reply click removes it from the "first" list, and a picture click
     * opens the gallery.
     */
    private PostReplyAdapter.OnReplyActionListener replyActionListener = new PostReplyAdapter.OnReplyActionListener() {
        @Override
        public void onReplyClick(PostDetailReplyEntity entity, int position) {
            // Builds the removal URL and calls requestAddToFirst with add set to false, so
            // showReply takes the removal branch.
            String url = PostDetailEntity.buildDeleteFromFirstUrl(postId, entity.id, request_from);
            requestAddToFirst(url, entity, false);
            mLoadingDialog = ActivityUtils.showLoadingDialog((Context) PostDetailActivity.this);
        }

        @Override
        public void onPictureClick(String[] urls, int index, PostDetailBaseItemEntity.NewPicUrlsEntity entity) {
            // Set before the gallery starts, so onPause, onResume and onActivityResult treat the
            // trip as a picture view.
            pictureOpened = true;
            openGallery(urls, index);
        }
    };

    /**
     * Shows the send button as soon as there is text or a picked picture, and brings the like
     * layout back when both are empty.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (TextUtils.isEmpty(editable.toString()) && ListUtils.isEmpty(sendFragment.getUploadPicturePaths())) {
                setSendButtonVisible(false);
            } else {
                setSendButtonVisible(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * The same rule as inputWatcher, applied when the picture list changes instead of the text.
     */
    SendContentFragment.ImagesChangedListener imagesListener = new SendContentFragment.ImagesChangedListener() {
        @Override
        public void onImagesChanged(ArrayList<LvjingImageEntity> list) {
            if (ListUtils.isEmpty(list) && TextUtils.isEmpty(replyEditText.getText().toString())) {
                setSendButtonVisible(false);
            } else {
                setSendButtonVisible(true);
            }
        }
    };

    /**
     * Adds a sticker code at the end of the reply text, with at most 10 stickers per reply.
     */
    EmotionSelectedListener emotionListener = new EmotionSelectedListener() {
        @Override
        public void onEmotionSelected(String group, String name, String code) {
            if (replyEditText != null && !TextUtils.isEmpty(code)) {
                // 表情数量上限
                if (UrlSigner.countEmoticons(getReplyContent()) >= 10) {
                    ToastUtils.showToast(PostDetailActivity.this, R.string.post_alert_max_sticker);
                    return;
                }
                Editable text = replyEditText.getText();
                Editable editable;
                // Appends to the existing text when there is any, otherwise creates a new Editable
                // that holds only the code.
                if (text != null && text.length() > 0) {
                    editable = text.append(code);
                } else {
                    editable = Editable.Factory.getInstance().newEditable(code);
                }
                replyEditText.setText(editable);
                // Puts the cursor after the inserted code.
                replyEditText.setSelection(editable.length());
            }
        }

        @Override
        public void onEmotionClick(String code) {
        }
    };

    /**
     * Opens the user picker when "@" is typed, except on signin posts; onActivityResult handles a
     * picked user under request code 1001.
     */
    private BasePostEditText.AtListener atListener = new BasePostEditText.AtListener() {
        @Override
        public void onAt() {
            if (isSignin) {
                return;
            }
            SelectUserActivity.start(PostDetailActivity.this, UserSession.getUserId(), "post");
        }
    };

    /**
     * The adapter reports through these callbacks when the reply tab's in-list parent binds, a
     * reply is liked, the video binds or resizes, or fullscreen is requested.
     */
    private PostDetailAdapter.AdapterCallback adapterCallback = new PostDetailAdapter.AdapterCallback() {
        @Override
        public void onReplyTabAttached(ViewGroup group) {
            // The first parent found gets the tab right away; later parents are only remembered,
            // and updateReplyTabByRange moves the tab when it becomes visible.
            if (tabParentView == null) {
                attachReplyTab(group);
                tabParentView = group;
            } else if (tabParentView != group) {
                tabParentView = group;
            }
        }

        @Override
        public void onReplyLiked(PostDetailReplyEntity entity) {
            // The checks run in order: logged in, then profile complete, then not the user's own
            // reply, then not already liked; the first that fails shows a toast or opens a screen.
            if (UserSession.isLoggedIn()) {
                if (!UserSession.isProfileComplete()) {
                    Intent intent = new Intent(mContext, MyProfileEditActivity.class);
                    navigatingAway = true;
                    mContext.startActivity(intent);
                } else {
                    String userId = UserSession.getUserId();
                    // Compares the reply author with the session user id parsed as a long.
                    if (entity.user.id == Long.parseLong(userId)) {
                        showToast(R.string.post_detail_tip_like_oneself);
                    } else if (entity.givenThumbsUp) {
                        showToast(R.string.post_detail_tip_repeat_like);
                    } else {
                        likeReply(entity);
                    }
                }
            } else {
                Intent intent = new Intent(mContext, MyLoginActivity.class);
                navigatingAway = true;
                mContext.startActivity(intent);
            }
        }

        // setupVideoHeader measures the layout before bindVideo takes the player over.
        @Override
        public void onVideoBound(BaseMediaEntity entity, BackgroudMediaPlayerView view) {
            setupVideoHeader(entity, view);
            bindVideo(entity, view);
        }

        @Override
        public void onVideoBottomChanged(int height) {
            // Only the first height is used, and the list is redrawn once so the adapter can apply
            // it.
            if (waitVideoHeight) {
                videoItemHeight = height;
                postAdapter.notifyDataSetChanged();
                waitVideoHeight = false;
            }
        }

        @Override
        public void onFullScreenClick(int uiType) {
            enterFullscreen(uiType);
        }

        @Override
        public void onDataRefreshed() {
        }
    };

    /**
     * Tracks the soft keyboard from the send fragment and shows or hides the tap-to-close overlay.
     */
    private SendContentFragment.KeyboardListener keyboardListener = new SendContentFragment.KeyboardListener() {
        @Override
        public void onKeyboardShown() {
            pauseMediaPlayback();
            BaseActivity.isKeyboardVisible = true;
            findViewById(R.id.hide_view).setVisibility(View.VISIBLE);
            sendFragment.setInputVisibility(View.VISIBLE);
        }

        @Override
        public void onKeyboardHidden() {
            BaseActivity.isKeyboardVisible = false;
            // When the keyboard closes while the sticker or picture panel is still open, the input
            // stays expanded.
            if (sendFragment.getPanelVisibility() == View.GONE) {
                findViewById(R.id.hide_view).setVisibility(View.GONE);
                sendFragment.setInputVisibility(View.GONE);
                replyEditText.setMaxLines(1);
            }
        }
    };

    /**
     * The reply tab's tab, sort and vote-filter changes each reload the replies and ask for the
     * list to scroll to the tab afterwards.
     */
    public PostReplyTabView.TabChangeListener tabChangeListener = new PostReplyTabView.TabChangeListener() {
        @Override
        public void onTabSelected(int tab) {
            boolean showAll;
            if (tab == 1) {
                mainPostOnly = "false";
                showAll = true;
            } else {
                showAll = false;
                mainPostOnly = "true";
            }
            if (postAdapter != null) {
                postAdapter.setShowReplyTab(showAll);
            }
            // Set before the reload so handleDetailResponse scrolls to the tab once the new page
            // is in.
            needsHeaderRefresh = true;
            switchReplyTab();
        }

        @Override
        public void onSortChanged(boolean desc) {
            needsHeaderRefresh = true;
            changeSortOrder(desc);
        }

        @Override
        public void onVotesFilterChanged(boolean filter) {
            needsHeaderRefresh = true;
            changeVoteFilter(filter);
        }
    };

    /**
     * Play button for the post's voice clip, shown inside the reply tab.
     */
    private AudioPlayButton.AudioActionListener audioPlayListener = new AudioPlayButton.AudioActionListener() {
        @Override
        public void onPlay() {
            // When the player reports state 1 it resumes; in any other state it starts the clip
            // from voice.content.
            if (AudioPlayer.getInstance().getState() == 1) {
                AudioPlayer.getInstance().resume();
            } else {
                AudioPlayer.getInstance().play(voice.content, (AudioPlayer.PlayCompleteListener) null);
            }
            // Registered on every play so the tab's progress bar follows this clip.
            AudioPlayer.getInstance().setProgressListener(playProgressListener);
        }

        @Override
        public void onPause() {
            AudioPlayer.getInstance().pause();
        }

        @Override
        public void onStop() {
            AudioPlayer.getInstance().stop();
        }
    };

    /**
     * Drives the tab's audio progress; on completion it fills the bar and switches the button to
     * not playing.
     */
    private AudioPlayer.PlayProgressListener playProgressListener = new AudioPlayer.PlayProgressListener() {
        @Override
        public void onProgress(float progress) {
            replyTabView.setAudioProgress(progress);
        }

        @Override
        public void onComplete() {
            replyTabView.setAudioProgress(1.0F);
            replyTabView.setAudioPlayButton(false);
        }
    };

    public int getClassType() {
        return classType;
    }

    public PostDetailRootEntity getRootEntity() {
        return rootEntity;
    }

    public PostDetailEntity.Interaction getInteraction() {
        return interaction;
    }

    /**
     * Uses the root id from the loaded response when there is one, otherwise the id from the
     * intent or scheme.
     */
    public long getMainPostId() {
        if (rootEntity != null) {
            return rootEntity.id;
        }
        return postId;
    }

    /**
     * 0 when the response named no source group.
     */
    public long getGroupId() {
        if (fromGroup != null) {
            return fromGroup.id;
        }
        return 0L;
    }

    /**
     * Builds the views and wires the listeners; the first load happens later, in onResume, because
     * it may need the restored page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.init();
        // The presenter exists before any view is set up, because loads and clicks call it.
        presenter = new PostDetailPresenter();
        presenter.setView(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_post_detail);

        // parseScheme may replace this id with the one in the scheme URI.
        postId = getIntent().getLongExtra("", 0L);
        isSignin = getIntent().getBooleanExtra("tbsignin", false);
        sessionData = getIntent().getStringExtra("sessionData");

        // Must run before loadPage, because it sets request_scheme_Data, which every detail URL is
        // built from.
        parseScheme();
        // Records the post and the current time as read, through PostDetailDao.
        PostReadTable historyRecord = new PostReadTable();
        historyRecord.postId = postId;
        historyRecord.lastReadTime = new Date().getTime();
        PostDetailDao.getInstance().savePostDetail(historyRecord);

        // Starts with no refresh action, so appendItems treats the first response as a plain load.
        refreshAction = -1;
        resetRefreshState("click");
        // Signin posts open in descending order, which starts from page -1.
        if (isSignin) {
            orderMode = 1;
        } else {
            orderMode = 0;
        }
        if (orderMode == 1) {
            currentPage = -1;
        }
        mContext = this;
        loadingBar = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
        energyCollecter = (EnergyCollecter) findViewById(R.id.energy_collecter);
        // Slot 0 and slot 1 must exist before any load, because updatePageStates and the paging
        // code index them directly.
        PageState pageState1 = new PageState();
        PageState pageState2 = new PageState();
        pageStates.add(pageState1);
        pageStates.add(pageState2);

        hideView = (LinearLayout) findViewById(R.id.hide_view);

        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputBar();
            }
        });
        // Creates menuEntities, which updateDescMenu below indexes at position 2.
        initMenu();
        moreLayout = (RelativeLayout) findViewById(R.id.more_view);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMenuShown = false;
                moreLayout.setVisibility(View.GONE);
            }
        });

        floatingPlayer = (BackgroudMediaPlayerView) findViewById(R.id.floating_view);
        fullscreenPlayer = (BackgroudMediaPlayerView) findViewById(R.id.fullscreen_mediaplayer);

        moreButton = (ImageView) findViewById(R.id.more_button_activity_group_detail);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu stays closed until the first response has added the owner entries and
                // padding.
                if (!detailLoaded) {
                    return;
                }
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreMenuShown = false;
                    moreLayout.setVisibility(View.GONE);
                } else {
                    moreMenuShown = true;
                    moreLayout.setVisibility(View.VISIBLE);
                    pauseMediaPlayback();
                }
            }
        });
        landLoardButton = (ImageView) findViewById(R.id.land_loard_button_activity_group_detail);
        landLoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMenuShown = false;
                moreLayout.setVisibility(View.GONE);
                shareDetail(ShareInfoEntity.FROM_TYPE_POST_TOP);
            }
        });
        // 分享按钮先隐藏
        landLoardButton.setVisibility(View.GONE);
        rootLayout = (ResizeLayout) findViewById(R.id.root_layout);

        groupListView = (ListView) findViewById(R.id.list);
        Button btnGetCount = (Button) findViewById(R.id.get_value);
        // The picker's confirm button submits the checked groups.
        btnGetCount.setOnClickListener(submitSelectedListener);
        myGroupListLayout = (RelativeLayout) findViewById(R.id.myGroupList_layout);
        myGroupListLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myGroupListLayout.setVisibility(View.GONE);
            }
        });
        //评论 Tab
        replyTabContainer = (ViewGroup) findViewById(R.id.post_detail_reply_tab);
        replyTabView = new PostReplyTabView(this);

        // Puts the tab's sort control in the starting order before any response arrives.
        replyTabView.setDescSort(orderMode == 1);
        replyTabView.setOnTabChangedListener(tabChangeListener);
        // Needs both menuEntities and replyTabView, which is why it runs after initMenu and the
        // tab's creation.
        updateDescMenu();

        lookHereView = (ImageView) findViewById(R.id.look_here);
        refreshListView = (FloatPullToRefreshListView) findViewById(R.id.list_view_activity_group_detail);

        refreshListView.setShowIndicator(false);
        refreshListView.setEnableFloatButton(true);
        refreshListView.setDirectionListener(directionListener);
        listView = refreshListView.getRefreshableView();
        floatTopContainer = (ViewGroup) findViewById(R.id.groupdtail_floatbtn_top);

        // Adapter
        postAdapter = new PostDetailAdapter(this, items, mediaCallback);
        // The adapter calls back into this activity for tab attachment, likes, video binding and
        // fullscreen requests.
        postAdapter.setCallback(adapterCallback);
        postAdapter.setLikeListener(addToFirstListener);
        postAdapter.setHideHotReply(orderMode == 1);
        refreshListView.getRefreshableView().setAdapter(postAdapter);

        replyBar = findViewById(R.id.post_detail_reply_bar);
        // Hidden until handleDetailResponse has a root post to reply to.
        replyBar.setVisibility(View.GONE);
        likeLayout = (RelativeLayout) findViewById(R.id.post_detail_like_layout);
        userLikeButton = (TextView) findViewById(R.id.post_detail_user_like_btn);
        likeNumText = (TextView) findViewById(R.id.like_num_tv);
        replyEditText = (PostEditText) findViewById(R.id.post_detail_reply_et);
        replyEditText.addTextChangedListener(inputWatcher);
        // Limits the reply text to 4096 characters.
        DialogUtils.setCustomLengthLimit(replyEditText, 4096);
        replyEditText.setAtListener(atListener);
        // The input shows one line while collapsed; the keyboard and back-key handlers put it back
        // to one line.
        replyEditText.setMaxLines(1);
        sendFragment = (SendContentFragment) getSupportFragmentManager().findFragmentById(R.id.sendcontent_fragment);
        // The fragment uses hideView as the overlay behind the expanded input.
        sendFragment.bindEditText(replyEditText, hideView, false);
        sendFragment.setInputVisibility(View.GONE);
        sendFragment.setHeightListener(keyboardListener);
        sendFragment.setEmotionListener(imagesListener);
        sendFragment.setEmotionSelectedListener(emotionListener);
        sendButton = (Button) findViewById(R.id.send_button_activity_group_detail);
        sendButton.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        videoProgressContainer = (ViewGroup) findViewById(R.id.video_progress_bar);
        videoLikeButton = (TextView) findViewById(R.id.post_detail_video_like_btn);
        videoLikeButton.setOnClickListener(this);

        /*favorite and flower*/
        favoriteLayout = findViewById(R.id.post_detail_favorite_layout);
        // Shown only when a response carries interaction data.
        favoriteLayout.setVisibility(View.GONE);
        favoriteIcon = (TextView) findViewById(R.id.post_detail_favorite_ic);
        favoriteIcon.setOnClickListener(this);
        favoriteText = (TextView) findViewById(R.id.post_detail_favorite_text);
        flowerIcon = (TextView) findViewById(R.id.post_detail_flower_ic);
        flowerIcon.setOnClickListener(this);
        flowerText = (TextView) findViewById(R.id.post_detail_flower_text);
        // 上传进度
        uploadLayout = (LinearLayout) findViewById(R.id.uploadlayout);
        // The empty listener consumes taps, so the list behind the upload overlay doesn't receive
        // them.
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        uploadProgressBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
        uploadTip = (TextView) findViewById(R.id.uploadtip);

        // 彩蛋
        goldenEggLayout = (LinearLayout) findViewById(R.id.gold_view_layout);
        // 屏幕高度的三分之一
        keyboardThreshold = getWindowManager().getDefaultDisplay().getHeight() / 3;

        // Handles reply sending and reports back through the PostActionView callbacks.
        sendPresenter = new PostSendPresenter(this);
        // Registers for the @Subscribe methods; onDestroy unregisters.
        eventBusEnable();
    }

    /**
     * Restores this post's saved scroll state, runs the first load if needed, and settles any
     * pending share result.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Starts a new stay window, in seconds.
        lastResumeTime = System.currentTimeMillis() / 1000L;

        // Signin posts skip restoring, so cachedItemKeys stays null for them.
        if (!isSignin) {
            SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            cachedItemKeys = settings.getStringSet("mids", new HashSet<String>());
            if (!cachedItemKeys.isEmpty()) {
                for (String key : cachedItemKeys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    // A key "123,3,5,-40,0,1" gives post 123, page 3, position 5, top -40, order 0
                    // and filter 1.
                    String[] arrays = key.split(",");
                    if (arrays.length == 0) {
                        continue;
                    }
                    if (arrays[0].equals(String.valueOf(postId))) {
                        postId = Long.parseLong(arrays[0]);
                        currentPage = Integer.parseInt(arrays[1]);
                        savedFirstPosition = Integer.parseInt(arrays[2]);
                        if (currentPage == 1 && savedFirstPosition <= 1) {
                            resumeAtTop = true;
                        }
                        savedTop = Integer.parseInt(arrays[3]);
                        orderMode = Integer.parseInt(arrays[4]);
                        // Keys with only five fields come from before the filter was stored, and
                        // they default to filter 0.
                        if (arrays.length > 5) {
                            replyFilter = Integer.parseInt(arrays[5]);
                        } else {
                            replyFilter = 0;
                        }
                        // The matched key is removed, so onPause writes a fresh one for this post.
                        cachedItemKeys.remove(key);
                        break;
                    }
                }
            } else {
                // No keys at all: the top visible id is reset.
                topVisibleId = 0L;
            }
        }
        // Loads only once, and not when returning from the gallery or from the picture picker.
        if (!detailLoaded && !pictureOpened && !sendFragment.isPicturePickPending()) {
            loadPage(currentPage, orderMode, false);
        }

        // Back on screen, so the next onPause does not count as leaving for another screen unless
        // a screen is launched again.
        navigatingAway = false;
        if (postAdapter != null && postAdapter.getCount() > 0) {
            postAdapter.notifyDataSetChanged();
        }
        refreshAudioPlayState();
        if (backgroundPlayer != null) {
            backgroundPlayer.setAutoPause(false);
        }
        // Watches the root layout's height to hide the float-top buttons while the keyboard is
        // open.
        findViewById(R.id.root_layout).addOnLayoutChangeListener(new KeyboardLayoutListener());

        /*分享回调*/
        if (pendingShareInfo != null && ShareHelper.shareResult != 0 && shareListener != null) {
            // When ShareHelper reports 1 the share is counted; in every case the pending entity
            // and the result are reset.
            if (ShareHelper.shareResult == 1) {
                // 统计分享结果
                ShareStatsReporter.reportShare("" + rootEntity.id, shareListener.getShareType(), "post");
                shareListener.clearShareType();
            }
            pendingShareInfo = null;
            ShareHelper.shareResult = 0;
        }
    }

    /**
     * Pauses playback, sends the stay report, and saves the scroll state for this post.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Audio is paused only when this activity launched another screen; media playback is
        // paused every time.
        if (navigatingAway) {
            AudioPlayer.getInstance().pause();
        }
        pauseMediaPlayback();
        // A trip to the gallery is not counted as the end of a stay.
        if (!pictureOpened) {
            reportPageStay(System.currentTimeMillis() / 1000L);
        }
        // Only ascending, non-signin posts save their position.
        if (orderMode == 0 && !isSignin) {
            // Converts the position to be relative to the current page: page 3 with position 25
            // gives 25 - (3 - 1) * 10 = 5.
            if (savedFirstPosition > 10) {
                savedFirstPosition = savedFirstPosition - (currentPage - 1) * 10;
            }
            // Same field order that onResume parses back: post, page, position, top, order,
            // filter.
            String key = postId + ","
                    + currentPage + ","
                    + savedFirstPosition + ","
                    + savedTop + ","
                    + orderMode + ","
                    + replyFilter;
            // Null when onResume skipped restoring (signin posts), so nothing is written.
            if (cachedItemKeys != null) {
                int cacheLimit = 50;
                // Keeps at most 50 keys by removing entries in the set iterator's order until
                // fewer than 50 remain, then adds the new one.
                if (cachedItemKeys.size() >= cacheLimit) {
                    Iterator<String> it = cachedItemKeys.iterator();
                    while (it.hasNext() && cachedItemKeys.size() >= cacheLimit) {
                        it.next();
                        it.remove();
                    }
                }
                cachedItemKeys.add(key);
                SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putStringSet("mids", cachedItemKeys);
                // commit writes synchronously before the activity can be stopped.
                editor.commit();
            }
        }

    }

    /**
     * Releases players, downloads and listeners and sends the last playback stats.
     */
    @Override
    protected void onDestroy() {
        try {
            DownLoadManager.getInstance().recoverData();
            KeyboardUtils.hideKeyboard(replyEditText, PostDetailActivity.this);
            reportAudioStats();
            AudioPlayer.getInstance().removeProgressListener(playProgressListener);
            reportVideoStats();
            AudioPlayer.getInstance().release();
            if (backgroundPlayer != null) {
                backgroundPlayer.release();
                backgroundPlayer = null;
            }
            if (sendPresenter != null) {
                sendPresenter.release();
            }

            LikeAnimHelper.reset();
            FileUtils.deleteFile("hers/videosurface");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These run after the try block, so they still run if a release step throws.
        EventBus.getDefault().unregister(this);
        // Drops any pending deep-read message 0 so it can't fire after the activity is gone.
        handler.removeMessages(0);
        energyCollecter.stopCollecting();

        super.onDestroy();
    }

    /**
     * Routes the bottom-bar buttons; each one that acts on the post waits for rootEntity to load.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_detail_favorite_ic:
                if (rootEntity != null) {
                    toggleFavorite("bottom");
                }
                break;
            case R.id.post_detail_flower_ic:
                if (rootEntity != null) {
                    pauseMediaPlayback();
                    requestFlower(postId, rootEntity.user != null ? rootEntity.user.id : -1L, "bottom");
                }
                break;
            case R.id.post_detail_like_layout:
            case R.id.post_detail_video_like_btn:
                if (rootEntity != null) {
                    // Both like buttons pass the current liked state, so the same call can like or
                    // unlike.
                    requestThumbsUp(getMainPostId(), liked);
                }
                break;

            case R.id.send_button_activity_group_detail:
                sendReply();
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 removes the favorite right away; any other type goes through the folder popup flow.
     */
    public void favoritePost(int type, long id, String from) {
        if (type == 1) {
            favoriteRequest(type, id, from, null);
        } else {
            showFolderPopup();
        }
    }

    /**
     * Favorites first without a folder. When that succeeds, showFolder opens this popup with the
     * folder list, and picking a folder calls attentionPost again with it.
     */
    private void showFolderPopup() {
        presenter.attentionPost(0, getMainPostId(), "top", requestSessionData, null, 0L);
        folderPopup = new FavoriteFolderPopup(PostDetailActivity.this);
        folderPopup.setListener(new FavoriteFolderPopup.FolderSelectListener() {
            @Override
            public void onFolderSelected(FolderModel folder) {
                folderPopup.dismiss();
                // The second call carries the chosen folder, so showFolder stores its id and does
                // not open the popup again.
                presenter.attentionPost(0, getMainPostId(), "top", requestSessionData, folder, 0L);
            }

            @Override
            public void onCreateClick() {
                folderPopup.dismiss();
                openCreateFolder();
            }
        });
    }

    /**
     * The new folder comes back under request code 3010 and is used as the favorite target in
     * onActivityResult.
     */
    private void openCreateFolder() {
        startActivityForResult(new Intent(PostDetailActivity.this, CreateFolderActivity.class), 3010);
    }

    /**
     * The bottom button plays its animation at once; top-menu requests do not.
     */
    public void favoriteRequest(int type, long id, String from, FolderModel model) {
        if ("bottom".equals(from)) {
            updateFavoriteIcon();
        }
        long folderId;
        // Removing a favorite sends the folder id stored in the favorite info; adding sends 0.
        if (type == 1 && interaction != null && interaction.getFavoriteInfo() != null) {
            folderId = interaction.getFavoriteInfo().getMyFavoriteFolderId();
        } else {
            folderId = 0L;
        }
        presenter.attentionPost(type, id, from, requestSessionData, model, folderId);
    }

    /**
     * Handles the favorite or unfavorite response: updates the local state, the counter and the
     * menu, or shows the server's message.
     */
    @Override
    public void showFolder(JSONObject jsonObject, int type, String from, FolderModel model) {
        if (jsonObject != null) {
            moreMenuShown = false;
            moreLayout.setVisibility(View.GONE);
            int errcode = jsonObject.optInt("errcode");
            if (errcode == 0) {
                // Type 0 was an add, any other type a removal.
                if (type == 0) {
                    setFavoriteState(true);

                    if (interaction != null && interaction.getFavoriteInfo() != null && model != null
                            && model.favoriteFolderId > 0L) {
                        interaction.getFavoriteInfo().setMyFavoriteFolderId(model.favoriteFolderId);
                    }
                    // 展开收藏夹popup
                    if (null == model && null != folderPopup) {
                        // The folder list is read from the response's favoriteFolderList array
                        // with Gson.
                        JSONArray array = jsonObject.optJSONArray("favoriteFolderList");
                        if (null != array) {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<ArrayList<FolderModel>>() {
                            }.getType();
                            ArrayList<FolderModel> arrayList = gson.fromJson(array.toString(), listType);
                            folderPopup.setFolders(arrayList);
                        }
                        folderPopup.showAt(favoriteIcon);
                    }
                    showFolderFavSuccToast(model);
                } else {
                    // A removal only toasts when it came from the top menu.
                    setFavoriteState(false);

                    if ("top".equals(from)) {
                        ToastUtils.showSuccessToast(this, "");
                    }
                }
                updateLikeMenu();
                updateFavoriteView(false);
            } else {
                // Non-zero codes are recorded before the server message is shown.
                recordUmengBansEvent(errcode);
                String s = jsonObject.optString("errMessage");
                showToast(s == null || s.equals("") ? "" : s);
            }
        }
    }

    /**
     * Network failure for the presenter's post actions.
     */
    @Override
    public void onRequestFailed() {
        ToastUtils.showToast(mContext, R.string.netlinkerror);
    }

    /**
     * 设置收藏状态并更新收藏数量
     *
     * @param status
     */
    private synchronized void setFavoriteState(boolean status) {
        // Only a real change moves the count: with favorited false and a count of 7, true gives 8,
        // and a second true leaves it at 8.
        if (status) {
            if (!favorited) {
                favorited = true;

                if (null != interaction && null != interaction.getFavoriteInfo()) {
                    PostDetailEntity.Interaction.FavoriteInfo entity = interaction.getFavoriteInfo();
                    entity.setFavoriteCount(entity.getFavoriteCount() + 1);
                }
            } else {
                return;
            }
        } else {
            if (favorited) {
                favorited = false;

                if (null != interaction && null != interaction.getFavoriteInfo()) {
                    PostDetailEntity.Interaction.FavoriteInfo entity = interaction.getFavoriteInfo();
                    entity.setFavoriteCount(entity.getFavoriteCount() - 1);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Needs rootEntity, so it is only reachable from menu entries that exist after the first load.
     */
    public void requestMenuAction(final int action, final PostDetialMenuEntity menuEntity) {
        presenter.setEssenceOrStick(action, rootEntity.id, requestSessionData, menuEntity);
    }

    /**
     * On success it reloads page 1 and may disable the entry that was used.
     */
    @Override
    public void showMenu(JSONObject jsonObject, int action, final PostDetialMenuEntity menuEntity) {
        if (jsonObject != null) {
            moreMenuShown = false;
            moreLayout.setVisibility(View.GONE);
            Log.e("--apiReturn--", "" + jsonObject);
            int errcode = jsonObject.optInt("errcode");
            if (errcode == 0) {
                // Reloads from page 1 so the post's new marks appear.
                loadPage(1, orderMode, false);
                switch (action) {
                    case -2:
                        Toast.makeText(mContext, "申请取消置顶成功", Toast.LENGTH_SHORT).show();
                        break;
                    case -1:
                        Toast.makeText(mContext, "申请取消加精成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(mContext, "申请加精成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(mContext, "申请置顶成功", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                // Entries flagged disabledAfterClick are greyed out after one successful use.
                if (menuEntity.disabledAfterClick) {
                    menuEntity.status = PostDetialMenuEntity.MENU_STATUS_DISABLED;
                    menuAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * groupIds is the comma-joined list built by submitSelectedListener.
     */
    public void removeFromMyGroups(String groupIds) {
        presenter.deleteFromMyGroup(groupIds, rootEntity.id, requestSessionData);
    }

    /**
     * Hides the group picker; on success it reloads page 1 and disables the menu entry if it is
     * flagged.
     */
    @Override
    public void showDeleteFromMyGroupResult(JSONObject jsonObject) {
        if (jsonObject != null) {
            myGroupListLayout.setVisibility(View.GONE);
            Log.e("-deleteFromMyGroup--", "" + jsonObject);
            int errcode = jsonObject.optInt("errcode");
            if (errcode == 0) {
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                loadPage(1, orderMode, false);
                // The menu entry was stored as the picker's tag when the menu opened the picker.
                PostDetialMenuEntity entity = (PostDetialMenuEntity) myGroupListLayout.getTag();
                if (entity != null && entity.disabledAfterClick) {
                    entity.status = PostDetialMenuEntity.MENU_STATUS_DISABLED;
                    menuAdapter.notifyDataSetChanged();
                }
            } else {
                Log.e("---apiReturn--", "" + jsonObject);
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same id list as removeFromMyGroups, sent to the transfer endpoint.
     */
    public void transferToMyGroups(String groupIds) {
        presenter.transferToMyGroup(groupIds, rootEntity.id, requestSessionData);
    }

    /**
     * Same handling as the removal result, but for transfers.
     */
    @Override
    public void showTransferToMyGroupResult(JSONObject jsonObject) {
        if (jsonObject != null) {
            myGroupListLayout.setVisibility(View.GONE);

            Log.e("-tansferToMyGroup--", "" + jsonObject);
            int errcode = jsonObject.optInt("errcode");
            if (errcode == 0) {
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                loadPage(1, orderMode, false);
                PostDetialMenuEntity entity = (PostDetialMenuEntity) myGroupListLayout.getTag();
                if (entity != null && entity.disabledAfterClick) {
                    entity.status = PostDetialMenuEntity.MENU_STATUS_DISABLED;
                    menuAdapter.notifyDataSetChanged();
                }
            } else {
                Log.e("---apiReturn--", "" + jsonObject);
                ToastUtils.showToast(mContext, "");
            }
        }
    }

    /**
     * 上报页面停留与可见范围
     *
     * @param endTimeToReport
     */
    private void reportPageStay(final long endTimeToReport) {
        // Sends the window from lastResumeTime to the given end time, with the top and bottom
        // visible ids and the refresh source.
        StatsRecorder.recordEvent(this, refreshSource, lastResumeTime, endTimeToReport, topVisibleId, bottomVisibleId, sessionData, "post");
    }

    /**
     * 重置最上与最下可见内容的计数器，由resume或刷新动作触发
     *
     * @param refreshSrc
     */
    private void resetRefreshState(final String refreshSrc) {
        // Opens a new stay window: the time restarts and the visible range is emptied, so the next
        // scroll observation sets both ends.
        lastResumeTime = System.currentTimeMillis() / 1000L;
        topVisiblePos = Long.MAX_VALUE;
        bottomVisiblePos = Long.MIN_VALUE;
        refreshSource = refreshSrc;
    }

    /**
     * Read by isNotDisplayGoldEggNotify.
     */
    public boolean isMoreMenuShown() {
        return moreMenuShown;
    }

    /**
     * 更多菜单 初始化
     **/
    public void initMenu() {
        // The entries come from MenuHelper, and the owner entries from the response are added
        // later in handleDetailResponse.
        menuEntities = new ArrayList<>();
        menuEntities.addAll(MenuHelper.buildPostMenu(this));

        menuAdapter = new PostMenuAdapter(this, menuEntities, menuClickListener);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        // Four spans per row: the first four entries take one span each (one row of four), later
        // entries take two spans (two per row).
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < 4) {
                    return 1;
                }
                return 2;
            }
        });
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(menuAdapter);
    }

    /**
     * Removes invisible entries, then adds disabled placeholders so the two-per-row section after
     * the first four ends on a full row.
     */
    public void padMenuEntries() {
        Iterator<PostDetialMenuEntity> it = menuEntities.iterator();
        while (it.hasNext()) {
            PostDetialMenuEntity entry = it.next();
            if (PostDetialMenuEntity.MENU_STATUS_INBISIBLE.equals(entry.status)) {
                it.remove();
            }
        }
        // 前四项之后按两列补齐
        int realCount = menuEntities.size() - 4;
        // With 7 entries, realCount is 3, ceil(1.5) * 2 = 4, and one placeholder is added.
        int expectedSize = (int) Math.ceil(realCount / 2d) * 2;
        int paddingCount = expectedSize - realCount;
        for (int i = 0; i < paddingCount; i++) {
            PostDetialMenuEntity paddingEntry = new PostDetialMenuEntity("pos", "",
                    PostDetialMenuEntity.MENU_STATUS_DISABLED, null);
            menuEntities.add(paddingEntry);
        }

    }

    /**
     * Only vote posts use the filter; replyFilter 1 turns it on in the tab and hides all replies
     * in the adapter.
     */
    public void updateFilterVotes() {
        if (getClassType() == PostDetailEntity.POST_TYPE_VOTE) {
            replyTabView.setFilterVotes(replyFilter == 1);
            if (postAdapter != null) {
                postAdapter.setHideAllReply(replyFilter == 1);
            }
        }
    }

    /**
     * Updates the sort entry at index 2 and the tab's sort control; descending also hides the hot
     * replies.
     */
    public void updateDescMenu() {
        switch (orderMode) {
            case 0:
                menuEntities.get(2).title = "";
                menuEntities.get(2).icon = R.drawable.ltj_tzxq_dh_dxwxz;
                replyTabView.setDesc(false);
                break;
            case 1:
                menuEntities.get(2).title = "";
                menuEntities.get(2).icon = R.drawable.ltj_tzxq_dh_dxxz;
                replyTabView.setDesc(true);
                break;
            default:
                break;
        }
        menuAdapter.notifyDataSetChanged();
        if (postAdapter != null) {
            postAdapter.setHideHotReply(orderMode == 1);
        }
    }

    /**
     * Statuses -4 and 2 count as already reported, the same test reportPost uses to refuse a
     * second report.
     */
    public void updateReportMenu() {
        if (rootEntity.status == -4 || rootEntity.status == 2) {
            menuEntities.get(3).title = "";
            menuEntities.get(3).icon = R.drawable.ltj_tzxq_yijubao;
        } else {
            menuEntities.get(3).title = "";
            menuEntities.get(3).icon = R.drawable.ltj_tzxq_jubao;
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Index 0 shows the favorite state.
     */
    public void updateLikeMenu() {
        if (favorited) {
            menuEntities.get(0).icon = R.drawable.ltj_tzxq_yixihuan;
        } else {
            menuEntities.get(0).icon = R.drawable.ltj_tzxq_xihuan;
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Index 1 shows the flower state.
     */
    public void updateFlowerMenu() {
        if (flowered) {
            menuEntities.get(1).icon = R.drawable.ltj_tzxq_yisonghua;
        } else {
            menuEntities.get(1).icon = R.drawable.ltj_tzxq_songhua;
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Resumes the action that was put off for the profile editor.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(BusinessEvents.LiveStatusEvent event) {
        // Acts only on a successful event whose id matches the currentTimeAsId passed to the
        // editor.
        if (event.isSuccess() && currentTimeAsId == event.getId()) {
            switch (pendingAction) {
                case 1:
                    submitVote(pendingOptionId, pendingPercent);
                    break;
                case 2:
                    sendReply();
                    break;
                case 3:
                    showReportDialog(rootEntity.id, rootEntity.user.id, sessionData, rootEntity.id, 1, null);
                    break;
                case 4:
                    showReportDialog(pendingReportId, pendingReportUserId, pendingReportSession, rootEntity.id, pendingReportType, pendingReportItem);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Remembers the report arguments and opens the profile editor; onEvent replays the report with
     * pendingAction 4.
     */
    public void startProfileEditForAction(long reportId, long userId, String session, int type, PostDetailBaseItemEntity item) {
        pendingAction = 4;
        Intent i = new Intent(this, MyProfileEditActivity.class);
        i.putExtra("currentTimeAsId", currentTimeAsId);
        startActivity(i);
        pendingReportId = reportId;
        pendingReportUserId = userId;
        pendingReportSession = session;
        pendingReportType = type;
        pendingReportItem = item;
    }

    /**
     * Reports the root post after the duplicate, login and profile checks.
     */
    public void reportPost() {
        moreMenuShown = false;
        moreLayout.setVisibility(View.GONE);
        if (rootEntity.status == -4 || rootEntity.status == 2) {
            DialogUtils.showToast("不能重复举报");
            return;
        }
        // Stops the next load from showing the "look here" hint.
        reportPending = true;
        if (UserSession.isLoggedIn()) {
            if (!UserSession.isProfileComplete()) {
                pendingAction = 3;
                Intent i = new Intent(mContext, MyProfileEditActivity.class);
                i.putExtra("currentTimeAsId", currentTimeAsId);

                navigatingAway = true;
                mContext.startActivity(i);
                return;
            }

            showReportDialog(rootEntity.id, rootEntity.user.id, sessionData, rootEntity.id, 1, null);
        } else {
            Intent i = new Intent(mContext, MyLoginActivity.class);
            navigatingAway = true;
            mContext.startActivity(i);
            return;
        }
    }

    /**
     * The interaction data's shield flag blocks likes, replies, votes and flowers.
     */
    boolean isShielded() {
        return interaction != null && interaction.isShieldFlag();
    }

    /**
     * Logs the click, then checks login and profile before adding or removing the favorite.
     */
    private void toggleFavorite(String from) {
        EventReporter.reportEventLabel(this, "post_favourite", from);
        if (UserSession.isLoggedIn()) {
            if (!UserSession.isProfileComplete()) {
                Intent i = new Intent(mContext, MyProfileEditActivity.class);
                navigatingAway = true;
                mContext.startActivity(i);
                return;
            }

            if (rootEntity != null) {
                if (!favorited) {
                    favoritePost(0, rootEntity.id, from);
                } else {
                    favoritePost(1, rootEntity.id, from);
                }
            }
        } else {
            Intent i = new Intent(mContext, MyLoginActivity.class);
            navigatingAway = true;
            mContext.startActivity(i);
            return;
        }
    }

    /**
     * Shielded users get a warning instead of a request.
     */
    private void likeReply(PostDetailReplyEntity entity) {
        if (isShielded()) {
            showBansWarningToast();
            return;
        }
        presenter.likeReply(entity, getMainPostId(), requestSessionData);
    }

    /**
     * On success it updates the reply's like state and count locally; on failure it shows the
     * server message or a default text.
     */
    @Override
    public void showReplyLikeResult(JSONObject jsonObject, PostDetailReplyEntity entity) {
        if (jsonObject != null) {
            moreMenuShown = false;
            moreLayout.setVisibility(View.GONE);
            int errcode = jsonObject.optInt("errcode");
            if (errcode == 0) {
                entity.givenThumbsUp = true;
                entity.thumbsUpCount++;

                postAdapter.updateThumbsUp(entity);

                refreshAdapter();
            } else {
                recordUmengBansEvent(errcode);
                String s = jsonObject.optString("errMessage");
                if (s == null || s.equals("")) {
                    s = getString(R.string.post_detail_tip_like_failed);
                }
                showToast(s);
            }
            // A golden egg is parsed from the response whatever the error code.
            showGoldenEgg(GoldenEgg.parseGoldenEgg(jsonObject));
        }
    }

    /**
     * Flips the root like state based on what it was before the request.
     */
    @Override
    public void showRootLikeResult(JSONObject jsonObject, boolean wasLiked) {
        // Enables the like button again; requestThumbsUp disabled it to stop repeat taps.
        likeLayout.setEnabled(true);
        if (jsonObject != null) {
            moreMenuShown = false;
            moreLayout.setVisibility(View.GONE);
            int errcode = jsonObject.optInt("errcode");
            if (errcode == 0) {
                if (interaction != null && interaction.getThumbsUpInfo() != null) {
                    // A request sent while liked was an unlike, so the count goes down; otherwise
                    // it goes up.
                    if (wasLiked) {
                        liked = false;
                        interaction.getThumbsUpInfo().givenThumbsUp = false;
                        interaction.getThumbsUpInfo().thumbsUpCountForRoot--;
                    } else {
                        liked = true;
                        interaction.getThumbsUpInfo().givenThumbsUp = true;
                        interaction.getThumbsUpInfo().thumbsUpCountForRoot++;
                    }
                    updateThumbsUpView();
                }
            } else {
                recordUmengBansEvent(errcode);
                String s = jsonObject.optString("errMessage");
                if (s == null || s.equals("")) {
                    s = getString(R.string.post_detail_tip_like_failed);
                }
                showToast(s);
            }
            showGoldenEgg(GoldenEgg.parseGoldenEgg(jsonObject));
        }
    }

    /**
     * Places a loaded native ad in the reply list, the recommend block or the root post, depending
     * on the area its slot belongs to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadedEvent(AdLoadedEvent e) {
        long slotId = e.getItemId();
        // Negative slot ids are ignored.
        if (slotId < 0L) {
            return;
        }
        if (AdUtils.matchesSlot(slotId, AdConfig.Area.detail)) {
            // The slot encodes an item index; an ad for an index past the current item count is
            // dropped.
            int adPos = AdUtils.getAdIndex(slotId);
            if (StringFormatUtils.isListEmpty(items) || adPos >= items.size()) {
                return;
            }

            NativeAdModel model = AdManager.getInstance().popNativeAd(slotId);
            if (model == null) {
                return;
            }
            PostDetailBaseItemEntity item = items.get(adPos);
            item.setNativeAd(model);
            postAdapter.notifyDataSetChanged();

        } else if (AdUtils.matchesSlot(slotId, AdConfig.Area.postrecomm)) {
            final NativeAdModel model = AdManager.getInstance().popNativeAd(slotId);
            if (model == null) {
                return;
            }
            if (ListUtils.isEmpty(recommendList)) {
                return;
            }
            // The last recommend entry is the ad placeholder that handleDetailResponse appended.
            NativeAdRef entity = recommendList.get(recommendList.size() - 1);
            entity.setNativeAd(model);
            RecommAdView view = (RecommAdView) findViewById(R.id.recomm_ad_view);
            if (view != null) {
                view.setNativeAd(entity);
                view.setVisibility(View.VISIBLE);
            }
        } else if (AdUtils.matchesSlot(slotId, AdConfig.Area.postcontent)) {
            final NativeAdModel model = AdManager.getInstance().popNativeAd(slotId);
            if (model == null) {
                return;
            }
            // A content ad is dropped if the root post hasn't loaded yet.
            if (getRootEntity() == null) {
                return;
            }
            PostDetailRootEntity entity = getRootEntity();
            entity.setNativeAd(model);
            postAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clicks and closes on reply ads redraw the list 50 ms later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClickEvent e) {
        if (AdUtils.matchesSlot(e.getId(), AdConfig.Area.detail)) {
            // The redraw is posted with a delay instead of running at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postAdapter.notifyDataSetChanged();
                }
            }, 50L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClosedEvent e) {
        if (AdUtils.matchesSlot(e.getId(), AdConfig.Area.detail)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postAdapter.notifyDataSetChanged();
                }
            }, 50L);
        }
    }

    /**
     * Records audio progress unless playback finished (progress 1.0) or is still at 0 after it
     * started.
     */
    public void reportAudioStats() {
        PostDetailRootEntity root = audioRoot;
        if (root != null && root.isAudio() && AudioPlayer.getInstance().getProgress() != 1.0F) {
            // Progress 0 together with the start flag means nothing was heard, so no record is
            // sent.
            if (AudioPlayer.getInstance().getProgress() == 0.0F && mediaWasPaused) {
                return;
            }
            Logger.log("record ", "");
            StatsRecorder.recordClick(MenuHelper.buildPlayRecord(String.valueOf(getGroupId()), audioRoot,
                    String.valueOf((int) (AudioPlayer.getInstance().getProgress() * 100.0F))));
        }
    }

    /**
     * The same rule as reportAudioStats, applied to the video player's progress.
     */
    public void reportVideoStats() {
        if (mediaEntity != null && !ListUtils.isEmpty(mediaEntity.videos)) {
            if (backgroundPlayer != null && backgroundPlayer.getProgress() != 1.0F) {
                if (backgroundPlayer.getProgress() == 0.0F && mediaWasPaused) {
                    return;
                }
                Logger.log("video ", "");
                StatsRecorder.recordClick(MenuHelper.buildPlayRecordAlt(String.valueOf(getGroupId()), audioRoot,
                        String.valueOf((int) (backgroundPlayer.getProgress() * 100.0F))));
            }
        }
    }

    /**
     * In ascending order, a last page with fewer than 10 replies is reloaded in place; a full one
     * moves to the next page. Page 4 with 7 replies reloads page 4, page 4 with 10 loads page 5.
     */
    public void loadNextPage() {
        if (orderMode == 0) {
            int pageNo = pageStates.get(1).getPageNo();
            if (pageStates.get(1).getCount() < 10) {
                loadPage(pageNo, orderMode, false);
            } else {
                loadPage(pageNo + 1, orderMode, false);
            }
        }
    }

    /**
     * Pulling for earlier content: descending reloads the entry page -1, page 1 reloads itself,
     * and any other page loads the one above the top-most loaded page.
     */
    public void loadPreviousPage() {
        // Restores the intent's session data before building the request.
        sessionData = getIntent().getStringExtra("sessionData");

        if (orderMode == 1) {
            loadPage(-1, orderMode, false);
        } else if (currentPage == 1) {
            loadPage(1, orderMode, false);
        } else {
            // After this load, handleDetailResponse moves the selection past the prepended page so
            // the reader stays in place.
            scrollToPrevPage = true;
            loadPage(pageStates.get(0).getPageNo() - 1, orderMode, false);
        }
    }

    /**
     * After a reply is sent, reloads only the page where it landed when that page is already shown
     * or directly follows.
     */
    public void reloadAfterPost() {
        Logger.log("loadAfterPost", orderMode + "--" + currentPage + "---" + newPageNum);
        if (orderMode == 0) {
            if (newPageNum == currentPage) {
                loadPage(newPageNum, orderMode, false);
            }
            if (newPageNum == currentPage + 1) {
                loadPage(newPageNum, orderMode, false);
            }
        } else {
            int lastPageNo = pageStates.get(0).getPageNo();
            int count = pageStates.get(0).getCount();

            // Descending: reload if the reply lands on the top page, or on the page after it when
            // the top page is full.
            if (newPageNum == lastPageNo) {
                loadPage(newPageNum, orderMode, false);

            } else if (newPageNum == lastPageNo + 1 && count == 10) {
                loadPage(newPageNum, orderMode, false);
            }
        }
    }

    /**
     * Starts one detail request; while one is running, further calls are ignored until a result
     * callback clears isLoading.
     */
    public void loadPage(int page, int order, boolean scrollToTop) {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // The spinner shows on the first load and on entry pages 1 and -1, but not for later
        // paging.
        loadingBar.setVisibility(detailLoaded && page != 1 && page != -1 ? View.GONE : View.VISIBLE);
        // A pull for earlier content asks with offset -1; otherwise the offset is the item count,
        // or 0 when starting over at page 1.
        if (refreshAction == 0) {
            itemOffset = -1;
            hotPosts.clear();
        } else {
            itemOffset = items.size();
            if (page == 1) {
                itemOffset = 0;
                hotPosts.clear();
            }
        }
        // After the first load, every request says it came from this screen, including inside the
        // scheme data.
        if (detailLoaded) {
            if (!TextUtils.isEmpty(fromSource)) {
                request_scheme_Data = request_scheme_Data.replace("from=" + fromSource, "from=post");
            }
            request_from = "post";
        }
        // The full-detail flag is only set until the first load succeeds.
        String url = PostDetailEntity.buildPostDetailUrl(request_scheme_Data, !detailLoaded, page, pageSize, onlyMainPost,
                replyFilter, order, itemOffset, request_from, sessionData);
        // The result comes back through showPostDetail or onPostDetailRequestError.
        presenter.loadPostDetail(url, page, order, scrollToTop);
        // Stores the request start time under a preference key.
        PrefUtils.put("api_request_performance_key_post", Long.valueOf(new Date().getTime()));
    }

    /**
     * Flips between all replies and author-only replies, then reloads from the first page of the
     * current order.
     */
    private void switchReplyTab() {
        reportPageStay(System.currentTimeMillis() / 1000L);
        resetRefreshState("click");
        if (mainPostOnly.equals("true")) {
            mainPostOnly = "false";
            onlyMainPost = PostDetailEntity.REPLIES_TYPE_ALL;
        } else {
            mainPostOnly = "true";
            onlyMainPost = PostDetailEntity.REPLIES_TYPE_AUTHOR_ONLY;
        }
        sessionData = getIntent().getStringExtra("sessionData");
        addedCount = 0;
        // Signin posts always reload in descending order.
        if (getClassType() == PostDetailEntity.POST_TYPE_SIGNIN) {
            loadPage(-1, 1, false);
        } else if (orderMode == 0) {
            loadPage(1, orderMode, false);
        } else {
            loadPage(-1, orderMode, false);
        }
    }

    /**
     * Sets replyFilter (1 on, 0 off) before reloading, so the URL carries it.
     */
    private void changeVoteFilter(boolean filter) {
        reportPageStay(System.currentTimeMillis() / 1000L);
        resetRefreshState("click");
        sessionData = getIntent().getStringExtra("sessionData");
        addedCount = 0;
        replyFilter = filter ? 1 : 0;
        if (orderMode == 0) {
            loadPage(1, orderMode, false);
        } else {
            loadPage(-1, orderMode, false);
        }
    }

    /**
     * Reloads from the entry page of the chosen order; orderMode itself only changes once the
     * response arrives.
     */
    public void changeSortOrder(boolean desc) {
        moreMenuShown = false;
        moreLayout.setVisibility(View.GONE);
        reportPageStay(System.currentTimeMillis() / 1000L);
        resetRefreshState("click");
        sessionData = getIntent().getStringExtra("sessionData");
        replySubmitting = false;
        addedCount = 0;
        // Descending starts at page -1 and ascending at page 1.
        if (desc) {
            loadPage(-1, 1, false);
        } else {
            loadPage(1, 0, false);
        }
    }

    /**
     * 流量提醒
     */
    public void showCellularWarning() {
        // For audio posts off Wi-Fi, asks whether to play on mobile data and stores the answer in
        // playMode3G.
        if (audioRoot != null && audioRoot.isAudio() && !isFinishing()) {
            if (!NetworkUtils.isWifi(PostDetailActivity.this)) {
                final AlertDialog dialog = new AlertDialog.Builder(PostDetailActivity.this).create();
                dialog.setMessage("");
                dialog.setButton2("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        dialog.dismiss();
                        // One button accepts (1) and the other declines (-1); both redraw the list
                        // so the adapter can apply the choice.
                        playMode3G = 1;
                        postAdapter.set3GPlayMode(playMode3G);
                        postAdapter.notifyDataSetChanged();
                    }
                });
                dialog.setButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        dialog.dismiss();
                        playMode3G = -1;
                        postAdapter.set3GPlayMode(playMode3G);
                        postAdapter.notifyDataSetChanged();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Off Wi-Fi it asks first and plays only if accepted; on Wi-Fi it toggles playback straight
     * away.
     */
    public void confirmVideoPlayback(final BackgroudMediaPlayerView player) {
        if (mediaEntity == null || mediaEntity.videos == null || mediaEntity.videos.size() == 0) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        // Same choice as showCellularWarning, but accepting also starts the given player.
        if (!NetworkUtils.isWifi(PostDetailActivity.this)) {
            final AlertDialog dialog = new AlertDialog.Builder(PostDetailActivity.this).create();
            dialog.setMessage("当前为非wifi环境，播放视频将消耗你的流量");
            dialog.setButton2("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    dialog.dismiss();
                    playMode3G = 1;
                    postAdapter.set3GPlayMode(playMode3G);
                    postAdapter.notifyDataSetChanged();
                    player.togglePlayPause();
                }
            });
            dialog.setButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    dialog.dismiss();
                    playMode3G = -1;
                    postAdapter.set3GPlayMode(playMode3G);
                    postAdapter.notifyDataSetChanged();
                }
            });
            dialog.show();
        } else {
            player.togglePlayPause();
        }
    }

    /**
     * Clears the loading guard before handling, so the handlers may start another load.
     */
    @Override
    public void showPostDetail(PostDetailEntity postDetailEntity, int page, int order, boolean scrollToTop) {
        isLoading = false;
        handleDetailResponse(postDetailEntity, page, order, scrollToTop);
    }

    /**
     * A failed first load shows a retry page; a failed later page only stops the refresh.
     */
    @Override
    public void onPostDetailRequestError(VolleyError volleyError) {
        isLoading = false;
        refreshAction = -1;
        loadingBar.setVisibility(View.GONE);
        refreshListView.onRefreshComplete();
        if (rootEntity == null) {
            showEmptyView(getString(R.string.post_detail_load_err_retry), true);
        }
    }

    /**
     * Merges one detail response into the screen: the one-time setup, recommendations, items,
     * interaction counters, paging state and scroll position.
     */
    public void handleDetailResponse(PostDetailEntity postDetailEntity, int page, int order, boolean scrollToTop) {
        loadingBar.setVisibility(View.GONE);
        refreshListView.onRefreshComplete();

        // A missing or errored response shows the retry view only if nothing has loaded yet.
        if (postDetailEntity == null || postDetailEntity.isError()) {
            refreshAction = -1;
            if (rootEntity == null) {
                showEmptyView(getString(R.string.post_detail_load_err_retry), true);
            }
            return;
        }

        // Error code 404 shows the not-found page instead of the list.
        if (postDetailEntity.getErrCode() == 404) {
            findViewById(R.id.home_title).setVisibility(View.VISIBLE);
            EmptyPageUtils.showNotFound(postDetailEntity.pic_url, refreshListView.getRefreshableView(), loadingBar);
            return;
        }

        // A deleted root shows a message without retry.
        if (postDetailEntity.rootNonExists()) {
            showEmptyView(getString(R.string.post_deleted_text), false);
            return;
        }

        // Later pages may come without a root; the previous root is kept then.
        if (postDetailEntity.getRoot() != null) {
            rootEntity = postDetailEntity.getRoot();
        }
        // Everything in this block runs once, for the first response that has a root.
        if (!detailLoaded) {

            if (rootEntity == null) {
                showEmptyView(getString(R.string.post_detail_load_err_retry), true);
                return;
            }

            detailLoaded = true;
            classType = postDetailEntity.getClassType();
            fromGroup = postDetailEntity.getFromGroup();
            interaction = postDetailEntity.getInteraction();
            operation = postDetailEntity.getOperation();
            globalInfo = postDetailEntity.getGlobalInfo();
            if (globalInfo != null) {
                reportReasons = globalInfo.reasonList;

                // The server's filter default applies only if onResume restored none.
                if (replyFilter < 0) {
                    replyFilter = globalInfo.getFilterVoteReply();
                }
            }
            // Video posts keep the title hidden here; setupVideoHeader shows it once the header is
            // laid out.
            if (!rootEntity.isVideo()) {
                findViewById(R.id.home_title).setVisibility(View.VISIBLE);
            }

            // The response's class type can turn on signin mode even when the intent didn't.
            if (classType == PostDetailEntity.POST_TYPE_SIGNIN) {
                isSignin = true;
            }
            postAdapter.setListMode(classType);
            if (interaction != null) {
                if (interaction.getAddToFirstInfo() != null) {
                    postAdapter.setAddToFirstInfo(interaction.getAddToFirstInfo());
                }
                if (interaction.shareInfo != null) {
                    shareInfo = interaction.shareInfo;
                    landLoardButton.setVisibility(View.VISIBLE);
                }
                GoldenEgg eggEntity = interaction.goldenEgg;
                if (eggEntity != null && !TextUtils.isEmpty(eggEntity.eggId)) {
                    showGoldenEggView(eggEntity);
                }
                //显示收藏
                favoriteLayout.setVisibility(View.VISIBLE);
            }
            // Group-owner entries are added to the menu and the more button is shown.
            if (operation != null && operation.groupOwnerMenu != null) {
                menuEntities.addAll(postDetailEntity.getOperation().groupOwnerMenu);
                moreButton.setVisibility(View.VISIBLE);
            }
            // Padding runs after the owner entries are added, so the grid rows come out even.
            padMenuEntries();
            replyBar.setVisibility(View.VISIBLE);

            // 匿名
            if (rootEntity.isAnonymous()) {
                replyEditText.setHint(R.string.post_detail_reply_hint_anonymous);
                postAdapter.setLocked(true);
                replyTabView.hideOwnerTab();
            }
            // Resuming deep in a thread flashes the "look here" hint for 1500 ms, except after
            // reports, the gallery or the picture picker.
            if (page > 1 && !resumeAtTop && !reportPending && !pictureOpened && !sendFragment.isPicturePickPending()) {
                lookHereView.setVisibility(View.VISIBLE);
                findViewById(R.id.home_title).setVisibility(View.VISIBLE);
                // A new main-thread Handler hides the hint again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lookHereView.setVisibility(View.GONE);

                    }
                }, 1500L);

            }
            // The hatch info schedules two things: the deep-read message 0 and the energy
            // collector.
            PostDetailEntity.Interaction.HatchGoldenEggInfo egginfo =
                    interaction != null ? interaction.getHatchGoldenEggInfo() : null;
            if (egginfo != null) {
                if (egginfo.getDeepReadMilliSecond() > 0L) {
                    // After the deep-read time, ActivityHandler generates energy for this post.
                    handler.sendEmptyMessageDelayed(0, egginfo.getDeepReadMilliSecond());
                }
                if (egginfo.getEnergyNum() > 0L) {
                    energyCollecter.scheduleShow(egginfo.getDelayMilliSecond());
                }
            }
        }

        PostDetailEntity.Recommend recommend = postDetailEntity.getRecommend();
        if (recommend != null) {
            // When content ads are on, the root gets an ad from the virtual proxy at once; a later
            // AdLoadedEvent can replace it.
            if (recommend.isContentAdOn()) {
                getRootEntity().setNativeAd(AdManager.getInstance().getVirtualProxy().getAd(AdConfig.Area.postcontent));
            }
            replyAdEnabled = recommend.isReplyAdOn();

            postAdapter.setFolderFav(recommend.favoriteFolderRecommend);
            if (!ListUtils.isEmpty(recommend.recommendItems)) {
                recommendList = recommend.recommendItems;
                // With recommend ads on, the list is cut to three items and an ad placeholder is
                // added, so four entries reach the adapter.
                if (recommend.isRecommAdOn()) {
                    // subList is a view of the server list, so the placeholder added next goes
                    // into that list as well.
                    if (recommendList.size() > 3) {
                        recommendList = recommendList.subList(0, 3);
                    }
                    PostDetailEntity.RecommendEntity adBlock = new PostDetailEntity.RecommendEntity();
                    adBlock.itemId = PostDetailEntity.RecommendEntity.ITEM_AD; // 广告占位项
                    recommendList.add(adBlock);

                    String channel = recommend.getRecommAdChannel();
                    // An invalid channel is passed as null.
                    String validChannel = !AdConfig.isChannelValid(channel, recommend.getRecommAdAccessType())
                            ? null : channel;
                    NativeAdModel ad = AdManager.getInstance()
                            .getHomescreenProxy()
                            .loadAdForChannel(AdConfig.Area.postrecomm, recommendList.size(), validChannel,
                                    recommend.getRecommAdAccessType());
                    if (ad != null) {
                        adBlock.setNativeAd(ad);
                    }
                }
                postAdapter.setRecommendList(recommendList);
            }
            // Hot posts are keyed by the position the server gives.
            if (recommend.hotPosts != null) {
                hotPosts.put(recommend.hotPosts.postion, recommend.hotPosts);
            }
        }

        PostDetailEntity.ReplyPage replyPage = postDetailEntity.getReplyPage();
        List<PostDetailBaseItemEntity> list = new ArrayList<>();

        // The root goes first only on ascending page 1 or on the descending entry page -1; other
        // pages carry replies only.
        if (order == 0) {
            if (page == 1) {
                // From now on only pulling for later content is offered.
                pullBothEnabled = false;
                // Page 1 defines which root's audio gets stats.
                audioRoot = rootEntity;

                // The cellular-data prompt shows only for audio roots off Wi-Fi.
                showCellularWarning();

                if (rootEntity.isAudio()) {
                    voice = rootEntity.voices.get(0);
                    replyTabView.bindAudio(StringFormatUtils.formatDurationQuoted(voice.lengthInMillis), audioPlayListener);
                }
                if (recommend != null && recommend.hotReplies != null && recommend.hotReplies.size() > 0) {
                    postAdapter.setReplies(recommend.hotReplies);
                }
                list.add(rootEntity);
            }
        } else if (page == -1) {
            // The descending entry page also starts with the root.
            list.add(rootEntity);
        }

        if (replyPage != null && replyPage.getReplies() != null) {
            list.addAll(replyPage.getReplies());
        }

        // An empty response leaves the page, the order and the items unchanged.
        if (list.size() > 0) {
            currentPage = page;
            orderMode = order;
            appendItems(list);
        }
        updateFilterVotes();
        updateDescMenu();

        // Always overwritten from the current root, so it may become null.
        groupList = rootEntity.groupList;
        // After the first load only the flower, favorite and like infos are replaced; other
        // interaction data from the first response stays.
        if (postDetailEntity.getInteraction() != null) {
            PostDetailEntity.Interaction cInteraction = postDetailEntity.getInteraction();
            if (interaction != null) {
                if (cInteraction.getSendFlowerInfo() != null) {
                    interaction.setSendFlowerInfo(cInteraction.getSendFlowerInfo());
                }
                if (cInteraction.getFavoriteInfo() != null) {
                    interaction.setFavoriteInfo(cInteraction.getFavoriteInfo());
                }
                if (cInteraction.getThumbsUpInfo() != null) {
                    interaction.setThumbsUpInfo(cInteraction.getThumbsUpInfo());
                }
            } else {
                interaction = postDetailEntity.getInteraction();
            }
        }
        // Each counter view is refreshed from the merged interaction.
        if (interaction != null && interaction.getFavoriteInfo() != null) {
            favorited = interaction.getFavoriteInfo().isAttention();
            updateFavoriteView(true);
        }

        // 更新送花信息
        if (interaction != null && interaction.getSendFlowerInfo() != null) {
            flowered = interaction.getSendFlowerInfo().hasSendFlower;
            updateFlowerView();
        }

        // 更新点赞信息
        if (interaction != null && interaction.getThumbsUpInfo() != null) {
            liked = interaction.getThumbsUpInfo().givenThumbsUp;
            updateThumbsUpView();
        }
        updateLikeMenu();
        updateFlowerMenu();
        // The group picker lists the user's groups, leaving out signin groups.
        if (operation != null && operation.myGroupList != null && operation.myGroupList.size() > 0) {
            ArrayList<HashMap<String, Object>> groupItems = new ArrayList<>();
            for (int i = 0; i < operation.myGroupList.size(); i++) {
                // Signin groups are skipped.
                if (!operation.myGroupList.get(i).isSignin) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("", operation.myGroupList.get(i).picUrl);
                    item.put("title", operation.myGroupList.get(i).title);
                    item.put("", operation.myGroupList.get(i).id);
                    groupItems.add(item);
                }
            }
            groupListAdapter = new GroupListAdapter(PostDetailActivity.this, groupItems);
            groupListView.setAdapter(groupListAdapter);
        }
        // Posted so it runs after the list has laid out the new items and the visible range is
        // correct.
        refreshListView.getRefreshableView().post(new Runnable() {
            @Override
            public void run() {
                if (refreshListView.getRefreshableView().getFirstVisiblePosition() >= 0
                        && refreshListView.getRefreshableView().getFirstVisiblePosition() < items.size()
                        && refreshListView.getRefreshableView().getFirstVisiblePosition() < topVisiblePos) {
                    topVisiblePos = refreshListView.getRefreshableView().getFirstVisiblePosition();
                    topVisibleId = items.get(refreshListView.getRefreshableView().getFirstVisiblePosition()).id;
                }

                int lastPosition = refreshListView.getRefreshableView().getLastVisiblePosition();

                // The last visible position is moved back by one, then clamped to the last item:
                // position 12 with 12 items becomes 11.
                if (lastPosition > 0) {
                    lastPosition--;
                }
                if (lastPosition >= items.size()) {
                    lastPosition = items.size() - 1;
                }

                if (lastPosition >= 0 && lastPosition < items.size() && lastPosition > bottomVisiblePos) {
                    bottomVisiblePos = lastPosition;
                    bottomVisibleId = items.get(lastPosition).id;
                }
            }
        });

        // Pull modes depend on order and pullBothEnabled, which this response may have changed.
        setupRefresh();
        if (replyPage != null) {
            updatePageStates(replyPage.getPageInfos());
        }

        // A tab change asked for the list to scroll to the tab.
        if (needsHeaderRefresh) {
            needsHeaderRefresh = false;
            prepareTabScroll();
        }

        // A non-zero position scrolls after layout through scrollToPosition.
        if (pendingScrollPos != 0) {
            scrollToPosition(pendingScrollPos);
        }

        // After prepending an earlier page, selects the first item of the old content: index 10
        // after ten prepended replies, or 11 when page 1 also brought the root.
        if (scrollToPrevPage && currentPage != 1) {
            listView.setSelection(10);
        }

        if (scrollToPrevPage && currentPage == 1) {
            listView.setSelection(11);
        }
        // Explicit scroll-to-top requests win over the earlier selections.
        if (scrollToTop) {
            listView.setSelection(0);
        }
        // All one-shot flags are reset here, so the next load starts clean.
        replySubmitting = false;
        reportPending = false;
        isLoading = false;
        refreshAction = -1;
        scrollToPrevPage = false;
        pictureOpened = false;
        pendingScrollPos = 0;
        refreshAdapter();
        // When the first item is multimedia, background downloads are stopped.
        if (items != null && items.size() > 0 && items.get(0).isMultimedia()) {
            DownLoadManager.getInstance().stopDownLoad();
        }
        // Sends the response's ad report list.
        AdReporter.getInstance().reportAll(postDetailEntity.getAdReportList(), "post");
    }

    /**
     * 显示emptyview
     *
     * @param isAgain 是否是网络请求错误 如果是则点击后重新请求
     */
    private void showEmptyView(String text, final boolean isAgain) {
        // Hides every control that needs a post.
        findViewById(R.id.home_title).setVisibility(View.VISIBLE);
        favoriteLayout.setVisibility(View.GONE);
        landLoardButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        replyBar.setVisibility(View.GONE);

        View empty = refreshListView.getRefreshableView().getEmptyView();
        // Reuses the list's empty view once it exists, so repeat errors only change its text and
        // click action.
        if (empty == null) {
            empty = getLayoutInflater().inflate(R.layout.common_post_deleted, null);
        }
        TextView txtView = (TextView) (empty.findViewById(R.id.common_post_deled_txt));
        if (!TextUtils.isEmpty(text)) {
            txtView.setText(text);
        }
        empty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAgain) {
                    retryLoad();
                }
            }
        });
        // Attaches the view only the first time.
        if (refreshListView.getRefreshableView().getEmptyView() == null) {
            refreshListView.getRefreshableView().setEmptyView(empty);
        }
    }

    /**
     * Sets pendingScrollPos to the row just past the tab: 2 when a root and replies are shown,
     * otherwise 1.
     */
    private void prepareTabScroll() {
        if (postAdapter.hasRootItem()) {
            if (postAdapter.getCount() > 1) {
                pendingScrollPos = 1;
            } else {
                pendingScrollPos = 0;
            }
        } else {
            pendingScrollPos = 0;
        }
        pendingScrollPos++;
    }

    /**
     * Does nothing when the position is past the end; otherwise the selection is posted so it runs
     * after the current layout.
     */
    private void scrollToPosition(final int pos) {
        if (pos < listView.getCount()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(pos);
                }
            }, 0L);
        }
    }

    /**
     * Merges a response's items into the shared list, based on refreshAction, orderMode and
     * whether a reply was just submitted.
     */
    public void appendItems(List<PostDetailBaseItemEntity> list) {
        switch (refreshAction) {
            case -1:
            case 2:
            case 3:
                // Plain loads and automatic bottom loads: descending either replaces the top page
                // in place or appends.
                if (orderMode == 1) {
                    // After a reply in descending order, only a refresh of the top page is merged.
                    if (replySubmitting) {
                        int lastPageNo = pageStates.get(0).getPageNo();
                        int count = pageStates.get(0).getCount();
                        if (newPageNum == lastPageNo) {
                            // Removes the top page's count replies just after the root: for a full
                            // page, the item at index 1 is removed ten times, then the new list
                            // goes in at index 1.
                            for (int i = 1; i <= count; i++) {
                                items.remove(1);
                            }
                            addedCount = addedCount - count;
                            items.addAll(1, list);
                            addedCount = addedCount + list.size();
                        }
                    } else {
                        // The descending entry page replaces everything and scrolls to the top.
                        if (currentPage == -1) {
                            items.clear();
                            addedCount = 0;
                            items.addAll(list);
                            scrollToPosition(0);
                        } else {
                            items.addAll(list);
                        }
                        addedCount = addedCount + list.size();
                    }
                } else if (replySubmitting) {
                    // After a reply in ascending order: page 1 replaces everything, and a short
                    // last page is replaced from the end.
                    pageStates.get(1).getPageNo();
                    int count = pageStates.get(1).getCount();
                    if (currentPage == 1) {
                        items.clear();
                        addedCount = 0;
                    } else if (count < 10) {
                        // Removes as many trailing items as the smaller of the last page's count
                        // and the new list size: 6 old with 7 new removes 6, then the 7 are
                        // appended.
                        for (int i = list.size() - 1; i >= 0 && count > 0; i--, count--) {
                            items.remove(items.size() - 1);
                            addedCount--;
                        }
                    }
                    items.addAll(list);
                    addedCount = addedCount + list.size();
                } else {
                    // Plain ascending loads clear on page 1 and scroll to the top; later pages are
                    // appended.
                    if (currentPage == 1) {
                        items.clear();
                        addedCount = 0;
                        scrollToPosition(0);
                    }
                    items.addAll(list);
                    addedCount = addedCount + list.size();
                }
                // Ads are filled only from where this batch starts.
                insertAds(addedCount - list.size());
                break;
            // Pull for earlier content: ascending prepends the page, descending replaces the list.
            case 0:
                if (orderMode == 0) {
                    items.addAll(0, list);
                    break;
                }
                if (orderMode == 1) {
                    items.clear();
                    items.addAll(list);
                }
                break;
            // Pull for later content: page 1 replaces everything, and a short last page is
            // replaced before appending.
            case 1:
                if (currentPage == 1) {
                    items.clear();
                    addedCount = 0;
                } else {
                    // The removal loop walks backwards from the end, once per reply on the old
                    // short page.
                    int oldPageCount = pageStates.get(1).getCount();
                    if (oldPageCount < 10) {
                        int pos = items.size() - 1;
                        for (int i = 0; i < oldPageCount; i++) {
                            items.remove(pos);
                            addedCount--;
                            pos--;
                        }
                    }
                }
                items.addAll(list);
                addedCount = addedCount + list.size();
                insertAds(addedCount - list.size());
                break;
            default:
                break;
        }

        // When the root ended up second, the entry ahead of it is dropped so the root leads the
        // list.
        if (items.size() > 1 && items.get(1).isRoot()) {
            items.remove(0);
        }
    }

    /**
     * Lets the native ad proxy insert reply ads into items from oldCount onward, when reply ads
     * are on and the activity isn't finishing.
     */
    private void insertAds(int oldCount) {
        if (replyAdEnabled && !isFinishing()) {
            AdManager.getInstance()
                    .getNativeProxy()
                    .fillAds(items, oldCount, AdConfig.Area.detail);
        }
    }

    /**
     * Records which pages the two slots hold after a response; empty page info leaves them
     * unchanged.
     */
    public void updatePageStates(List<PostDetailEntity.PageInfo> pageInfos) {
        if (pageInfos == null || pageInfos.size() == 0) {
            return;
        }
        if (orderMode == 0) {
            switch (refreshAction) {
                // A plain ascending load puts the same single page into both slots.
                case -1:
                    pageStates.get(0).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(0).setCount(pageInfos.get(0).count);
                    pageStates.get(1).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(1).setCount(pageInfos.get(0).count);
                    break;
                // Prepending moves only the top slot.
                case 0:
                    pageStates.get(0).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(0).setCount(pageInfos.get(0).count);
                    break;
                // Each kind of later-content load (pull, ascending auto-load, descending
                // auto-load) moves only the bottom slot.
                case 1:
                    pageStates.get(1).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(1).setCount(pageInfos.get(0).count);
                    break;
                case 2:
                    pageStates.get(1).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(1).setCount(pageInfos.get(0).count);
                    break;
                case 3:
                    pageStates.get(1).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(1).setCount(pageInfos.get(0).count);
                    break;
                default:
                    break;
            }
        } else {
            // The descending entry page may report two pages, which fill slots 0 and 1 in order.
            if (currentPage == -1) {
                for (int i = 0; i < pageInfos.size(); i++) {
                    pageStates.get(i).setPageNo(pageInfos.get(i).pageNo);
                    pageStates.get(i).setCount(pageInfos.get(i).count);
                }
                // With a single page, the bottom slot copies the top one.
                if (pageInfos.size() == 1) {
                    pageStates.get(1).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(1).setCount(pageInfos.get(0).count);
                }
            } else {
                // A reply refresh updates the top slot; other descending loads update the bottom
                // slot.
                if (replySubmitting) {
                    pageStates.get(0).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(0).setCount(pageInfos.get(0).count);
                } else {
                    pageStates.get(1).setPageNo(pageInfos.get(0).pageNo);
                    pageStates.get(1).setCount(pageInfos.get(0).count);
                }
            }
        }
    }

    /**
     * Sets the pull directions and handlers for the current order, then the scroll listener that
     * drives paging, visibility tracking and header effects.
     */
    private void setupRefresh() {
        // Both directions are offered only in ascending order before page 1 has been seen.
        if (orderMode == 0 && pullBothEnabled) {
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

                @Override
                public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                    String label = "" + DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    reportPageStay(System.currentTimeMillis() / 1000L);
                    resetRefreshState("click");
                    // A pull is ignored while another load or refresh is running.
                    if (refreshAction == -1 && !isLoading) {
                        refreshAction = 0;
                        loadPreviousPage();
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                    if (refreshAction == -1 && !isLoading) {
                        refreshAction = 1;
                        loadNextPage();
                    }
                }

            });
        } else {
            // Ascending order after page 1: only pulling from the end, for later pages.
            if (orderMode == 0) {
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

                refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        if (refreshAction == -1 && !isLoading) {
                            refreshAction = 1;
                            loadNextPage();
                        }
                    }
                });
            } else if (orderMode == 1) {
                // Descending: only pulling from the start, which reloads the entry page.
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        String label = "" + DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                        if (refreshAction == -1 && !isLoading) {
                            refreshAction = 0;
                            loadPreviousPage();
                        }
                    }
                });
            }

        }
        // A proxy listener, because the pull-to-refresh view keeps its own scroll listener.
        refreshListView.setProxyScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                PostDetailActivity.this.scrollState = scrollState;
                if (primaryPositionListener != null) {
                    primaryPositionListener.onPositionChanged(scrollState);
                }
                if (secondaryPositionListener != null) {
                    secondaryPositionListener.onPositionChanged(scrollState);
                }
                // Tells the image loader the scroll state.
                ImageLoader.getInstance().onAppStateChanged(scrollState);
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollDirection = 0;
                        // Saved for onPause's scroll key.
                        savedFirstPosition = listView.getFirstVisiblePosition();
                        // Widens the tracked visible range and remembers the edge item ids for the
                        // stay report.
                        if (view.getFirstVisiblePosition() < items.size() && view.getFirstVisiblePosition() < topVisiblePos) {
                            topVisiblePos = view.getFirstVisiblePosition();
                            topVisibleId = items.get(view.getFirstVisiblePosition()).id;
                        }
                        // The same one-back adjustment as in handleDetailResponse.
                        int lastPosition = view.getLastVisiblePosition();
                        if (lastPosition > 0) {
                            lastPosition--;
                        }
                        if (lastPosition >= 0 && lastPosition < items.size() && lastPosition > bottomVisiblePos) {
                            bottomVisiblePos = lastPosition;
                            bottomVisibleId = items.get(lastPosition).id;
                        }

                        View firstVisibleChildView = listView.getChildAt(0);
                        // No child means a top offset of 0.
                        savedTop = (firstVisibleChildView == null ? 0 : firstVisibleChildView.getTop());
                        if (!isLoading) {
                            lookHereView.setVisibility(View.GONE);
                        }
                        // Reaching the last row starts automatic paging, unless a load or pull for
                        // later content is already running.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            if (!isLoading && refreshAction != 1) {
                                if (orderMode == 0) {
                                    int pageNo = pageStates.get(1).getPageNo();
                                    // Ascending loads the next page only when the bottom page is
                                    // full (10 replies).
                                    if (pageStates.get(1).getCount() >= 10) {
                                        refreshAction = 2;
                                        sessionData = getIntent()
                                                .getStringExtra("sessionData");
                                        loadPage(pageNo + 1, orderMode, false);
                                    }

                                } else {
                                    int pageNo = pageStates.get(1).getPageNo();

                                    // Descending loads the next lower page number when the bottom
                                    // page is full and that number is at least 1: bottom page 5
                                    // with 10 replies loads page 4.
                                    if (pageStates.get(1).getCount() == 10 && pageNo - 1 >= 1) {
                                        refreshAction = 3;
                                        sessionData = getIntent()
                                                .getStringExtra("sessionData");
                                        loadPage(pageNo - 1, orderMode, false);
                                    }
                                }

                            }
                        }

                        updateReplyTabVisibility();
                        updateHeaderAlpha(view, listView.getFirstVisiblePosition());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // On every scroll step it moves the tab, the floating player and the header
                // effects.
                updateReplyTabByRange(firstVisibleItem, visibleItemCount + firstVisibleItem - 1);
                updateFloatingPlayer(firstVisibleItem);
                updateHeaderAlpha(view, firstVisibleItem - 1);
            }
        });

    }

    /**
     * The adapter registers these two listeners to receive scroll-state changes.
     */
    public void setPrimaryPositionListener(PostDetailAdapter.OnPositionChangedListener l) {
        primaryPositionListener = l;
    }

    public void setSecondaryPositionListener(PostDetailAdapter.OnPositionChangedListener l) {
        secondaryPositionListener = l;
    }

    /**
     * Moves the video into the floating player once the video row scrolls out; it needs a known
     * video height.
     */
    public void updateFloatingPlayer(final int firstVisibleItem) {
        if (postAdapter == null || videoItemHeight == 0) {
            return;
        }

        View itemView = listView.getChildAt(0);
        // How far the first visible row has scrolled above the top, in pixels.
        int scrollDistance = -(itemView != null ? itemView.getTop() : 0);

        if (firstVisibleItem > 1) {
            showFloatingPlayer();
        } else if (scrollDistance >= videoItemHeight) {
            showFloatingPlayer();
        } else {
            hideFloatingPlayer();
        }
    }

    /**
     * Makes the given player view the inline one and prepares the floating and fullscreen views
     * with the video's thumbnail and size.
     */
    private void bindVideo(BaseMediaEntity media, BackgroudMediaPlayerView view) {
        if (media == null) {
            return;
        }
        mediaEntity = media;
        inlinePlayer = view;
        backgroundPlayer = view.getBackgroundMediaPlayer();
        floatingPlayer.setVisibility(View.GONE);
        String thumbPic = media.videos.get(0).thumbPic;
        // With no thumbnail, a bundled drawable URI is used.
        if (TextUtils.isEmpty(thumbPic)) {
            thumbPic = ImageUtils.getDrawableUri(R.drawable.record_default_bg_show);
        }
        floatingPlayer.showPreviewImage(thumbPic);
        floatingPlayer.setThumbnail(thumbPic);
        floatingPlayer.setUiType(BackgroudMediaPlayerView.UI_TYPE_THUMB_ONLY);
        floatingPlayer.setVideoSize(media.videos.get(0).width, media.videos.get(0).height);
        floatingPlayer.setvWidth(mediaEntity.videos.get(0).width);
        floatingPlayer.setvHeight(mediaEntity.videos.get(0).height);
        floatingPlayer.setFullScreenOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterFullscreen(BackgroudMediaPlayerView.UI_TYPE_THUMB_ONLY);
            }
        });
        fullscreenPlayer.setVisibility(View.GONE);
        fullscreenPlayer.showPreviewImage(thumbPic);
        fullscreenPlayer.setThumbnail(thumbPic);
        fullscreenPlayer.setUiType(BackgroudMediaPlayerView.UI_TYPE_FULL_CONTROLS);
        fullscreenPlayer.setFullScreenOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFullscreen();
            }
        });
        // May ask about mobile data before playing.
        confirmVideoPlayback(view);
    }

    public void resizeFullscreenPlayer(BaseMediaEntity entity) {
        int h = (int) ScreenUtils.getScreenWidth();
        int w = (int) (ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fullscreenPlayer.getLayoutParams();
        lp.width = w;
        lp.height = h;

        if (fullscreenPlayer != null) {
            fullscreenPlayer.setPivotX(0.0F);
            fullscreenPlayer.setPivotY(0.0F);
            // For landscape video the view is sized with the screen's height and width swapped,
            // rotated 90° about its top-left corner and shifted right by the screen width, so it
            // fills the screen sideways. On a 1080x1920 screen with a 60 px status bar: 1860x1080,
            // x = 1080.
            fullscreenPlayer.setRotation(90.0F);
            fullscreenPlayer.setX(h);
            fullscreenPlayer.setvWidth(entity.videos.get(0).width);
            fullscreenPlayer.setvHeight(entity.videos.get(0).height);
        }
    }

    public void updateFullscreenSize(BaseMediaEntity entity) {
        if (fullscreenPlayer != null) {
            fullscreenPlayer.setvWidth(entity.videos.get(0).width);
            fullscreenPlayer.setvHeight(entity.videos.get(0).height);
        }
    }

    /**
     * Moves the shared player into the fullscreen view and hides the normal layout; swipe-back is
     * off until exitFullscreen.
     */
    public void enterFullscreen(int uiType) {
        setSwipeBackEnable(false);
        InnerNotifyHelper.dismissInnerDialogQuietly();
        EventReporter.reportEventLabel(JcnApplication.getContext(), "video_fullscreen", "full");

        fullscreenPlayer.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);
        // Sizing happens once: wider-than-tall videos rotate, others only update their size.
        if (!fullscreenAdjusted) {
            if (mediaEntity.videos.get(0).width > mediaEntity.videos.get(0).height) {
                resizeFullscreenPlayer(mediaEntity);
            } else {
                updateFullscreenSize(mediaEntity);
            }
            fullscreenAdjusted = true;
        }

        // The player is taken from whichever view currently holds it.
        if (activePlayerMode == BackgroudMediaPlayerView.UI_TYPE_NORMAL) {
            fullscreenPlayer.attachMediaPlayer(backgroundPlayer, inlinePlayer, mediaCallback);
        } else if (activePlayerMode == BackgroudMediaPlayerView.UI_TYPE_THUMB_ONLY) {
            fullscreenPlayer.attachMediaPlayer(backgroundPlayer, floatingPlayer, mediaCallback);
        }
    }

    /**
     * Gives the player back to the view it came from and turns swipe-back on again.
     */
    public void exitFullscreen() {
        setSwipeBackEnable(true);
        EventReporter.reportEventLabel(JcnApplication.getContext(), "video_fullscreen", "recover");
        fullscreenPlayer.setVisibility(View.GONE);
        rootLayout.setVisibility(View.VISIBLE);

        if (activePlayerMode == BackgroudMediaPlayerView.UI_TYPE_NORMAL) {
            inlinePlayer.attachMediaPlayer(backgroundPlayer, fullscreenPlayer, mediaCallback);
        } else if (activePlayerMode == BackgroudMediaPlayerView.UI_TYPE_THUMB_ONLY) {
            floatingPlayer.attachMediaPlayer(backgroundPlayer, fullscreenPlayer, mediaCallback);
        }
    }

    /**
     * Fullscreen counts as active while the fullscreen view is visible.
     */
    private boolean isVideoFullscreen() {
        return fullscreenPlayer != null && fullscreenPlayer.getVisibility() == View.VISIBLE;
    }

    /**
     * Golden egg notices are held back during fullscreen video or while the more menu is open.
     */
    @Override
    public boolean isNotDisplayGoldEggNotify() {
        if (isVideoFullscreen()) {
            return true;
        }

        if (isMoreMenuShown()) {
            return true;
        }

        return super.isNotDisplayGoldEggNotify();
    }

    /**
     * In-app notifications are held back during fullscreen video.
     */
    @Override
    protected boolean isShowInnerNotification() {
        if (isVideoFullscreen()) {
            return false;
        }
        return super.isShowInnerNotification();
    }

    /**
     * Needs an inline player that owns a media player; once active, further calls do nothing until
     * hideFloatingPlayer.
     */
    public void showFloatingPlayer() {
        if (inlinePlayer != null && inlinePlayer.getBackgroundMediaPlayer() != null && !floatPlayerActive) {
            floatingPlayer.setVisibility(View.VISIBLE);
            floatingPlayer.setIs3Gplay(playMode3G);
            floatPlayerActive = true;
            floatingPlayer.attachMediaPlayer(backgroundPlayer, inlinePlayer, mediaCallback);
            activePlayerMode = BackgroudMediaPlayerView.UI_TYPE_THUMB_ONLY;
        }
    }

    /**
     * Hands the player back to the inline view.
     */
    public void hideFloatingPlayer() {
        if (floatPlayerActive) {
            floatPlayerActive = false;
            floatingPlayer.setVisibility(View.GONE);
            inlinePlayer.attachMediaPlayer(backgroundPlayer, floatingPlayer, mediaCallback);
            activePlayerMode = BackgroudMediaPlayerView.UI_TYPE_NORMAL;
        }
    }

    /**
     * Jumps to the top of the thread, first bringing the video back inline.
     */
    public void onClickFloatTopButton(View v) {
        hideFloatingPlayer();
        if (refreshListView == null || refreshListView.getRefreshableView() == null || items == null || items.isEmpty()) {
            return;
        }

        // 没有根帖时重新加载第一页
        if (!postAdapter.hasRootItem()) {
            // Without the root in the list, page 1 is loaded and scrolled to.
            loadFirstPage(true);
        } else {
            refreshListView.getRefreshableView().setSelection(0);
            // When the list is idle no scroll callback will come, so the header is reset directly.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                applyHeaderScroll(0, 0);
            }
        }
    }

    /**
     * Runs the range check with the list's current first and last visible positions.
     */
    private void updateReplyTabVisibility() {
        updateReplyTabByRange(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());
    }

    /**
     * 根据可见范围挂载回复 tab
     **/
    private void updateReplyTabByRange(int firstVisible, int lastVisible) {
        // Moves the reply tab between its in-list parent (tabParentView) and the pinned container,
        // based on the visible range and scroll direction. With a root the tab row is position 2,
        // without one position 1.
        if (postAdapter.hasRootItem()) {
            // Scrolling up: the tab goes back into the list when it reaches the last visible row,
            // or is pinned when it reaches the first.
            if (scrollDirection > 0) {
                if (lastVisible == 2) {
                    if (tabParentView != null && tabParentView.getChildCount() == 0) {
                        attachReplyTab(tabParentView);
                    }
                } else if (firstVisible == 2) {
                    if (replyTabContainer.getChildCount() == 0) {
                        attachReplyTab(replyTabContainer);
                    }
                }
            } else if (scrollDirection < 0) {
                // Scrolling down: the tab returns to the list when position 1 comes to the top.
                if (firstVisible == 1) {
                    if (tabParentView != null && tabParentView.getChildCount() == 0) {
                        attachReplyTab(tabParentView);
                    }
                }
            } else {
                // At rest: in the list when its row is visible, pinned when scrolled past,
                // otherwise removed from the pinned container.
                if (firstVisible <= 1 && lastVisible >= 2) {
                    if (tabParentView != null && tabParentView.getChildCount() == 0) {
                        attachReplyTab(tabParentView);
                    }

                } else if (firstVisible >= 2) {
                    if (replyTabContainer.getChildCount() == 0) {
                        attachReplyTab(replyTabContainer);
                    }

                } else {
                    // The tab is removed only from the pinned container, not from an in-list
                    // parent.
                    ViewGroup parent = (ViewGroup) replyTabView.getParent();
                    if (parent != null && parent.getId() == R.id.post_detail_reply_tab) {
                        parent.removeView(replyTabView);
                    }
                }
            }
        } else {

            // Without a root, the same rules apply with position 1 as the boundary.
            if (scrollDirection > 0) {
                if (firstVisible >= 1) {
                    if (replyTabContainer.getChildCount() == 0) {
                        attachReplyTab(replyTabContainer);
                    }
                }

            } else if (scrollDirection < 0) {
                if (firstVisible < 1) {
                    if (tabParentView != null && tabParentView.getChildCount() == 0) {
                        attachReplyTab(tabParentView);
                    }
                }
            } else {
                if (firstVisible < 1) {
                    if (tabParentView != null && tabParentView.getChildCount() == 0) {
                        attachReplyTab(tabParentView);
                    }
                } else if (firstVisible >= 1) {
                    if (replyTabContainer.getChildCount() == 0) {
                        attachReplyTab(replyTabContainer);
                    }
                }
            }
        }
    }

    /**
     * Re-parents the single reply tab view into the container; a null container is ignored.
     */
    private void attachReplyTab(ViewGroup container) {
        if (container == null) {
            return;
        }
        // For audio posts, the audio bar shows only in the pinned container.
        if (rootEntity != null && rootEntity.isAudio()) {
            refreshAudioPlayState();
            if (container.getId() == R.id.post_detail_reply_tab) {
                replyTabView.setAudioActionBarVisibility(View.VISIBLE);
            } else {
                replyTabView.setAudioActionBarVisibility(View.GONE);
            }

        }

        // A view can have only one parent, so it is detached before being added elsewhere.
        ViewGroup parent = (ViewGroup) replyTabView.getParent();
        if (parent == null) {
            container.addView(replyTabView);
        } else if (parent != container) {
            parent.removeView(replyTabView);
            container.addView(replyTabView);
        }
    }

    /**
     * Syncs the tab only when the player's current source is this post's voice.
     */
    private void refreshAudioPlayState() {
        if (voice == null || !AudioPlayer.getInstance().isCurrent(voice.content)) {
            return;
        }
        replyTabView.setAudioPlayButton(AudioPlayer.getInstance().isPlaying());
        replyTabView.setAudioProgress(AudioPlayer.getInstance().getProgress());
        AudioPlayer.getInstance().setProgressListener(playProgressListener);
    }

    /**
     * Sends the composed reply through the send presenter, at most once every 3 seconds.
     */
    private void sendReply() {
        if (isShielded()) {
            showBansWarningToast();
            return;
        }
        // 两次发送间隔需超过3秒
        if (System.currentTimeMillis() - lastSubmitTime > 3000L) {
            // A send at t and another at t + 2500 ms: the second is refused.
            lastSubmitTime = System.currentTimeMillis();
            sendPresenter.send();
        } else {
            DialogUtils.showToast("您回复频率过快，请稍后再试");
        }
    }

    /**
     * Clears the saved draft and collapses the input.
     */
    public void onReplyComplete() {
        CacheUtils.getInstance().clearDraft(PostDetailActivity.this);
        sendFragment.closePanels();
        hideInputBar();
    }

    /**
     * Hides the keyboard, panels, input and overlay.
     */
    public void hideInputBar() {
        KeyboardUtils.hideKeyboard(replyEditText, mContext);
        sendFragment.setPanelVisibility(View.GONE);
        sendFragment.setInputVisibility(View.GONE);
        hideView.setVisibility(View.GONE);
        replyEditText.setMaxLines(1);
    }

    /**
     * Runs only for replies to a reply: returns the parent id and marks the reply target as
     * replied.
     */
    private void onReplySent(boolean replyToReply) {
        if (!replyToReply) {
            return;
        }
        Intent intent = getIntent();
        // msgPostId was set from parentId just before it was cleared.
        intent.putExtra("msgPostId", !TextUtils.isEmpty(msgPostId) ? Long.parseLong(msgPostId) : 0L);
        setResult(RESULT_OK, intent);
        replyTarget.setReplied(true);
        refreshAdapter();
    }

    /**
     * Opens the share menu; onResume checks the share result later.
     */
    private void shareDetail(int shareType) {
        if (rootEntity != null && shareInfo != null) {
            pauseMediaPlayback();
            // The entity is kept in pendingShareInfo so onResume can report the outcome.
            ShareInfoEntity entity = pendingShareInfo = ShareInfoEntity.ShareInfo.copyShareinfo(shareInfo)
                    .convertToShareEntity(shareType, "post", String.valueOf(postId));
            boolean isAudio = rootEntity != null && rootEntity.isAudio() || isSignin;
            shareListener = new ShareClickListener(this, entity, isAudio, ShareHelper.defaultListener());
            DialogUtils.showShareMenu(this, shareListener);
        }
    }

    /**
     * Reads the post id and options from a scheme URI, or builds the request query from the intent
     * extras.
     */
    private void parseScheme() {
        SchemeInfoEntity schemeInfoEntity = (SchemeInfoEntity) this
                .getIntent().getSerializableExtra(schemeIntentKey);

        if (schemeInfoEntity != null) {
            try {
                // A non-numeric id requests finish(); the rest of the method still runs.
                postId = Long.parseLong(getIntentTitle(
                        schemeInfoEntity.requestUri, "postId"));
            } catch (NumberFormatException e) {
                finish();
            }
            String type = getIntentTitle(schemeInfoEntity.requestUri, "type");
            fromSource = getIntentTitle(schemeInfoEntity.requestUri, "from");
            if ("signin".equals(type)) {
                isSignin = true;
            } else {
                isSignin = false;
            }
            // The remaining URI is kept as request_scheme_Data for loadPage.
            request_scheme_Data = schemeInfoEntity.requestUri.replace("postId",
                    "");
        } else {
            // Without a scheme, the group id comes from the "tigidfg" long extra, then the
            // "banner_groupid" string, and otherwise "0".
            int bannerPos = getIntent().getIntExtra("banner_pos", 0);
            long groupId = getIntent().getLongExtra("tigidfg", -1L);
            String groupIdStr;
            if (groupId <= 0L) {
                groupIdStr = getIntent().getStringExtra("banner_groupid");
            } else {
                groupIdStr = String.valueOf(groupId);
            }
            if (TextUtils.isEmpty(groupIdStr)) {
                groupIdStr = "0";
            }
            // Post 88 with no group and banner position 0 gives "&id=88&fromGroupId=0&pos=0".
            request_scheme_Data = String.format(
                    "&id=%s&fromGroupId=%s&pos=%s", postId, groupIdStr, bannerPos);
        }
    }

    /**
     * Opens the image gallery at the given index under request code 300.
     */
    public void openGallery(String[] urls, int index) {
        Intent intent = new Intent(this, GalleryUrlActivity.class);
        intent.putExtra("urls", urls);
        intent.putExtra("item", index);
        navigatingAway = true;
        startActivityForResult(intent, 300);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Builds one button per report reason; tapping one sends the report with that reason.
     */
    public void showReportDialog(final long reportId, final long userId, final String session, final long rootId,
                                 final int type, final PostDetailBaseItemEntity item) {
        reportDialog = new BottomButtonDialog(this);
        List<ReportReason> reasons = reportReasons;
        if (reasons != null && reasons.size() > 0) {
            for (int i = 0; i < reportReasons.size(); i++) {
                final ReportReason reason = reportReasons.get(i);
                // Each button captures its own reason.
                reportDialog.addButton(R.color.red_button_report_diglog, "" + reason.content, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.reportPost(reportId, userId, session, rootId, type, item, reason);
                    }
                });
            }
        }
        // The last button closes the dialog and clears parentId.
        reportDialog.addButton(R.color.grey_button_report_diglog, "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentId = "";
                reportDialog.dismiss();
            }
        });
        reportDialog.setCanceledOnTouchOutside(true);
        reportDialog.show();
    }

    /**
     * Closes the dialog and, on success, marks the post or reply with status -4, which
     * updateReportMenu and reportPost treat as already reported.
     */
    @Override
    public void showReportResult(JSONObject jsonObject, PostDetailBaseItemEntity entity) {
        if (reportDialog != null) {
            reportDialog.dismiss();
        }
        if (jsonObject != null) {
            parentId = "";
            if (jsonObject.optInt("errcode") == 0) {
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                // A null entity means the root post was reported.
                if (entity == null) {
                    rootEntity.status = -4;
                } else {
                    entity.status = -4;
                }
                refreshAdapter();
            } else {
                String s = jsonObject.optString("errMessage");
                String msg = TextUtils.isEmpty(s) ? "" : s;
                ToastUtils.showToast(mContext, msg);
            }
        }
    }

    /**
     * Retry from the empty view: reloads page 1 without scrolling.
     */
    private void retryLoad() {
        loadFirstPage(false);
    }

    /**
     * Clears isLoading first, so this load runs even when another request is marked as running.
     */
    private void loadFirstPage(boolean scrollToTop) {
        isLoading = false;
        loadPage(1, orderMode, scrollToTop);
    }

    /**
     * Forces a reload from the entry page of the current order and scrolls to the top.
     */
    private void reloadAll() {
        isLoading = false;
        if (orderMode == 1) {
            loadPage(-1, orderMode, true);
        } else {
            loadPage(1, orderMode, true);
        }
    }

    /**
     * Handles the user pick, folder creation and login or profile returns; results that aren't OK
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from anywhere except the gallery starts a new stay window labelled "return".
        if (!pictureOpened) {
            resetRefreshState("return");
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        // 1001 inserts the picked user into the reply and reopens the keyboard.
        if (requestCode == 1001) {
            if (data != null) {
                User user = (User) data.getSerializableExtra("");
                replyEditText.insertAtUser(user);
                sendFragment.openKeyboardInput();
            }
        } else if (requestCode == 3010) {
            if (data != null) {
                FolderModel folder = (FolderModel) data.getSerializableExtra("bean");
                favoriteRequest(0, rootEntity.id, "top", folder);
            }
        } else if (requestCode == 3001 || requestCode == 3002) {
            // 3001 and 3002 reload only if the user is now logged in with a complete profile.
            if (UserSession.isLoggedIn() && UserSession.isProfileComplete()) {
                reloadAll();
                setResult(RESULT_OK);
            }
        }
        pictureOpened = false;
    }

    /**
     * The back key closes overlays one at a time: upload, panel, input, fullscreen; only then does
     * it leave the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each earlier branch consumes the key by returning true.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (uploadLayout.getVisibility() == View.VISIBLE) {
                if (sendPresenter != null) {
                    sendPresenter.cancel();
                }
                return true;
            }
            if (sendFragment.getPanelVisibility() == View.VISIBLE) {
                sendFragment.closePanels();
                sendFragment.setInputVisibility(View.GONE);
                hideView.setVisibility(View.GONE);
                replyEditText.setMaxLines(1);
                return true;
            }
            if (sendFragment.getInputVisibility() == View.VISIBLE) {
                sendFragment.setInputVisibility(View.GONE);
                hideView.setVisibility(View.GONE);
                replyEditText.setMaxLines(1);
                return true;
            }
            if (fullscreenPlayer.getVisibility() == View.VISIBLE) {
                exitFullscreen();
                return true;
            }
            // handleBack starts the save-and-finish flow, and the key still goes on to the
            // superclass.
            handleBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes input, then lets CacheUtils save any draft and finish, toasting any message it
     * returns.
     */
    public void handleBack() {
        KeyboardUtils.hideKeyboard(replyEditText, mContext);
        sendFragment.closePanels();
        sendFragment.setInputVisibility(View.GONE);
        CacheUtils.getInstance().saveAndFinish(this, false, new CacheUtils.StatusCallback() {
            @Override
            public void onMessage(String message) {
                ToastUtils.showSuccessToast(PostDetailActivity.this, message);
            }
        });
    }

    @Override
    protected void initHeader() {
        ((LinearLayout) findViewById(R.id.activity_group_detail_top_more_operator)).setVisibility(View.VISIBLE);
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    /**
     * The send button and the like layout share one spot in the bar, so exactly one is visible.
     */
    private void setSendButtonVisible(boolean visible) {
        if (visible) {
            likeLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            likeLayout.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the like icons and counters for the bottom bar and the video overlay.
     */
    private void updateThumbsUpView() {

        if (liked) {
            likeNumText.setTextColor(getResources().getColor(R.color.has_thumb_num_color));
            userLikeButton.setBackgroundResource(R.drawable.ltj_dianzan_yd);
            Drawable videoUserLikeBtnDrawable = getResources().getDrawable(R.drawable.ltj_sp_yizan);
            videoUserLikeBtnDrawable.setBounds(0, 0, videoUserLikeBtnDrawable.getMinimumWidth(), videoUserLikeBtnDrawable.getMinimumHeight());
            videoLikeButton.setCompoundDrawables(null, videoUserLikeBtnDrawable, null, null);
        } else {
            likeNumText.setTextColor(getResources().getColor(R.color.user_name));
            userLikeButton.setBackgroundResource(R.drawable.ltj_dianzan_wd);
            Drawable videoUserLikeBtnDrawable = getResources().getDrawable(R.drawable.ltj_sp_zan);
            videoUserLikeBtnDrawable.setBounds(0, 0, videoUserLikeBtnDrawable.getMinimumWidth(), videoUserLikeBtnDrawable.getMinimumHeight());
            videoLikeButton.setCompoundDrawables(null, videoUserLikeBtnDrawable, null, null);
        }
        // Positive counts are formatted; zero or negative counts clear the text.
        int number = getThumbsUpCount();
        if (number > 0) {
            likeNumText.setText(StringFormatUtils.formatCount(number));
            videoLikeButton.setText(StringFormatUtils.formatCount(number));
        } else if (number > 9999) {
            likeNumText.setText("9999+");
            videoLikeButton.setText("9999+");
        } else {
            likeNumText.setText("");
            videoLikeButton.setText("");
        }
    }

    /**
     * When not favorited, the icon is re-themed for the current header position, so it matches the
     * video overlay.
     */
    private void updateFavoriteView(boolean isFirst) {
        if (favorited) {
            favoriteIcon.setBackgroundResource(R.drawable.ltj_shoucang_yd);
        } else {
            favoriteIcon.setBackgroundResource(R.drawable.ltj_shoucang_wd);
            // The unfavorited icon depends on the scroll position.
            updateIconStateFromScroll(listView.getFirstVisiblePosition());
        }
        if (getFavoriteCount() > 0) {
            favoriteText.setText(StringFormatUtils.formatCount(getFavoriteCount()));
        } else {
            favoriteText.setText("");
        }
    }

    /**
     * Plays the animation for the state being left: 0 while not yet favorited, 1 while favorited.
     */
    public void updateFavoriteIcon() {
        if (!favorited) {
            LikeAnimHelper.getInstance().playLikeAnimation(favoriteIcon, 0, null, null);
        } else {
            LikeAnimHelper.getInstance().playLikeAnimation(favoriteIcon, 1, null, null);
        }
    }

    /**
     * The same pattern as updateFavoriteView, for flowers.
     */
    private void updateFlowerView() {
        if (flowered) {
            flowerIcon.setBackgroundResource(R.drawable.ltj_songhua_yd);
        } else {
            flowerIcon.setBackgroundResource(R.drawable.ltj_songhua_wd);
            updateIconStateFromScroll(listView.getFirstVisiblePosition());
        }
        if (getFlowerCount() > 0) {
            flowerText.setText(StringFormatUtils.formatCount(getFlowerCount()));
        } else {
            flowerText.setText("");
        }
    }

    /**
     * The presenter answers through showReply or onReplyRequestFailed.
     */
    public void requestAddToFirst(String url, PostDetailReplyEntity reply, boolean add) {
        presenter.loadReplyDetail(url, reply, add);
    }

    /**
     * On success it adds the reply to or removes it from the interaction's "first" list and
     * redraws.
     */
    @Override
    public void showReply(JsonObject jsonObject, PostDetailReplyEntity entity, boolean action) {
        ActivityUtils.dismissLoadingDialog(mLoadingDialog);

        // The error code is compared as the string "0".
        String errCode = jsonObject.get("errcode").getAsString();
        String msg = jsonObject.get("errMessage").getAsString();
        if ("0".equals(errCode)) {
            String toastMsg = TextUtils.isEmpty(msg) ? ActivityUtils.getString(mContext, R.string.groupdetail_alert_success) : msg;
            ToastUtils.showSuccessToast(this, toastMsg);
            // The local list is created if the add-to-first info has none yet.
            if (entity != null && getInteraction() != null && null != getInteraction().getAddToFirstInfo()) {
                List<PostDetailReplyEntity> addToFirstList = getInteraction().getAddToFirstInfo().getAddToFirstList();
                if (addToFirstList == null) {
                    addToFirstList = new ArrayList<>();
                    getInteraction().getAddToFirstInfo().setAddToFirstList(addToFirstList);
                }
                // Stamped with the current time when the change is applied.
                entity.setDealTime(new Date());
                entity.setAddedToFirst(action);
                if (action) {
                    addToFirstList.add(entity);
                } else {

                    addToFirstList.remove(entity);
                    postAdapter.updateAddedToFirst(entity);
                }
                refreshAdapter();
            }
        } else {
            String toastMsg = TextUtils.isEmpty(msg) ? ActivityUtils.getString(mContext, R.string.groupdetail_alert_faild) : msg;
            ToastUtils.showToast(this, toastMsg);
        }
    }

    /**
     * Also enables the like button again and closes the loading dialog.
     */
    @Override
    public void onReplyRequestFailed() {
        ToastUtils.showToast(this, R.string.netlinkerror);
        ActivityUtils.dismissLoadingDialog(mLoadingDialog);
        likeLayout.setEnabled(true);
    }

    public PostReplyAdapter.OnReplyActionListener getReplyActionListener() {
        return replyActionListener;
    }

    /**
     * Resets scrollDirection to 0 so the tab logic uses its at-rest rules on the next update.
     */
    public void refreshAdapter() {
        if (postAdapter != null) {
            scrollDirection = 0;
            postAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 提交投票
     */
    private void submitVote(int optionId, int percent) {
        // Votes only while parentId is empty or "0"; the vote is marked locally before the request
        // is sent.
        if (!parentId.equals("0") && !parentId.equals("")) {
            return;
        }
        // The vote percentage is updated locally so the adapter shows it at once.
        if (rootEntity != null && rootEntity.vote != null) {
            rootEntity.vote.setVoted();
            rootEntity.vote.refreshVotePercent(percent);
        }
        // The result extras give the caller the post id and the chosen option.
        Intent intent = getIntent();
        intent.putExtra("tspostid", rootEntity != null ? (Serializable) Long.valueOf(rootEntity.id) : "");
        intent.putExtra("tioptionid", optionId);
        setResult(RESULT_OK, intent);

        refreshAdapter();

        // The vkey is an MD5 of these values joined in order: the stored member value, the stored
        // user id (or the member value again when that is empty), the group id, the root id,
        // parentId, and 1 or 0 for signin.
        String url = SnsPostEntity.buildRelyVoteTopicUrl(getGroupId(), rootEntity.id, parentId, isSignin, request_from, postFrom, optionId)
                + "&vkey=" + Md5Utils.md5(new StringBuffer().append(PrefUtils.get("Member-miei", ""))
                .append(TextUtils.isEmpty(PrefUtils.get("Member-jcnuserid", "")) ? PrefUtils.get("Member-miei", "")
                        : PrefUtils.get("Member-jcnuserid", "")).append("" + getGroupId())
                .append("" + rootEntity.id).append("" + parentId).append(isSignin ? 1 : 0).toString());
        Map<String, String> params = new HashMap<>();
        params.put("content", "");
        params.put("", "");
        if (null != presenter) {
            presenter.requestWithParams(url, params);
        }
    }

    /**
     * 检查网络、禁言、登录与资料状态
     */
    public boolean checkCanAct() {
        // Checks network, shield, login and profile in that order, opening login or profile
        // screens as needed; it returns true only if all pass.
        if (!NetworkUtils.isNetworkConnected(PostDetailActivity.this)) {
            ToastUtils.showToast(PostDetailActivity.this, R.string.netlinkerror);
            return false;
        }

        if (isShielded()) {
            showBansWarningToast();
            return false;
        }

        if (!UserSession.isLoggedIn()) {
            navigatingAway = true;
            startLoginActivityForResult();
            return false;
        }
        if (!UserSession.isProfileComplete()) {
            navigatingAway = true;
            startProfileActivityForResult();
            return false;
        }

        return true;
    }

    /**
     * Like checkCanAct, except that a missing profile saves the vote so onEvent can submit it
     * later.
     */
    public void vote(int optionId, int percent) {
        if (!NetworkUtils.isNetworkConnected(PostDetailActivity.this)) {
            ToastUtils.showToast(PostDetailActivity.this, R.string.netlinkerror);
            return;
        }
        if (isShielded()) {
            showBansWarningToast();
            return;
        }
        if (!UserSession.isLoggedIn()) {
            navigatingAway = true;
            startLoginActivityForResult();
            return;
        }
        if (UserSession.isProfileComplete()) {
            submitVote(optionId, percent);
            return;
        }
        // Saved as pendingAction 1 with its option and percent.
        pendingAction = 1;
        pendingOptionId = optionId;
        pendingPercent = percent;
        navigatingAway = true;
        startProfileActivityForResult();
    }

    /**
     * Fetches the flower status and then shows the dialog; the click is logged only when the
     * checks pass.
     */
    private void requestFlower(long tsPostId, long userId, String from) {
        if (checkCanAct()) {
            loadFlowerStatus(tsPostId, userId);
            EventReporter.reportEventLabel(this, "flower_click", from);
        }
    }

    /**
     * Disables the like button until showRootLikeResult or onReplyRequestFailed enables it.
     */
    private void requestThumbsUp(long id, boolean wasLiked) {
        if (checkCanAct()) {
            likeLayout.setEnabled(false);
            presenter.likeRootPost(id, requestSessionData, wasLiked);
        }
    }

    /**
     * 送花之前的状态获取
     */
    private void loadFlowerStatus(long tsPostId, long userId) {
        // Shows a loading dialog; parseFlowerStatus or onRespFaild handles the answer.
        mLoadingDialog = ActivityUtils.showLoadingDialog((Context) this);
        HttpClient.postJson(PostDetailEntity.buildGetSendFlowerStatusUrl(tsPostId, userId, "post"), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        parseFlowerStatus(result);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRespFaild(getString(R.string.toast_net_error));
                    }
                }, this);
    }

    /**
     * Flag 8 returns the flowered post to the caller and marks it locally.
     */
    @Override
    public void onRespSuccess(int flag, String result) {
        if (flag == 8) {
            super.onRespSuccess(flag, result);
            Intent intent = getIntent();
            long userId = rootEntity != null && rootEntity.user != null ? rootEntity.user.id : -1L;
            intent.putExtra("tbisflower", true);
            intent.putExtra("tspostid", rootEntity != null ? rootEntity.id : -1L);
            intent.putExtra("userId", userId);
            setResult(RESULT_OK, intent);
            markFlowered();

        }
    }

    /**
     * Missing fields get defaults: 0 flowers left, not sent, empty rule link and alert.
     */
    private void parseFlowerStatus(JSONObject data) {
        ActivityUtils.dismissLoadingDialog(mLoadingDialog);
        try {
            ApiResponse apiResponse = new ApiResponse(data);
            // A failure or missing data records the code, then throws with the server message so
            // the catch block shows it as a toast.
            if (!apiResponse.isSuccess() || !data.has("data") || data.isNull("data")) {
                recordUmengBansEvent(apiResponse.getCode());
                throw new JSONException(apiResponse.getMessage());
            }
            JSONObject subData = data.getJSONObject("data");
            // The sendFlowerRule value is read but not used.
            int surplusFlowerCount = subData.has("surplusFlowerCount") ? subData
                    .getInt("surplusFlowerCount") : 0;
            if (subData.has("sendFlowerRule")) {
                subData.getString("sendFlowerRule");
            }
            boolean hasSendFlower = subData.has("hasSendFlower") ? subData
                    .getBoolean("hasSendFlower") : false;
            String sendFlowerRuleUrl = subData.has("sendFlowerRuleUrl") ? subData.getString("sendFlowerRuleUrl") : "";
            String alertMsg = subData.has("alert") ? subData.getString("alert") : "";
            showFlowerDialog(surplusFlowerCount,
                    hasSendFlower, "",
                    sendFlowerRuleUrl, alertMsg);

        } catch (JSONException e) {
            ToastUtils.showToast(PostDetailActivity.this, e.getMessage());
        }
    }

    /**
     * Pauses media, then shows the flower dialog; confirming sends a flower to the post's author.
     */
    private void showFlowerDialog(int surplusFlowerCount, boolean hasSendFlower, String sendFlowerRuleText, final String sendFlowerRuleUrl, String alertMsg) {
        pauseMediaPlayback();
        final String currentUserId = UserSession.getUserId();
        // 帖子作者不是当前用户
        boolean isOtherUser;
        // The post counts as someone else's only when a user id exists and differs from the
        // author's; the dialog receives the opposite flag.
        if (!TextUtils.isEmpty(currentUserId) && rootEntity != null && rootEntity.user != null
                && !currentUserId.equals(String.valueOf(rootEntity.user.id))) {
            isOtherUser = true;
        } else {
            isOtherUser = false;
        }
        if (isFinishing()) {
            return;
        }
        // Created after the isFinishing check so no dialog is shown on a finishing activity.
        FlowerDialog dialog = new FlowerDialog(PostDetailActivity.this, surplusFlowerCount, sendFlowerRuleUrl,
                sendFlowerRuleText, hasSendFlower, !isOtherUser, alertMsg);
        dialog.setListener(new FlowerDialog.FlowerActionListener() {

            @Override
            public void onConfirm() {
                // Sends only when the author has a positive id.
                if (rootEntity != null && rootEntity.user != null && rootEntity.user.id > 0L) {
                    mLoadingDialog = ActivityUtils.showLoadingDialog((Context) PostDetailActivity.this);
                    presenter.sendFlower(postId, rootEntity.user.id, getGroupId());
                }
            }

            @Override
            public void onLinkClick(String title, String url) {
                navigatingAway = true;
                MineNavigator.getInstance().openWebViewWithType(PostDetailActivity.this, 12, title, url);
            }
        });
        dialog.show();
    }

    public int getReplyCount() {
        if (rootEntity != null) {
            return rootEntity.reply;
        }
        return 0;
    }

    /**
     * The counter getters return 0 when the data hasn't loaded.
     */
    public int getFavoriteCount() {
        if (interaction != null && interaction.getFavoriteInfo() != null) {
            return interaction.getFavoriteInfo().getFavoriteCount();
        }
        return 0;
    }

    public int getReadCount() {
        if (rootEntity != null) {
            return rootEntity.readCount;
        }
        return 0;
    }

    public int getFlowerCount() {
        if (interaction != null && interaction.getSendFlowerInfo() != null) {
            return interaction.getSendFlowerInfo().rewardFlowerCount;
        }
        return 0;
    }

    public int getThumbsUpCount() {
        if (interaction != null && interaction.getThumbsUpInfo() != null) {
            return interaction.getThumbsUpInfo().thumbsUpCountForRoot;
        }
        return 0;
    }

    /**
     * Sets the flowered state, lets the interaction refresh its count, and redraws every flower
     * display.
     */
    public void markFlowered() {
        if (rootEntity == null) {
            return;
        }
        flowered = true;
        if (interaction != null && interaction.getSendFlowerInfo() != null) {
            interaction.getSendFlowerInfo().refreshFlowerCount();
        }
        refreshAdapter();
        updateFlowerMenu();
        updateFlowerView();
    }

    /**
     * Returns an empty string when there is no input view.
     */
    private String getReplyContent() {
        if (replyEditText != null) {
            return replyEditText.getContent();
        }
        return "";
    }

    /**
     * At player state 3 it pauses if the player is actually playing, otherwise it sets auto-pause;
     * onResume clears auto-pause.
     */
    public void pauseMediaPlayback() {
        if (backgroundPlayer != null && backgroundPlayer.getState() == 3) {
            if (backgroundPlayer.getPlayer().isPlaying()) {
                backgroundPlayer.pause();
            } else {
                backgroundPlayer.setAutoPause(true);
            }
        }
    }

    /**
     * Measures the title bar, reply bar and list, then picks a header mode from the video height.
     * With 150 + 120 + 1500 = 1770: a 1000 px video stays NONE, 1600 is OVERLAY, 1700 hides the
     * reply bar, 1800 is TALL.
     */
    public void setupVideoHeader(BaseMediaEntity entity, BackgroudMediaPlayerView view) {
        activePlayerMode = BackgroudMediaPlayerView.UI_TYPE_NORMAL;
        View titleBar = findViewById(R.id.title_bar);
        View replyBarView = findViewById(R.id.post_detail_reply_bar);
        // Measured heights; this runs from the adapter callback, after layout.
        titleBarHeight = titleBar.getMeasuredHeight();
        replyBarHeight = replyBarView.getMeasuredHeight();
        listHeight = refreshListView.getMeasuredHeight();
        totalHeight = titleBarHeight + replyBarHeight + listHeight;
        videoViewHeight = view.getLayoutParams().height;
        // A video taller than the list overlays the title bar, which starts fully transparent.
        if (videoViewHeight > listHeight) {
            headerMode = HEADER_MODE_OVERLAY;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshListView.getLayoutParams();
            // Removes the BELOW rule so the list starts under the transparent title.
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            View titleBarBg = titleBar.findViewById(R.id.title_bar_bg);
            titleBar.findViewById(R.id.common_title_layout).setBackgroundColor(Color.TRANSPARENT);
            titleBarBg.setAlpha(0.0F);
            titleBarBg.setVisibility(View.VISIBLE);
            // Taller than list plus title: the reply bar slides off by its own height.
            if (videoViewHeight > totalHeight - replyBarHeight) {
                headerMode = HEADER_MODE_HIDE_REPLY_BAR;
                replyBarView.setTranslationY(replyBarHeight);
                if (layoutParams.getRules()[RelativeLayout.ABOVE] > 0) {
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                }
                // A spacer footer the height of the reply bar keeps the last rows reachable.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, replyBarHeight);
                View footer = new View(this);
                footer.setLayoutParams(params);
                refreshListView.getRefreshableView().addFooterView(footer);
                videoLikeButton.setVisibility(View.VISIBLE);
                // Taller than the whole screen area: lastHeaderTop starts at the overshoot (1770 -
                // 1800 = -30), and the progress bar moves to the fixed container.
                if (videoViewHeight > totalHeight) {
                    headerMode = HEADER_MODE_TALL;
                    lastHeaderTop = totalHeight - videoViewHeight;
                    // moveView does nothing if the progress bar has no parent.
                    moveView(view.findViewById(R.id.progress_bar), videoProgressContainer);
                }
            }
            // In overlay modes the inline fullscreen button is hidden.
            view.setFullScrBtnVisibility(View.GONE);
            findViewById(R.id.top_gradient).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.home_title).setVisibility(View.VISIBLE);
        updateIconStateFromScroll(0);
        view.showPreviewImage(entity.getThumbnail());
    }

    /**
     * Uses the first child's top, or 0 when there is none.
     */
    private void updateHeaderAlpha(AbsListView view, int position) {
        View childAt = view.getChildAt(0);
        applyHeaderScroll(childAt != null ? childAt.getTop() : 0, position);
    }

    /**
     * Fades the title background and slides the reply bar while the video row is at the top of an
     * overlay header.
     */
    private void applyHeaderScroll(int top, int position) {
        if (position == 0 && inlinePlayer != null && headerMode >= HEADER_MODE_OVERLAY) {
            View replyBarView = findViewById(R.id.post_detail_reply_bar);
            View titleBarBg = findViewById(R.id.title_bar).findViewById(R.id.title_bar_bg);
            if (headerMode == HEADER_MODE_TALL) {
                // In TALL mode the overshoot is removed from top, so fading starts when the
                // video's bottom reaches the screen.
                top -= totalHeight - videoViewHeight;
            }
            // Fades over half the video height: with 1000 px, top -250 gives 0.5; values are
            // clamped to 0..1.
            float alpha = (float) -top / (videoViewHeight / 2);
            if (alpha < 0.0F) {
                alpha = 0.0F;
            }
            titleBarBg.setAlpha(alpha > 1.0F ? 1.0F : alpha);
            updateTitleBarIcons(top, position);
            // Only the modes that hide the reply bar continue.
            if (headerMode < HEADER_MODE_HIDE_REPLY_BAR) {
                return;
            }
            float translationY = replyBarView.getTranslationY();
            // A negative delta means the content moved up since the last step.
            int delta = top - lastHeaderTop;
            // Moving up brings the reply bar in, down to translation 0.
            if (delta < 0) {
                if (top <= 0) {
                    translationY += (float) delta;
                    if (translationY < 0.0F) {
                        translationY = 0.0F;
                    }
                    // Once the bar starts showing, the progress bar moves back into the player and
                    // the video like button hides.
                    if (translationY < replyBarHeight) {
                        View progressBar = videoProgressContainer.findViewById(R.id.progress_bar);
                        if (progressBar != null) {
                            moveView(progressBar, inlinePlayer);
                        }
                        videoLikeButton.setVisibility(View.GONE);
                    }
                }
            } else if (delta > 0) {
                // Moving down pushes the bar out, up to its own height.
                if (top >= -replyBarHeight) {
                    translationY += (float) delta;
                    if (translationY > replyBarHeight) {
                        translationY = replyBarHeight;
                    }
                    // When fully hidden, the progress bar and the like button move to the video
                    // overlay.
                    if (translationY == replyBarHeight) {
                        View progressBar = inlinePlayer.findViewById(R.id.progress_bar);
                        if (progressBar != null) {
                            moveView(progressBar, videoProgressContainer);
                        }
                        videoLikeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            replyBarView.setTranslationY(translationY);
            // Saved for the next delta.
            lastHeaderTop = top;
        }
    }

    /**
     * Uses the first child's top, the same way updateHeaderAlpha does.
     */
    private void updateIconStateFromScroll(int position) {
        View childAt = listView.getChildAt(0);
        updateTitleBarIcons(childAt != null ? childAt.getTop() : 0, position);
    }

    /**
     * Switches the title icons between the dark and the video-overlay set as the header scrolls,
     * with a fade between them.
     */
    private void updateTitleBarIcons(int top, int position) {
        if (position == 0 && headerMode >= HEADER_MODE_OVERLAY) {
            float half = videoViewHeight / 2;
            float quarter = half * 0.5F;
            float alpha;
            // Past half of half the video height the dark icons apply. With 1000 px, half is 500
            // and quarter is 250, so top -400 is dark.
            if (top <= 0 && Math.abs(top) / half > 0.5F) {
                findViewById(R.id.common_left_button)
                        .setBackgroundResource(R.drawable.ltj_daohang_fanhui);
                ((ImageView) findViewById(R.id.more_button_activity_group_detail))
                        .setImageResource(R.drawable.ltj_daohang_gengduo);
                ((ImageView) findViewById(R.id.land_loard_button_activity_group_detail))
                        .setImageResource(R.drawable.ltj_daohang_fenxiang);
                if (!flowered) {
                    flowerIcon.setBackgroundResource(R.drawable.ltj_songhua_wd);
                }
                flowerText.setTextColor(getResources().getColor(R.color.user_name));
                if (!favorited) {
                    favoriteIcon.setBackgroundResource(R.drawable.ltj_shoucang_wd);
                }
                favoriteText.setTextColor(getResources().getColor(R.color.user_name));
                // Dark ramp: top -400 gives (400 - 250) * 0.9 / 250 + 0.1 = 0.64.
                alpha = (Math.abs(top) - quarter) * 0.9F / (half - quarter) + 0.1F;
            } else {
                findViewById(R.id.common_left_button)
                        .setBackgroundResource(R.drawable.ltj_sp_daohang_fanhui);
                ((ImageView) findViewById(R.id.more_button_activity_group_detail))
                        .setImageResource(R.drawable.ltj_sp_daohang_gengduo);
                ((ImageView) findViewById(R.id.land_loard_button_activity_group_detail))
                        .setImageResource(R.drawable.ltj_sp_daohang_fenxiang);
                if (!flowered) {
                    flowerIcon.setBackgroundResource(R.drawable.ltj_sp_daohang_songhua_wd);
                }
                flowerText.setTextColor(getResources().getColor(R.color.white_normal));
                if (!favorited) {
                    favoriteIcon.setBackgroundResource(R.drawable.ltj_sp_daohang_shoucang_wd);
                }
                favoriteText.setTextColor(getResources().getColor(R.color.white_normal));
                // Light ramp: top -100 gives (250 - 100) * 0.9 / 250 + 0.1 = 0.64, and top 0 gives
                // 1.0.
                alpha = (quarter - Math.abs(top)) * 0.9F / quarter + 0.1F;
            }
            // Alpha is capped at 0.99.
            if (alpha >= 1.0F) {
                alpha = 0.99F;
            }
            findViewById(R.id.common_left_button).setAlpha(alpha);
            findViewById(R.id.more_button_activity_group_detail).setAlpha(alpha);
            findViewById(R.id.land_loard_button_activity_group_detail).setAlpha(alpha);
            // Icons that show an active state keep their own look and alpha.
            if (!flowered) {
                flowerIcon.setAlpha(alpha);
            }
            flowerText.setAlpha(alpha);
            if (!favorited) {
                favoriteIcon.setAlpha(alpha);
            }
            favoriteText.setAlpha(alpha);
        }
    }

    /**
     * Re-parents a view; views without a parent are left where they are.
     */
    private void moveView(View view, ViewGroup target) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
            target.addView(view);
        }
    }

    /**
     * The reply input serves as the presenter's text editor.
     */
    @Override
    public TextEditor getTextEditor() {
        return replyEditText;
    }

    /**
     * Builds the reply to send from the input and the chosen images.
     */
    @Override
    public SnsPostEntity getPost() {
        String text = replyEditText.getPostText().trim();
        ArrayList images = sendFragment.getPreferredImagePaths();
        // The content is the trimmed text followed by the image tags.
        String content = text + SnsPostEntity.buildImgTags(images);
        SnsPostEntity entity = new SnsPostEntity(content, text, images);
        entity.params.put("groupId", "" + getGroupId());
        HashMap<String, String> params = entity.params;
        params.put("rootId", String.valueOf(rootEntity != null ? rootEntity.id : 0L));
        entity.params.put("parentId", "" + parentId);
        entity.params.put("isSignin", "" + (isSignin ? 1 : 0));
        entity.params.put("request_from", "post");
        entity.params.put("request_sessionData", "" + requestSessionData);
        return entity;
    }

    /**
     * Code 6 opens login; code 7 opens the profile editor and saves the reply as pendingAction 2;
     * codes 9 and 11 show toasts.
     */
    @Override
    public void onActionWithText(int code, String errMessage) {
        switch (code) {
            case 6: {
                Intent i = new Intent(mContext, MyLoginActivity.class);
                navigatingAway = true;
                mContext.startActivity(i);
                break;
            }
            case 7: {
                // onEvent resends the reply once the profile is saved.
                pendingAction = 2;
                Intent i = new Intent(mContext, MyProfileEditActivity.class);
                i.putExtra("currentTimeAsId", currentTimeAsId);
                navigatingAway = true;
                mContext.startActivity(i);
                break;
            }
            case 9:
                DialogUtils.showToast("");
                break;
            case 11:
                showToast(errMessage);
                break;
            default:
                break;
        }
    }

    /**
     * Marks that a reply is being submitted; this steers appendItems and updatePageStates until
     * the reload finishes.
     */
    @Override
    public void refreshPost() {
        mLoadingDialog = ActivityUtils.showLoadingDialog(mContext);
        replySubmitting = true;
    }

    /**
     * Handles the send outcome: errors, success with reload, in-progress, cancelled upload, and
     * network or unknown errors.
     */
    @Override
    public void onActionWithPost(int code, String errMessage, SnsPostEntity entity, JSONObject response) {
        ActivityUtils.dismissLoadingDialog(mLoadingDialog);
        switch (code) {
            // Code 18 records a ban code, then falls through to the error toast.
            case 18:
                recordUmengBansEvent(10100);
                // fall through
            case 1:
                ToastUtils.showErrorToast(this, errMessage);
                View view = findViewById(R.id.hide_view);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                break;
            // Success: clears the input, reloads the page that received the reply, and handles
            // replies to replies.
            case 0:
                ToastUtils.showSuccessToast(this, errMessage);
                // Keeps the parent id for onReplySent before clearing it.
                msgPostId = parentId;
                parentId = "";
                // The landing page depends on the selected tab.
                if (mainPostOnly.equals("true")) {
                    newPageNum = response.optInt("newPageMain");
                } else {
                    newPageNum = response.optInt("newPageAll");
                }
                // The order matters: onReplyComplete clears the input, reloadAfterPost uses
                // newPageNum, and onReplySent uses msgPostId.
                onReplyComplete();
                reloadAfterPost();
                onReplySent(!entity.isReplyMainPost());
                break;
            // Code 2 means a send is already in progress.
            case 2:
                showToast("回复发送中，请稍侯...");
                break;
            case 3:
                uploadLayout.setVisibility(View.GONE);
                ToastUtils.showErrorToast(this, R.string.cancel_upload);
                break;
            case 4:
                onNetErrorPrompt();
                break;
            case 5:
                showToast(R.string.common_alert_unknownerror);
                break;
            default:
                break;
        }
    }

    /**
     * Upload starts: hides the keyboard and resets the progress overlay.
     */
    @Override
    public void onActionClicked(int nextStep) {
        KeyboardUtils.hideKeyboard(replyEditText, PostDetailActivity.this);
        uploadLayout.setVisibility(View.VISIBLE);
        uploadProgressBar.setProgress(0);
        uploadTip.setText("");
    }

    @Override
    public void onActionValueChanged(int nextStep, float progress, String title) {
        // Progress is a fraction: 0.42 shows as 42.
        uploadProgressBar.setProgress((int) (progress * 100.0F));
        uploadTip.setText(title);
    }

    /**
     * Code 15 shows the message; code 16 hides the upload overlay.
     */
    @Override
    public void onActionCountChanged(int nextStep, int errorCode, String errMessage) {
        switch (errorCode) {
            case 15:
                DialogUtils.showToast(errMessage);
                break;
            case 16:
                uploadLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the egg one second later through the activity handler.
     */
    @Override
    public void showGoldenEgg(final GoldenEgg egg) {
        if (null != egg) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGoldenEggView(egg);
                }
            }, 1000L);
        }
    }

    /**
     * An egg with the same id as the shown one is ignored; a new egg replaces the old view.
     */
    private void showGoldenEggView(GoldenEgg egg) {
        if (goldenEggView != null
                && goldenEggView.egg != null
                && goldenEggView.egg.eggId.equals(egg.eggId)) {
            return;
        }
        goldenEggView = new GoldenEggView(PostDetailActivity.this, egg, goldenEggLayout);
        goldenEggLayout.removeAllViews();
        goldenEggLayout.addView(goldenEggView);
        goldenEggLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActionCancelled(int nextStep) {
    }

    @Override
    public int getPostType() {
        return 101;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Treats a layout height change larger than keyboardThreshold as the keyboard opening or
     * closing.
     */
    @TargetApi(11)
    private class KeyboardLayoutListener implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {

            if (floatTopContainer == null) {
                return;
            }
            // With a 1920 px display the threshold is 640, so a bottom change from 1920 to 1000
            // (920 px) counts as the keyboard opening.
            if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > keyboardThreshold) {
                // 键盘出现时
                floatTopWasVisible = floatTopContainer.getVisibility() == View.VISIBLE;
                if (floatTopWasVisible) {
                    floatTopContainer.setVisibility(View.GONE);
                }

            } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > keyboardThreshold) {
                // 键盘消失时
                floatTopContainer.setVisibility(floatTopWasVisible ? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * A loaded page's number and how many replies it held; 10 means a full page.
     */
    class PageState {
        private int pageNo;
        private int count;

        public PageState() {
        }

        public int getPageNo() {
            return pageNo;
        }

        public void setPageNo(int pageNo) {
            this.pageNo = pageNo;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Runs on the main looper and reaches the activity through a SoftReference, returning quietly
     * once the reference is cleared.
     */
    private static class ActivityHandler extends Handler {
        private SoftReference<PostDetailActivity> activityRef;

        ActivityHandler(PostDetailActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PostDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 0 is the deep-read timer from handleDetailResponse; it generates energy for
            // the main post.
            if (msg.what == 0) {
                new EnergyPresenter().generateEnergy(1, activity.getMainPostId(), 0, null);
            }
        }
    }
}
