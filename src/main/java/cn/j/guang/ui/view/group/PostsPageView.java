/*
 * A view that shows one group's posts as a two-column staggered grid, with pull-to-refresh,
 * footer-driven paging and floating buttons for posting, competition entry, check-in and
 * return-to-top. requestPostList builds a URL from the paging state (page, loadedCount,
 * nextPageRecord, itsQuery and the star filter) and hands it to a JsonPresenter, which answers
 * through showJson or showError. showJson either passes the parsed GroupDetailEntity to the host
 * activity or binds it through bindGroupDetail or bindCompetitionGroup, and both of those end in
 * setLoadListData, which fills commList or competList and sets the footer. The loading flag is
 * shared state: it is set before each request and cleared in showError and showJson, so only one
 * list request runs at a time. The post and competition buttons pass through login and profile
 * checks before any editor opens.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.widget.recycler.wrapper.FooterLoadMoreAdapter;
import cn.j.guang.library.widget.recycler.wrapper.LoadMoreAdapter;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.setting.BindMobileRemindActivity;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.LivePlayerActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.activity.post.TakeCompetitionActivity;
import cn.talrolor.guang.ui.adapter.CompetitionAdapter;
import cn.j.guang.ui.adapter.recycler.PostGridAdapter;
import cn.j.guang.ui.view.JcnPtrHeader;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.my.MenuPluginListEntity;
import cn.j.hers.business.model.post.CompetEntity;
import cn.j.hers.business.model.post.DakaEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.group.JsonPresenter;
import cn.j.hers.business.presenter.group.view.JsonView;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.event.GroupEvents;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostsPageView extends AbsPostsPageView implements JsonView {
    public static String groupIdKey = "group_id";
    static final Interpolator linearInterpolator = new LinearInterpolator();// 匀速

    JsonPresenter presenter;
    private int groupType;

    private List<CommListEntity> commList = new ArrayList<>();
    private List<CompetEntity> competList = new ArrayList<>();
    private PostListActivity activity = null;
    /**
     * Passed unchanged into buildPostListUrl; nothing in this view changes it from 0.
     */
    private int listMode = 0;
    /**
     * One-based page index. It is reset to 1 by refresh, by a pull and by an empty-view tap, and
     * raised only by loadMore. On page 1 the request sends offset 0 and no record, and
     * setLoadListData clears both lists before adding.
     */
    private int page = 1;
    /**
     * A response with fewer entries than this marks the end of the feed. For example, 7 entries
     * against a size of 10 sets noMoreData and shows the no-more footer.
     */
    private int pageSize = 10;
    /**
     * Set by the pull gesture and cleared once a page-1 result has been bound, which is when the
     * pull header is completed.
     */
    private boolean pullRefreshing = false;
    /**
     * Set when a short or empty page arrives and reset when page 1 is requested; loadMore does
     * nothing while it is true.
     */
    private boolean noMoreData = false;
    /**
     * Re-entrancy guard: requestPostList returns at once while it is true, and loadMore also
     * checks it.
     */
    private boolean loading = false;
    private boolean groupLoaded = false;

    private RecyclerView recyclerView;
    PostGridAdapter postAdapter;
    private View emptyView;
    private FooterLoadMoreAdapter wrapperAdapter;
    private CompetitionAdapter competAdapter;
    private ProgressBar loadingView = null;
    private ViewGroup maskView;
    private PtrFrameLayout refreshLayout;
    private ImageView competitionButton;
    private ImageView postButton;
    private ImageView returnTopButton;
    private RotateAnimation rotateAnimation;

    /**
     * Paging cursor taken from the last response and sent with every page after the first.
     */
    private String nextPageRecord;
    /**
     * Offset sent to the server. It is commList's size when the request is made, and 0 for page 1.
     */
    private int loadedCount = 0;
    /**
     * Set to true by setItsParam; nothing in this class sets it back to false.
     */
    public boolean itsUpdated = false;
    private Gson gson = new Gson();
    /**
     * Position and item-id values for the parent interface. In this class the positions are only
     * stored and the ids are only returned.
     */
    private long startItemId = 0;
    private long endItemId = 0;
    private long pendingItemId = 0;
    private long startPos = 0;
    private long endPos = 0;

    /**
     * Raw star filter. getStarOnly adjusts it before it is sent or used by the footer.
     */
    private int starMode;
    /**
     * Set by refresh() and consumed by the next successful bind, which jumps the grid back to
     * position 0.
     */
    private boolean scrollOnLoad = false;
    private int feedType;


    //分享相关
    private ShareInfoEntity.ShareInfo shareInfo;
    /**
     * sourcePage is copied from requestFrom once, in the constructor. setRequestFrom changes only
     * requestFrom, so voteListener keeps checking the original source.
     */
    private String requestFrom, sourcePage;
    private String sessionData;

    /**
     * voteOptions comes from the group's default options and is handed to the post editor.
     * voteIndex, votePercent and voteComm are read only when onRespSuccess receives code 3.
     */
    private ArrayList<String> voteOptions;
    private int voteIndex, votePercent;
    private CommListEntity voteComm;
    public GroupDetailEntity.LinkBtnStatus linkBtnStatus;


    //直播相关
    private boolean isLive;

    /**
     * Set by bindGroupDetail for anonymous groups and never cleared here. While true, the editor
     * path opens PostEditActivity with the anonymous flag.
     */
    private boolean anonymous;

    /**
     * Footer parts, switched by setFooterState.
     */
    private LinearLayout refreshDateLayout;
    private RelativeLayout noDataLayout;
    private LinearLayout jinghuaNoDataLayout;
    private TextView noMoreText, addMoreText;

    //普通贴子传参
    private String itsQuery;

    private View rootView;

    //赛事相关
    private long gameRuleId;
    /**
     * Competition title and rule post id, filled by bindCompetitionGroup and passed to
     * TakeCompetitionActivity.
     */
    private String gameRule;
    /**
     * Live-group link, filled from the response and opened in a web view by checkLiveOrPost when
     * the group is live.
     */
    private String downloadUrl;

    //用于标识是否是我的帖子里面的
    public boolean isOwnGroup;

    /**
     * The full constructor replaces this default. vote() parses the id with Long.parseLong, so it
     * must hold digits.
     */
    private String groupId = "2";
    /**
     * Posts a FollowEvent with the group id and list position, but only when the page was opened
     * from one of the two recommendation sources.
     */
    private GroupHeadView.AttentionListener voteListener = new GroupHeadView.AttentionListener() {
        @Override
        public void onAttentionChanged(int position, long groupId) {
            if ("stream_recommend".equals(sourcePage) || "groups_recommend".equals(sourcePage)) {
                GroupEvents.FollowEvent.post(groupId, position);
            }
        }
    };

    /**
     * Inflation constructors only call super. They do not run initViews, so the grid, buttons,
     * footer and presenter stay null unless initViews is called.
     */
    public PostsPageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PostsPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calls initViews() at the end, after every field it reads (activity, isOwnGroup, groupId) has
     * been set; moving the call earlier would build the buttons with default values.
     */
    public PostsPageView(PostListActivity activity, String groupId, int starMode, String sessionData, String requestFrom, String itsQuery, boolean isOwnGroup, int feedType) {
        super(activity);
        this.activity = activity;
        this.groupId = groupId;
        this.starMode = starMode;
        this.sessionData = sessionData;
        this.requestFrom = requestFrom;
        this.itsQuery = itsQuery;
        this.isOwnGroup = isOwnGroup;
        this.feedType = feedType;
        // Snapshot kept for voteListener; later calls to setRequestFrom do not update it.
        sourcePage = requestFrom;
        initViews();
    }

    @Override
    public boolean isLive() {
        return isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    @Override
    public void setLinkBtnStatus(GroupDetailEntity.LinkBtnStatus btnStatus) {
        linkBtnStatus = btnStatus;
    }

    /**
     * Builds the whole view tree once, in this order: the grid and its adapter, the
     * pull-to-refresh frame, the footer and load-more wrapper, the competition adapter, the empty
     * view, the floating buttons and their handlers, the spinner animation, and the presenter. The
     * presenter is created last, so requestPostList must not run before this method finishes. The
     * isOwnGroup and groupId fields must already be set, because the button layout and the login
     * callbacks read them.
     */
    public void initViews() {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.posts_page_view, null);
        this.rootView = rootView;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.posts_grid_recycler);
        // Two columns stacked vertically; items keep their own heights.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        postAdapter = new PostGridAdapter(activity, commList);
        recyclerView.addItemDecoration(new PostGridAdapter.GridItemDecoration());
        postAdapter.setOnItemClickListener(new PostGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter position is used directly as an index into commList.
                openPostDetail(commList.get(position));
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.rl_gridview_refresh);
        JcnPtrHeader jcnPtrHeader = new JcnPtrHeader(getContext());
        refreshLayout.setHeaderView(jcnPtrHeader);
        refreshLayout.addPtrUIHandler(jcnPtrHeader);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // A pull is ignored while a request is running. Otherwise it reports the page stay
                // time in seconds, marks a click action, and requests page 1 with pullRefreshing
                // set, which hides the footer.
                if (!loading) {
                    HashMap map = new HashMap();
                    map.put("type", "Stream_Pull");
                    activity.reportPageStay(System.currentTimeMillis() / 1000);
                    activity.markPageAction("click");
                    pullRefreshing = true;
                    page = 1;
                    requestPostList(true);
                }
            }
        });
        refreshLayout.setVisibility(View.VISIBLE);
        maskView = (ViewGroup) rootView.findViewById(R.id.mask_view);
        View commonFooterView = LayoutInflater.from(activity).inflate(R.layout.common_footer, null);
        noDataLayout = (RelativeLayout) commonFooterView.findViewById(R.id.layout_footer_normal_nodata);
        jinghuaNoDataLayout = (LinearLayout) commonFooterView.findViewById(R.id.layout_footer_jinghua_nodata);
        refreshDateLayout = commonFooterView.findViewById(R.id.layout_refresh_date);
        noMoreText = commonFooterView.findViewById(R.id.layout_refresh_no_more);
        noMoreText.setText("已无更多数据");
        addMoreText = commonFooterView.findViewById(R.id.layout_refresh_click_to_add_more);
        // showError shows this text. Tapping it reloads without changing page, so the failed page
        // number is requested again.
        addMoreText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPosts();
            }
        });

        // The wrapper appends the footer after the posts and calls loadMore when the list reaches
        // its end.
        wrapperAdapter = new FooterLoadMoreAdapter<PostGridAdapter>(postAdapter);
        wrapperAdapter.addFooterView(commonFooterView);
        wrapperAdapter.setOnLoadMoreListener(new LoadMoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        recyclerView.setAdapter(wrapperAdapter);
        loadingView = (ProgressBar) rootView.findViewById(R.id.loading_view);

        competAdapter = new CompetitionAdapter(activity, competList);
        competAdapter.setOnItemClickListener(new CompetitionAdapter.OnItemClickListener<CompetEntity>() {
            @Override
            public void onItemClick(CompetEntity compet) {
                Intent postDetialIntent = new Intent(getContext(), CompetitionPostDetialActivity.class);
                postDetialIntent.putExtra("postId", compet.id);
                getContext().startActivity(postDetialIntent);
            }
        });
        emptyView = activity.getLayoutInflater().inflate(R.layout.list_empty_view, null);
        // Clears the loading flag before reloading, so the tap forces a fresh first-page request
        // even if an earlier request never answered.
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                page = 1;
                loading = false;
                loadPosts();
            }
        });

        competitionButton = (ImageView) rootView.findViewById(R.id.circle_competition_button);
        postButton = (ImageView) rootView.findViewById(R.id.circle_post_button);

        // In the normal layout the return-top button is shown and the competition button starts
        // hidden; bindCompetitionGroup shows it later for competition groups.
        if (isOwnGroup) {//如果是我的帖子，只显示达卡
            postButton.setVisibility(GONE);
            competitionButton.setVisibility(GONE);
            rootView.findViewById(R.id.layout_circle_return_top).setVisibility(GONE);
            rootView.findViewById(R.id.circle_daka_button).setVisibility(VISIBLE);
        } else {
            rootView.findViewById(R.id.layout_circle_return_top).setVisibility(VISIBLE);
            rootView.findViewById(R.id.circle_daka_button).setVisibility(GONE);
            competitionButton.setVisibility(GONE);
        }

        rootView.findViewById(R.id.circle_daka_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDaka();
            }
        });
        rootView.findViewById(R.id.circle_post_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in user with a complete profile goes straight to checkLiveOrPost. An
                // incomplete profile is passed to the activity with code 1, and onRespSuccess maps
                // that code back to checkLiveOrPost. A guest is sent to log in and continues only
                // if the profile is complete afterwards.
                if (UserSession.isLoggedIn()) {
                    if (UserSession.isProfileComplete()) {
                        checkLiveOrPost();
                    } else {
                        if (activity != null && activity instanceof PostListActivity) {
                            activity.handleProfileAction(1);
                        }
                    }
                } else {
                    if (activity != null && activity instanceof PostListActivity) {
                        MineNavigator.getInstance().openLoginWithGroup(getContext(), groupId, new LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                if (UserSession.isProfileComplete()) {
                                    checkLiveOrPost();
                                }
                            }

                            @Override
                            public void onLoginFail() {
                            }
                        });
                    }
                }
            }
        });
        rootView.findViewById(R.id.circle_competition_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gate as the post button, but it uses code 2, which onRespSuccess maps to
                // startTakeCompetition.
                if (UserSession.isLoggedIn()) {
                    if (UserSession.isProfileComplete()) {
                        startTakeCompetition();
                    } else {
                        if (activity != null && activity instanceof PostListActivity) {
                            activity.handleProfileAction(2);
                        }
                    }
                } else {
                    MineNavigator.getInstance().openLoginWithGroup(getContext(), groupId, new LoginCallback() {
                        @Override
                        public void onLoginSuccess() {
                            if (UserSession.isProfileComplete()) {
                                startTakeCompetition();
                            }
                        }

                        @Override
                        public void onLoginFail() {
                        }
                    });
                }
            }
        });
        returnTopButton = rootView.findViewById(R.id.circle_return_top);
        returnTopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner repeats without end. It stops only when showJson or showError clears
                // it after the refresh that scrollToTop starts.
                returnTopButton.startAnimation(rotateAnimation);
                scrollToTop();
            }
        });
        // Two full turns (0 to 720 degrees) about the icon's centre, every 800 ms, restarting
        // indefinitely.
        rotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(linearInterpolator);
        rotateAnimation.setDuration(800);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        // The inflated tree is attached only after all its listeners are wired.
        addView(rootView);
        presenter = new JsonPresenter(this);
    }

    @Override
    public ShareInfoEntity.ShareInfo getShareInfo() {
        return shareInfo;
    }

    public int getGroupType() {
        return groupType;
    }

    @Override
    public void setRequestFrom(String requestFrom) {
        this.requestFrom = requestFrom;
    }

    @Override
    public List<CommListEntity> getCommList() {
        return commList;
    }

    /**
     * Opens the live player for live groups and the post detail screen otherwise, with request
     * code 200. sessionData is URL-encoded as UTF-8 and sent only when it is non-empty. A
     * ClassCastException clears the keyboard helper's array-map cache; any other exception is
     * printed and the screen does not open.
     */
    private void openPostDetail(CommListEntity comm) {
        Intent intent = new Intent();
        try {
            if (isLive()) {
                intent.setClass(activity, LivePlayerActivity.class);
                intent.putExtra("KEY_LIVE_ID", comm.id);
            } else {
                intent.setClass(activity, PostDetailActivity.class);
                intent.putExtra("", comm.id);
            }
            intent.putExtra("request_from", "group");
            intent.putExtra("tigidfg", comm.groupId);
            intent.putExtra("tigfg", groupType);
            intent.putExtra("mediatype", comm.getMediaType());
            intent.putExtra("tbsignin", comm.isSignin);

            if (!TextUtils.isEmpty(comm.sessionData)) {
                intent.putExtra("sessionData", URLEncoder.encode(comm.sessionData, "UTF-8"));
            }
            activity.startActivityForResult(intent, 200);
        } catch (final ClassCastException e) {
            KeyboardUtils.clearArrayMapCache();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the competition entry screen with request code 300, then reports the group-origin
     * event.
     */
    private void startTakeCompetition() {
        Intent intent = new Intent(getContext(), TakeCompetitionActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupTitle", gameRule);
        intent.putExtra("gameRuleId", gameRuleId);
        intent.putExtra("request_from", requestFrom);
        intent.putExtra("sessionData", sessionData);
        activity.startActivityForResult(intent, 300);
        EventReporter.reportEvent(JcnApplication.getAppContext(), "game_play_from_group");
    }

    /**
     * Live groups open a web view of type 13 with the live download link. Other groups go through
     * the phone-binding check first.
     */
    private void checkLiveOrPost() {
        if (isLive()) {
            MineNavigator.getInstance().openWebViewWithType(activity, 13, "直播", downloadUrl);
        } else {
            checkBindMobile();
        }
    }

    /**
     * Reads the cached binding flag, which defaults to false, so a user with no cached value sees
     * the bind-phone reminder. Senior post types and anonymous groups use PostEditActivity with
     * the link-button state and the anonymous flag; other groups use CirclePostActivity. Both use
     * request code 3011.
     */
    private void openPostEditor() {
        Boolean hasBindMobile = PrefUtils.get("my_has_bind_mobile", false);
        if (!hasBindMobile) {
            activity.startActivity(new Intent(getContext(), BindMobileRemindActivity.class));
        } else {
            Intent createPostIntent = new Intent(activity, PostEditActivity.class);

            // The activity's event bus is enabled before the editor starts.
            activity.eventBusEnable();
            if (PostSendPresenter.isSeniorPostType() || anonymous) {
                createPostIntent.setClass(activity, PostEditActivity.class);
                createPostIntent.putExtra("exo_link_btn_state", linkBtnStatus);
                createPostIntent.putExtra("exb_anonymous", anonymous);
            } else {
                createPostIntent.setClass(activity, CirclePostActivity.class);
            }
            createPostIntent.putExtra("exs_group_id", "" + groupId);
            createPostIntent.putExtra("exs_group_title", "" + groupId);
            createPostIntent.putExtra("exi_group_type", groupType);
            if (!StringFormatUtils.isListEmpty(voteOptions)) {
                createPostIntent.putExtra("exo_vote_options", voteOptions);
            }
            createPostIntent.putExtra("request_from", "group_post");
            createPostIntent.putExtra("sessionData", sessionData);
            activity.startActivityForResult(createPostIntent, 3011);
        }
    }

    public void checkBindMobile() {
        // Refreshes the cached binding state from the menu endpoint and then calls openPostEditor,
        // which reads that cache. On a network error the editor path runs with whatever was cached
        // before. A null body does nothing.
        HttpClient.getJsonObject(MenuPluginListEntity.buildMyMenuUrl(), new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject object) {
                if (object != null) {
                    MenuPluginListEntity profileEntity = new Gson().fromJson(object, MenuPluginListEntity.class);
                    if (profileEntity != null && profileEntity.bindMobile != null) {
                        PrefUtils.put("my_has_bind_mobile", profileEntity.bindMobile.getHasBind());
                        PrefUtils.put("my_bind_mobile", profileEntity.bindMobile.getMobileNumber());
                        PrefUtils.put("my_kefu_schema", profileEntity.bindMobile.getSchema());
                    }
                    openPostEditor();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                openPostEditor();
            }
        }, getContext());

    }

    @Override
    public void refresh() {
        // Forces a first-page reload and asks for a jump to the top once it is bound.
        page = 1;
        scrollOnLoad = true;
        loadPosts();
    }


    /**
     * Check-in request. Error code 0 lets the activity show the sign-in tip for the returned post.
     * Any other code shows the server's alert. If a post id is also returned, that id is written
     * into the its parameter and scrollToTop starts a refresh, so the next list request carries
     * it.
     */
    public void requestDaka() {
        HttpClient.getObject(DakaEntity.buildUrl(groupId, requestFrom, sessionData), DakaEntity.class, new Response.Listener<DakaEntity>() {
            @Override
            public void onResponse(DakaEntity result) {
                if (result != null && result.data != null) {
                    if (result.errcode == 0) {
                        activity.showSigninTip(result.data.post_id);
                    } else {
                        ToastUtils.showErrorToast(activity, result.data.alert + "");
                        if (result.data != null && result.data.post_id != 0) {
                            setItsParam(String.valueOf(result.data.post_id));
                            scrollToTop();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showErrorToast(activity, "2131689940");
            }
        }, activity);
    }

    /**
     * Rewrites the its value in itsQuery. Examples with its 123: an empty query becomes &its=123;
     * &a=1 becomes &a=1&its=123; &its=5&b=2 becomes &its=123&b=2; a trailing &its= splits into one
     * part and becomes &its=123. When the old value is followed by parameters, only the one right
     * after the first & is kept.
     */
    @Override
    public void setItsParam(String its) {
        itsUpdated = true;
        if (TextUtils.isEmpty(this.itsQuery)) {
            this.itsQuery = "&its=" + its;
        } else {
            if (this.itsQuery.contains("its=")) {
                String[] split = this.itsQuery.split("its=");
                if (split.length < 2) {
                    // its= 在末尾且没有值
                    this.itsQuery = (split.length > 0 ? split[0] : "") + "its=" + its;
                } else if (split[1].contains("&")) {
                    String[] secondSplit = split[1].split("&");
                    this.itsQuery = split[0] + "its=" + its + "&" + (secondSplit.length > 1 ? secondSplit[1] : "");
                } else {
                    this.itsQuery = split[0] + "its=" + its;
                }
            } else {
                this.itsQuery = this.itsQuery + "&its=" + its;
            }
        }
    }

    @Override
    public void clearItsParam() {
        // Keeps the key but empties its value: &its=5&b=2 becomes &its=&b=2, and &its=5 becomes
        // &its=. A query that ends in its= splits into one part and is left unchanged.
        if (!TextUtils.isEmpty(this.itsQuery) && itsQuery.contains("its=")) {
            String[] split = this.itsQuery.split("its=");
            if (split.length < 2) {
                return;
            }
            if (split[1].contains("&")) {
                String[] secondSplit = split[1].split("&");
                this.itsQuery = split[0] + "its=&" + (secondSplit.length > 1 ? secondSplit[1] : "");
            } else {
                this.itsQuery = split[0] + "its=";
            }
        }
    }

    /**
     * Star mode 1 is sent as 2 when the host activity is live; every other mode passes through.
     * setFooterState shows the featured-empty layout only when this returns 1.
     */
    private int getStarOnly() {
        if (starMode == 1 && activity.isLive()) {
            return starMode + 1;
        } else {
            return starMode;
        }
    }


    @Override
    public void scrollToTop() {
        // A synthetic cancel event ends any touch or gesture in progress in the grid before it
        // jumps.
        MotionEvent cancelMotionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        recyclerView.dispatchTouchEvent(cancelMotionEvent);
        if (recyclerView != null && postAdapter != null) {
            recyclerView.scrollToPosition(0);
        }
        if (refreshLayout != null) {
            // autoRefresh runs the pull handler, so the jump also requests page 1 unless a request
            // is already running.
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void refreshToTop() {
        // The jump is posted 100 ms later on this thread's looper, while the footer is hidden at
        // once.
        new Handler().postDelayed(new Runnable()

        {
            @Override
            public void run() {
                scrollToTop();
            }
        }, 100);
        setFooterState(-1);
    }

    private void loadPosts() {
        requestPostList(false);
    }

    /**
     * Example: on page 3 with 20 posts loaded, the URL carries offset 20 and the stored
     * nextPageRecord; on page 1 it carries offset 0 and an empty record, and noMoreData is reset.
     * The footer is hidden for a pull and shows the refresh-date row otherwise. The request time
     * is saved to preferences before the presenter is called.
     */
    private void requestPostList(boolean pullRefreshing) {
        if (loading) {
            return;
        }
        loading = true;
        loadedCount = commList.size();
        if (page == 1) {
            noMoreData = false;
            loadedCount = 0;
        }
        setFooterState(pullRefreshing ? -1 : 0);
        String url = GroupDetailEntity.buildPostListUrl(listMode, itsQuery, getStarOnly(), loadedCount, isOwnGroup, pageSize, page == 1 ? "" : nextPageRecord, requestFrom, sessionData, feedType);
        HashMap map = new HashMap();
        map.put("type", "group");
        PrefUtils.put("api_request_performance_key_group", new Date().getTime());
        presenter.loadData(url);
    }

    @Override
    public void showError(VolleyError error) {
        // page is not rolled back after a failure, so the click-to-load-more footer (state 1)
        // retries the same page.
        loading = false;
        refreshLayout.refreshComplete();
        returnTopButton.clearAnimation();
        loadingView.setVisibility(GONE);
        setFooterState(1);
    }

    @Override
    public void showJson(JsonObject json) {
        // Results that arrive after the host activity is gone or finishing are dropped.
        if (activity != null) {
            if (activity.isFinishing()) {
                return;
            }
        } else {
            return;
        }
        loading = false;
        returnTopButton.clearAnimation();
        refreshLayout.refreshComplete();
        loadingView.setVisibility(GONE);
        if (json == null) {
            return;
        }
        // Own-post lists use the entity's JSON constructor and go to the activity as kind 1; this
        // view binds nothing itself.
        if (isOwnGroup) {//如果是我的帖子
            GroupDetailEntity entity = new GroupDetailEntity(json, gson);
            activity.applyGroupDetail(1, entity);
        } else {
            GroupDetailEntity entity = gson.fromJson(json, GroupDetailEntity.class);
            // A group of any kind other than the video kind goes to the activity and is not bound
            // here. The two branches below run only for video-kind groups or when the entity or
            // its group is null.
            if (entity != null && entity.group != null && entity.group.kind != GroupEntity.TYPE_GROUPS_VIDEO) {
                activity.applyGroupDetail(entity.group.kind, entity);
            } else if (entity != null && entity.group != null && entity.group.isCompetitionGroup()) {
                bindCompetitionGroup(entity);
            } else {
                // For live groups, live posts are swapped into commList so that the generic bind
                // shows them, and the post button gets the live icon.
                if (entity != null && (entity.group != null && entity.group.kind == GroupEntity.TYPE_GROUPS_LIVE)) {
                    isLive = true;
                    activity.hideShareButton();
                    activity.setLive(true);
                    downloadUrl = entity.downloadUrl;
                    entity.commList = entity.livePostList;
                    ((ImageView) rootView.findViewById(R.id.circle_post_button)).setImageResource(R.drawable.ltj_zb_fatieanniu);
                }
                bindGroupDetail(entity);
            }
        }
    }


    /**
     * A 404 status shows the server's picture in the mask view and returns without touching the
     * lists. Share info, the anonymous icon, the group type (except for own posts), the vote
     * defaults and the read-only visibility of the post button are updated first. linkBtnStatus
     * changes only when the response carries one.
     */
    public void bindGroupDetail(GroupDetailEntity entity) {
        activity.setRequestFrom(requestFrom);
        if (entity.status_code == 404) {
            DialogUtils.showEmptyView(entity.pic_url, maskView, loadingView);
            return;
        }
        if (!entity.isShareNull()) {
            shareInfo = entity.getShareInfo();
        }
        if (entity.group != null && entity.group.anonymous) {
            anonymous = true;
            ((ImageView) rootView.findViewById(R.id.circle_post_button)).setImageResource(R.drawable.ltj_nimingquan_fatieanniu);
        }
        groupLoaded = false;
        if (entity.group != null) {
            if (!isOwnGroup) {
                groupType = entity.group.kind;
            }
            this.voteOptions = entity.group.getDefaultStringOptions();
            if (entity.group.isReadOnly()) {
                rootView.findViewById(R.id.circle_post_button).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.circle_post_button).setVisibility(View.VISIBLE);
            }
        }

        if (entity.linkBtnStatus != null) {
            this.linkBtnStatus = entity.linkBtnStatus;
        }

        setLoadListData(entity);
    }

    /**
     * A response without a next-page record is ignored entirely, so the lists and footer stay as
     * they were. Otherwise page 1 clears both lists, and the entity goes to the post branch or,
     * for competition groups, to the entry branch.
     */
    public void setLoadListData(GroupDetailEntity entity) {
        if (entity == null) {
            return;
        }
        if (entity.getNextPageRecord() != null) {
            nextPageRecord = entity.getNextPageRecord();
            if (page == 1) {
                commList.clear();
                competList.clear();
            }
            if (entity.group != null && !entity.group.isCompetitionGroup()) {
                // A null, empty or short page sets the no-more footer. The empty-feed check below
                // can then replace it with the empty layout.
                if (entity.commList == null || entity.commList.size() == 0 || (entity.commList.size() < pageSize)) {
                    noMoreData = true;
                    setFooterState(2);
                }
                // True only when the response has no entries and nothing was loaded before. Own
                // posts use state 4 and other lists state 3.
                if (entity.commList == null && commList.size() == 0 || (entity.commList != null && entity.commList.size() == 0 && commList.size() == 0)) {
                    if (isOwnGroup) {
                        setFooterState(4);
                    } else {
                        setFooterState(3);
                    }
                }
                if (entity.commList != null && entity.commList.size() > 0) {
                    commList.addAll(entity.commList);
                }

                if (activity != null && !activity.isFinishing() && !this.isLive() && entity.group.kind != GroupEntity.TYPE_GROUPS_VIDEO && entity.commList != null && entity.commList.size() > 0) {
                    // Ads are inserted only into the rows just added. For example, 10 loaded and
                    // 10 new gives 20 rows and a start index of 10.
                    int start = commList.size() - entity.commList.size();
                    AdManager.getInstance().getNativeProxy().fillAds(commList, start, AdConfig.Area.list);
                }

                notifyListChanged();
                loading = false;
                // Completes the pull header only for the page-1 answer to a pull gesture.
                if (pullRefreshing && page == 1) {
                    refreshLayout.refreshComplete();
                    pullRefreshing = false;
                }
                if (scrollOnLoad) {
                    recyclerView.scrollToPosition(0);
                    scrollOnLoad = false;
                }
            } else {
                // For competition groups, page 1 puts the load-more wrapper back on the grid;
                // entries go to competList and competAdapter is notified.
                if(page == 1){
                    //恢复recyclerview的wrapperadapter
                    recyclerView.setAdapter(wrapperAdapter);
                }
                if (entity.gameEntryList == null || entity.gameEntryList.size() == 0 || (entity.gameEntryList.size() < pageSize)) {
                    noMoreData = true;
                    setFooterState(2);
                }
                if (entity.gameEntryList == null && competList.size() == 0 ||
                        entity.gameEntryList != null && entity.gameEntryList.size() == 0 && competList.size() == 0) {
                    setFooterState(3);
                }

                if (entity.gameEntryList != null && entity.gameEntryList.size() > 0) {
                    competList.addAll(entity.gameEntryList);
                }
                if (competAdapter != null) {
                    competAdapter.notifyDataSetChanged();
                }
                loading = false;
                if (pullRefreshing && page == 1) {
                    refreshLayout.refreshComplete();
                    pullRefreshing = false;
                }
                if (scrollOnLoad) {
                    recyclerView.scrollToPosition(0);
                    scrollOnLoad = false;
                }
            }
        }
    }

    /**
     * Shows the competition button in place of the post button and hides the activity's group
     * switch. It stores the rule title and id for startTakeCompetition, then binds the entries
     * through setLoadListData.
     */
    public void bindCompetitionGroup(GroupDetailEntity entity) {
        if (entity.group != null) {
            groupType = entity.group.kind;
        }
        if (!entity.isShareNull()) {
            shareInfo = entity.getShareInfo();
        }
        gameRule = entity.group.gameRule;
        gameRuleId = entity.group.gameRulePostId;
        competitionButton.setVisibility(VISIBLE);
        postButton.setVisibility(GONE);
        groupLoaded = false;
        activity.hideGroupSwitch();
        setLoadListData(entity);
    }

    /**
     * 刷新于加载
     */
    public void setFooterState(int state) {
        // States: -1 hides everything, 0 shows the refresh-date row, 1 shows click-to-load-more, 2
        // shows no-more, 3 and 4 show an empty layout (the featured variant when getStarOnly
        // returns 1). States 3 and 4 currently lay out the footer the same way.
        switch (state) {
            case -1:
                refreshDateLayout.setVisibility(GONE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(GONE);
                noDataLayout.setVisibility(GONE);
                break;
            case 0:
                refreshDateLayout.setVisibility(VISIBLE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(GONE);
                noDataLayout.setVisibility(GONE);
                break;
            case 1:
                refreshDateLayout.setVisibility(GONE);
                addMoreText.setVisibility(VISIBLE);
                noMoreText.setVisibility(GONE);
                noDataLayout.setVisibility(GONE);
                break;
            case 2:
                refreshDateLayout.setVisibility(GONE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(VISIBLE);
                noDataLayout.setVisibility(GONE);
                break;
            case 3:
                refreshDateLayout.setVisibility(GONE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(GONE);
                if (getStarOnly() == 1) {
                    jinghuaNoDataLayout.setVisibility(VISIBLE);
                } else {
                    noDataLayout.setVisibility(VISIBLE);
                }
                break;
            case 4:
                refreshDateLayout.setVisibility(GONE);
                addMoreText.setVisibility(GONE);
                noMoreText.setVisibility(GONE);
                if (getStarOnly() == 1) {
                    jinghuaNoDataLayout.setVisibility(VISIBLE);
                } else {
                    noDataLayout.setVisibility(VISIBLE);
                }
                break;
        }
    }

    @Override
    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    @Override
    public void setEndPos(long endPos) {
        this.endPos = endPos;
    }

    @Override
    public long getEndItemId() {
        return endItemId;
    }

    @Override
    public long getStartItemId() {
        return startItemId;
    }

    public void loadMore() {
        // Both branches reduce to: return if the feed is finished, a request is running, or the
        // list is still empty; otherwise advance one page. Competition groups check competList,
        // and all others check commList.
        if (groupType == GroupEntity.TYPE_GROUPS_COMPETITION) {
            if (noMoreData || (!noMoreData && (loading || competList.size() <= 0))) {
                return;
            }
            page++;
            loadPosts();
        } else {
            if (noMoreData || (!noMoreData && (loading || commList.size() <= 0))) {
                return;
            }
            page++;
            loadPosts();
        }
    }

    /**
     * Marks the vote locally and redraws before the request is sent. postId is the group id parsed
     * as a number, or 0 when it is null.
     */
    private void vote(int choice, int percent, CommListEntity voteComm) {
        voteComm.refreshVotePercent(percent);
        voteComm.setVoted();
        notifyListChanged();
        long postId = 0;
        if (groupId != null) {
            postId = Long.parseLong(groupId);
        }
        String content = SnsPostEntity.buildRelyVoteTopicUrl(postId, voteComm.id, "0", false, requestFrom, "", choice);
        // vkey is an MD5 of the stored member identifiers, then postId, the item id and two
        // literal zeros. When the user-id preference is empty, the device preference is appended
        // twice.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(PrefUtils.get("Member-miei", ""));
        stringBuffer.append(TextUtils.isEmpty((CharSequence) PrefUtils.get("Member-jcnuserid", "")) ? PrefUtils.get("Member-miei", "") : PrefUtils.get("Member-jcnuserid", ""));
        stringBuffer.append("" + postId);
        stringBuffer.append("" + voteComm.id);
        stringBuffer.append("0");
        stringBuffer.append(0);
        String vkey = Md5Utils.md5(stringBuffer.toString());
        content += "&vkey=" + vkey;
        Map<String, String> params = new HashMap<>();
        params.put("content", "");
        params.put("picUrl", "");
        activity.getPostPresenter().postRequestWithParams(content, params);
    }

    @Override
    public void notifyListChanged() {
        // Only the wrapper is notified; it covers both the posts and the footer.
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupDetail(GroupDetailEntity groupDetailEntity) {

    }

    @Override
    public void onShowLoadingDialog() {

    }

    @Override
    public void dismissLoadingDialog() {

    }

    @Override
    public void onRespSuccess(int what, String result) {
        // Codes 1 and 2 match the handleProfileAction calls made by the post and competition
        // buttons; code 3 runs the pending vote with the stored choice.
        switch (what) {
            case 1:
                checkLiveOrPost();
                break;
            case 2:
                startTakeCompetition();
                break;
            case 3:
                vote(voteIndex, votePercent, voteComm);
                break;
        }

    }

    /**
     * 加载广告
     */
    @Override
    public void loadAd(long slot) {
        // Negative slots and slots outside the list area are ignored. The ad is placed only if the
        // slot's index points at an existing row, and it is popped from the manager only after
        // that check passes.
        if (slot < 0) {
            return;
        }
        if (AdUtils.matchesSlot(slot, AdConfig.Area.list)) {
            int index = AdUtils.getAdIndex(slot);
            if (StringFormatUtils.isListEmpty(commList) || index >= commList.size()) {
                return;
            }
            NativeAdModel model = AdManager.getInstance().popNativeAd(slot);
            if (model != null) {
                commList.get(index).setNativeAd(model);
                notifyListChanged();
            }
        }
    }

    @Override
    public void onRespFaild(int what, int errCode, String errMsg) {

    }

    @Override
    public void onRespFaild(String errMsg) {

    }

    @Override
    public void onDetach() {
        // Stops the presenter and cancels image downloads tagged with this view, so late results
        // do not reach a detached view.
        if (presenter != null) {
            presenter.destroy();
        }
        ImageDownloader.cancelAll(this);
    }
}
