/*
 * Shows one group's post feed inside PostListActivity: it builds a pull-to-refresh list with a
 * group header and a status footer, asks JsonPresenter for pages, and binds each parsed
 * GroupDetailEntity into either the post list (GroupPostAdapter) or the competition list
 * (CompetitionAdapter). Paging state (pageIndex, loading, noMoreData, nextPageRecord, loadedCount)
 * is shared by the scroll listener, the refresh paths and the response callbacks: loadPosts sets
 * loading, and showJson, showError, onGroupDetail and setLoadListData clear it. Floating buttons
 * lead to posting, starting a competition or a daka check-in after login and profile checks.
 * Actions deferred for profile completion resume through onRespSuccess using codes 1 to 4. The
 * view also records the first and last visible item ids for the host and attaches list ads.
 */
package cn.j.guang.ui.view.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.BindMobileRemindActivity;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.LivePlayerActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.activity.post.TakeCompetitionActivity;
import cn.talrolor.guang.ui.adapter.CompetitionAdapter;
import cn.talrolor.guang.ui.adapter.GroupPostAdapter;
import cn.j.guang.ui.view.FlowLayout;
import cn.jalrevik.guang.utils.EmptyPageUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.event.GroupEvents;
import cn.talrolor.hers.business.login.UserSession;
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
import cn.j.hers.business.presenter.group.JsonPresenter;
import cn.j.hers.business.presenter.group.view.JsonView;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 圈子帖子列表页面
 */
@SuppressLint("ViewConstructor")
public class GroupPostListView extends AbsPostsPageView implements JsonView {
    public static String groupIdKey = "group_id";
    /**
     * Set only by the pull-to-refresh listener; setLoadListData clears it and calls
     * onRefreshComplete once page 1 has been bound.
     */
    private boolean pullRefreshing = false;
    JsonPresenter listPresenter;
    private View rootView;
    /**
     * loading blocks overlapping requests, because loadPosts returns at once while it is true;
     * every response path sets it back to false. noMoreData is set when a page brings fewer than
     * 10 items, stops loadNextPage, and is reset whenever page 1 is requested.
     */
    private boolean noMoreData = false, loading = false;
    private String sessionData;
    private ProgressBar loadingBar = null;
    private PostListActivity activity = null;
    /**
     * postType is never reassigned in this class and goes unchanged into the list URL. pageIndex 1
     * means "first page": it clears both lists, rebinds the header and sends no cursor. pageCount
     * is the page size in the URL, while the end-of-data test in setLoadListData uses a literal
     * 10.
     */
    private int postType = 0, pageIndex = 1, pageCount = 10;
    /**
     * Taken from the group's default string options in bindDetail; handed to the post editor only
     * when it is non-empty.
     */
    private ArrayList<String> voteOptions;
    //照片
    private GroupPostAdapter postAdapter;
    //比赛
    private CompetitionAdapter competAdapter;
    /**
     * Handed to GroupPostAdapter at construction. Loading code clears and appends to this same
     * list, then calls notifyDataSetChanged. Instance initializers run right after
     * super(activity), so this list exists before initViews builds the adapter.
     */
    private List<CommListEntity> commList = new ArrayList<>();
    private List<CompetEntity> competList = new ArrayList<CompetEntity>();
    // 下拉刷新
    private PullToRefreshListView refreshListView = null;
    private TextView noMoreText, clickToAddMoreText;
    private ImageView returnTopButton;
    private ListView listView;
    private View emptyView;
    /**
     * Overwritten by the constructor. sendVote parses it with Long.parseLong, so it must hold
     * digits whenever a vote is sent.
     */
    private String groupId = "2";
    private GroupHeadView groupHeader;
    private RotateAnimation returnTopAnim;
    /**
     * The three footer parts below, and footerJinghuaNoData, are switched on and off only by
     * setFooterState.
     */
    private RelativeLayout footerNormalNoData; //一般组NOdata
    private LinearLayout footerJinghuaNoData; //精华图片帖NOdata
    private LinearLayout refreshDateLayout;

    /**
     * Query fragment passed into the list URL on every load; setItsParam and clearItsParam rewrite
     * its its= value.
     */
    private String itsQuery;

    /**
     * Set by refresh() and consumed by setLoadListData, which selects list position 1 after
     * binding and then clears it. If the load was skipped because another request was in flight,
     * the flag stays set and applies to the next bind.
     */
    private boolean scrollToTopPending = false;

    /**
     * Offset sent with the list request: the number of posts already held, or 0 on page 1.
     */
    private int loadedCount = 0;
    /**
     * Raised by setItsParam; nothing in this class lowers it again.
     */
    public boolean hasNewIts = false;

    private int starType;
    private String requestFrom;
    private ImageView postButton;
    private ImageView competitionButton;
    public boolean dakaMode;
    private int listType;
    /**
     * Fixed to the constructor's requestFrom. setRequestFrom can change requestFrom later, but not
     * this copy, which decides whether follow events are posted.
     */
    private String recommendSource;
    private String groupTitle;
    private long gameRuleId;

    private FlowLayout littleGroupsLayout;
    private Gson gson = new Gson();
    private String liveUrl;
    private int groupKind;
    /**
     * A window of visible rows recorded when scrolling stops and after each bind. startPos only
     * ever moves down and endPos only up, so the host seeds them with setStartPos and setEndPos.
     * With startPos left at its initial 0, the first-item branch never runs.
     */
    private long startItemId = 0, endItemId = 0;
    private long pendingItemId = 0, startPos = 0, endPos = 0;
    /**
     * Arguments of a vote held back until the profile is completed; onRespSuccess case 3 replays
     * them through sendVote.
     */
    private int pendingVoteValue;
    private int pendingOptionId;
    private CommListEntity pendingVoteEntity;
    /**
     * Cursor returned by the last response. It is sent only for pages after the first, where an
     * empty string is sent instead.
     */
    private String nextPageRecord;
    /**
     * Set once a bound group is anonymous. It routes the editor to PostEditActivity and changes
     * the post button image.
     */
    private boolean anonymousPost;
    private boolean isLive;
    private boolean isHeaderShown = false;
    private ShareInfoEntity.ShareInfo shareInfo;
    public GroupDetailEntity.LinkBtnStatus linkBtnStatus;
    /**
     * Shared by every instance; it gives the return-top spin a constant speed.
     */
    static final Interpolator linearInterpolator = new LinearInterpolator();

    /**
     * @param starType =0,普通状态下的圈子 ; =1,精华状态下的圈子
     */
    public GroupPostListView(PostListActivity activity, String groupId, int starType, String sessionData, String requestFrom,
                             String itsQuery, boolean dakaMode, int listType) {
        // The fields must be assigned before initViews(), because it reads dakaMode to decide which
        // floating buttons to show.
        super(activity);
        this.activity = activity;
        this.groupId = groupId;
        this.starType = starType;
        this.sessionData = sessionData;
        this.requestFrom = requestFrom;
        this.itsQuery = itsQuery;
        this.dakaMode = dakaMode;
        this.listType = listType;
        // Copied here so recommendSource keeps the entry value even after setRequestFrom replaces
        // requestFrom.
        this.recommendSource = requestFrom;
        initViews();
    }

    /**
     * True after bindDetail sees a live-kind group, or after setIsLive. It switches taps to the
     * live player and the post button to the live web page.
     */
    @Override
    public boolean isLive() {
        return isLive;
    }

    public void setIsLive(boolean b) {
        isLive = b;
    }

    @Override
    public ShareInfoEntity.ShareInfo getShareInfo() {
        return shareInfo;
    }

    /**
     * Returns the group kind from the last bind, or 0 before any bind. In dakaMode bindDetail does
     * not update it.
     */
    public int getGroupType() {
        return groupKind;
    }

    @Override
    public void setLinkBtnStatus(GroupDetailEntity.LinkBtnStatus status) {
        linkBtnStatus = status;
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
     * Builds the whole view tree once, from the constructor. The group header is added before the
     * adapter is set and setupListeners caches listView, so list positions and later scroll calls
     * depend on this order. The constructor's fields must already be assigned.
     */
    public void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.comment_page_view, null);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.activity_home_timeline_loading);
        // The adapter gets this view as its group callback, and that is how votes and ad requests
        // reach vote() and loadAd().
        postAdapter = new GroupPostAdapter(activity, commList);
        postAdapter.setGroupCallback(this);
        competAdapter = new CompetitionAdapter(activity, competList);
        // Tapping like on a competition entry opens that entry's detail page with its id as
        // postId.
        competAdapter.setOnLikeClickListener(new CompetitionAdapter.OnLikeClickListener<CompetEntity>() {
            @Override
            public void onLikeClick(CompetEntity obj) {
                Intent intent = new Intent(getContext(), CompetitionPostDetialActivity.class);
                intent.putExtra("postId", obj.id);
                getContext().startActivity(intent);
            }
        });

        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.activity_home_timeline_listview);
        refreshListView.setShowIndicator(false);
        // Tapping the empty view restarts from page 1 and forces loading to false, so a request
        // goes out even if an earlier one is still pending.
        emptyView = activity.getLayoutInflater().inflate(R.layout.list_empty_view, null);
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIndex = 1;
                loading = false;
                loadPage();
            }
        });
        // The header receives attentionListener, so follow and unfollow changes can be turned into
        // GroupEvents.FollowEvent.
        groupHeader = new GroupHeadView(activity);
        groupHeader.setAttentionListener(attentionListener);
        littleGroupsLayout = (FlowLayout) groupHeader.findViewById(R.id.little_groups);
        refreshListView.getRefreshableView().addHeaderView(groupHeader);

        View footerView = LayoutInflater.from(activity).inflate(R.layout.common_footer, null);
        footerNormalNoData = (RelativeLayout) footerView.findViewById(R.id.layout_footer_normal_nodata);
        footerJinghuaNoData = (LinearLayout) footerView.findViewById(R.id.layout_footer_jinghua_nodata);
        refreshDateLayout = (LinearLayout) footerView.findViewById(R.id.layout_refresh_date);
        noMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_no_more);
        noMoreText.setText("已无更多数据");
        clickToAddMoreText = (TextView) footerView.findViewById(R.id.layout_refresh_click_to_add_more);
        clickToAddMoreText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
        refreshListView.getRefreshableView().addFooterView(footerView);

        // Every group starts on the post adapter; setLoadListData swaps in competAdapter when a
        // competition group's first page arrives.
        refreshListView.getRefreshableView().setAdapter(postAdapter);

        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Two header positions come before the posts, so the tapped position minus 2 is
                // the commList index. For example, position 5 opens commList.get(3). Taps on
                // headers or the footer past the list are ignored.
                if (position < 2 || position - 2 >= commList.size()) { //跳过列表头部
                    return;
                }
                CommListEntity clickItem = commList.get(position - 2);
                Intent intent = new Intent();
                try {
                    // Live groups open the player keyed by the live id; other groups open the post
                    // detail screen. Both carry the group id, group kind, media type and sign-in
                    // flag.
                    if (isLive()) {
                        intent.setClass(activity, LivePlayerActivity.class);
                        intent.putExtra("KEY_LIVE_ID", clickItem.id);
                    } else {
                        intent.setClass(activity, PostDetailActivity.class);
                        intent.putExtra("", clickItem.id);
                    }
                    intent.putExtra("request_from", "group");
                    intent.putExtra("tigidfg", clickItem.groupId);
                    intent.putExtra("tigfg", groupKind);
                    intent.putExtra("mediatype", commList.get(position - 2).getMediaType());
                    intent.putExtra("tbsignin", commList.get(position - 2).isSignin);
                    if (!TextUtils.isEmpty(clickItem.sessionData)) {
                        // The item's sessionData is URL-encoded as UTF-8 before it is passed on.
                        intent.putExtra("sessionData", URLEncoder.encode(clickItem.sessionData, "UTF-8"));
                    }
                    // Request code 200 marks the result as coming from a post opened in this list.
                    activity.startActivityForResult(intent, 200);
                } catch (ClassCastException classCastException) {
                    KeyboardUtils.clearArrayMapCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setupListeners();

        competitionButton = (ImageView) rootView.findViewById(R.id.circle_competition_button);

        postButton = (ImageView) rootView.findViewById(R.id.circle_post_button);
        // In daka mode only the check-in button floats. Otherwise the return-top control shows,
        // and the competition button stays hidden until bindCompetitionDetail reveals it.
        if (dakaMode) {
            postButton.setVisibility(View.GONE);
            competitionButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_circle_return_top).setVisibility(View.GONE);
            rootView.findViewById(R.id.circle_daka_button).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.layout_circle_return_top).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.circle_daka_button).setVisibility(View.GONE);
            competitionButton.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.circle_daka_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDaka();
            }
        });

        rootView.findViewById(R.id.circle_post_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting needs a login and a complete profile. An incomplete profile goes to
                // activity.handleProfileAction(1), and code 1 is the onRespSuccess case that calls
                // startLivePost.
                if (UserSession.isLoggedIn()) {
                    if (UserSession.isProfileComplete()) {
                        startLivePost();
                    } else {
                        if (activity != null && activity instanceof PostListActivity) {
                            activity.handleProfileAction(1);
                        }
                    }
                } else {
                    if (activity != null && activity instanceof PostListActivity) {

                        // Logged-out users go through login first. After a successful login,
                        // posting continues only if the profile is already complete; otherwise
                        // nothing follows, and a failed login does nothing.
                        MineNavigator.getInstance().openLoginWithGroup(getContext(), groupId, new LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                if (UserSession.isProfileComplete()) {
                                    startLivePost();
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
            public void onClick(View v) {
                // Same gate as the post button, but with profile action code 2, which
                // onRespSuccess maps to openCompetition.
                if (UserSession.isLoggedIn()) {
                    if (UserSession.isProfileComplete()) {
                        openCompetition();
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
                                openCompetition();
                            }
                        }

                        @Override
                        public void onLoginFail() {

                        }
                    });
                }
            }
        });

        returnTopButton = (ImageView) rootView.findViewById(R.id.circle_return_top);
        returnTopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spin repeats without end; it stops only when a response handler calls
                // clearAnimation on this button.
                returnTopButton.startAnimation(returnTopAnim);
                scrollToTop();
            }
        });

        // Two full turns (720 degrees) about the image centre every 800 ms.
        returnTopAnim = new RotateAnimation(0.0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        returnTopAnim.setInterpolator(linearInterpolator);
        returnTopAnim.setDuration(800);// 设置动画持续时间
        returnTopAnim.setRepeatCount(Animation.INFINITE);//设置重复次数
        returnTopAnim.setRepeatMode(Animation.RESTART);

        addView(rootView);
        // Created last, after every view its callbacks touch (returnTopButton, refreshListView,
        // loadingBar) has been assigned.
        listPresenter = new JsonPresenter(this);
    }

    /**
     * 发起比赛
     */
    private void openCompetition() {
        Intent intent = new Intent(getContext(), TakeCompetitionActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupTitle", groupTitle);
        intent.putExtra("gameRuleId", gameRuleId);
        intent.putExtra("request_from", requestFrom);
        intent.putExtra("sessionData", sessionData);
        // Request code 300 tags the result of the competition screen.
        activity.startActivityForResult(intent, 300);

        EventReporter.reportEvent(JcnApplication.getAppContext(), "game_play_from_group");
    }

    /**
     * 发表动态
     */
    private void startLivePost() {
        // Live groups open a web page at liveUrl (type 13) rather than an editor. Other groups
        // first refresh bind-mobile data through fetchMenuPlugin, which then opens the editor.
        if (isLive()) {
            MineNavigator.getInstance().openWebViewWithType(activity, 13, "直播", liveUrl);
            return;
        }

        this.fetchMenuPlugin();

    }


    private void openPostEditor() {
        // Reads the flag that fetchMenuPlugin stores. It defaults to false, so if it was never
        // stored the user is sent to the bind-mobile reminder instead of the editor.
        Boolean hasBindMobile = PrefUtils.get("my_has_bind_mobile", false);
        if (!hasBindMobile) {
            Intent intent = new Intent(getContext(), BindMobileRemindActivity.class);
            activity.startActivity(intent);
            return;
        }

        Intent intent = new Intent(activity, PostEditActivity.class);
        activity.eventBusEnable();
        // Senior post types and anonymous groups keep PostEditActivity and receive the link button
        // state and the anonymous flag; all others switch the same intent to CirclePostActivity.
        if (PostSendPresenter.isSeniorPostType() || anonymousPost) {
            intent.setClass(activity, PostEditActivity.class);
            intent.putExtra("exo_link_btn_state", linkBtnStatus);
            intent.putExtra("exb_anonymous", anonymousPost);
        } else {
            intent.setClass(activity, CirclePostActivity.class);
        }
        intent.putExtra("exs_group_id", groupId + "");
        intent.putExtra("exs_group_title", groupId + "");
        intent.putExtra("exi_group_type", groupKind);
        if (!StringFormatUtils.isEmpty(voteOptions)) {
            intent.putExtra("exo_vote_options", voteOptions);
        }
        intent.putExtra("request_from", "group_post");
        intent.putExtra("sessionData", sessionData);
        // Request code 3011 tags the editor result.
        activity.startActivityForResult(intent, 3011);
    }

    /**
     * On a non-null success it saves the bind state, mobile number and schema into prefs, then
     * opens the editor. On a network error it opens the editor with whatever flag was stored
     * before. A null response opens nothing.
     */
    public void fetchMenuPlugin() {
        String url = MenuPluginListEntity.buildMyMenuUrl();
        HttpClient.getJsonObject(url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleMenuResponse((JsonObject) response);
            }

            private void handleMenuResponse(JsonObject reponse) {
                if (reponse != null) {
                    Gson gson = new Gson();
                    MenuPluginListEntity entity = gson.fromJson(reponse, MenuPluginListEntity.class);
                    if (entity != null && entity.bindMobile != null) {
                        PrefUtils.put("my_has_bind_mobile", entity.bindMobile.getHasBind());
                        PrefUtils.put("my_bind_mobile", entity.bindMobile.getMobileNumber());
                        PrefUtils.put("my_kefu_schema", entity.bindMobile.getSchema());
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


    /**
     * 刷新数据
     */
    @Override
    public void refresh() {
        // Forces a first-page load and asks for the list to be repositioned once the data is
        // bound.
        pageIndex = 1;
        scrollToTopPending = true;
        loadPage();
    }

    /**
     * On errcode 0 the activity shows a sign-in tip for the returned post. On any other code the
     * alert text is toasted, and if a post id came back, its= is pointed at that post and the list
     * is refreshed from the top. A null entity or null data does nothing.
     */
    public void requestDaka() {
        String dakaUrl = DakaEntity.buildUrl(groupId, requestFrom, sessionData);
        HttpClient.getObject(dakaUrl, DakaEntity.class, new Response.Listener<DakaEntity>() {
            @Override
            public void onResponse(DakaEntity dakaEntity) {
                handleDakaResponse(dakaEntity);
            }

            private void handleDakaResponse(DakaEntity dakaEntity) {
                if (dakaEntity != null && dakaEntity.data != null) {
                    if (dakaEntity.errcode == 0) {
                        activity.showSigninTip(dakaEntity.data.post_id);
                    } else {
                        ToastUtils.showDakaToast(activity, "" + dakaEntity.data.alert);
                        if (dakaEntity.data != null && dakaEntity.data.post_id != 0) {
                            setItsParam(String.valueOf(dakaEntity.data.post_id));
                            scrollToTop();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure shows a fixed daka toast text.
                ToastUtils.showDakaToast(activity, "2131689940");
            }
        }, activity);
    }

    @Override
    public void setItsParam(String its) {
        hasNewIts = true;
        if (TextUtils.isEmpty(itsQuery)) {
            itsQuery = "&" + "its=" + its;
        } else if (itsQuery.contains("its=")) {
            String[] itsStr = itsQuery.split("its=", -1);
            if (itsStr[1].contains("&")) {
                String[] itsIJ = itsStr[1].split("&", -1);
                itsQuery = itsStr[0] + "its=" + its + "&" + itsIJ[1];
            } else {
                itsQuery = itsStr[0] + "its=" + its;
            }
        } else {
            itsQuery = itsQuery + "&" + "its=" + its;
        }
    }

    @Override
    public void clearItsParam() {
        if (!TextUtils.isEmpty(itsQuery) && itsQuery.contains("its=")) {
            String[] itsStr = itsQuery.split("its=");
            if (itsStr.length < 2) {
                return;
            }
            if (itsStr[1].contains("&")) {
                String[] itsIJ = itsStr[1].split("&", -1);
                itsQuery = itsStr[0] + "its=" + "&" + itsIJ[1];
            } else {
                itsQuery = itsStr[0] + "its=";
            }
        }

    }

    /**
     * The value sent as the star filter and used to pick the empty-footer art. Starred mode (1)
     * inside a live activity becomes 2; every other case returns starType unchanged.
     */
    private int getStarOnly() {
        if (starType == 1 && activity.isLive()) {
            return starType + 1;
        }
        return starType;
    }

    @Override
    public void scrollToTop() {
        // A synthetic ACTION_CANCEL stops any touch gesture in progress before the jump to the
        // top, and then the pull-to-refresh header is put into its refreshing state.
        listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        if (listView != null && postAdapter != null) {
            listView.setSelection(0);
        }
        if (refreshListView != null) {
            refreshListView.setRefreshing();
        }
    }

    @Override
    public void refreshToTop() {
        // The scroll runs 100 ms later on the current thread's looper; the footer is hidden right
        // away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToTop();
            }
        }, 100);

        setFooterState(-1);
    }

    @Override
    public void onGroupDetail(final GroupDetailEntity detail) {
        loading = false;
        returnTopButton.clearAnimation();
        refreshListView.onRefreshComplete();

        loadingBar.setVisibility(View.GONE);

        setFooterState(-1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pageIndex = 1;
                bindDetail(detail);
            }
        }, 100);
    }

    private void loadPage() {
        loadPosts(false);
    }

    /**
     * loadedCount starts as the number of posts held and is the offset for the next page. For
     * example, 20 held posts make the offset 20. Page 1 resets it to 0, clears noMoreData and
     * drops hot posts. A pull refresh hides the footer, and any other load shows the loading row.
     */
    private void loadPosts(boolean pullRefresh) {
        if (loading) {
            return;
        }
        loading = true;
        loadedCount = commList.size();
        if (pageIndex == 1) {
            noMoreData = false;
            loadedCount = 0;
            postAdapter.clearHotPosts();
        }

        setFooterState(pullRefresh ? -1 : 0);

        String listurl = GroupDetailEntity.buildPostListUrl(postType, itsQuery, getStarOnly(), loadedCount,
                dakaMode, pageCount, ((pageIndex == 1) ? "" : nextPageRecord), requestFrom, sessionData, listType);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "group");
        // The request start time is stored under a fixed pref key before the request goes out.
        PrefUtils.put("api_request_performance_key_group", Long.valueOf(new Date().getTime()));
        listPresenter.loadData(listurl);
    }

    @Override
    public void showError(VolleyError error) {
        loading = false;
        returnTopButton.clearAnimation();
        refreshListView.onRefreshComplete();
        loadingBar.setVisibility(View.GONE);
        setFooterState(1);
    }

    @Override
    public void showJson(JsonObject response) {
        if (activity != null && !activity.isFinishing()) {
            loading = false;
            returnTopButton.clearAnimation();
            refreshListView.onRefreshComplete();
            loadingBar.setVisibility(View.GONE);
            if (response == null) {
                return;
            }
            GroupDetailEntity entity;
            if (!dakaMode) {
                entity = gson.fromJson(response, GroupDetailEntity.class);
            } else {
                entity = new GroupDetailEntity(response, gson);
            }
            if (entity != null) {
                bindDetail(entity);
            }
        }
    }

    public void bindDetail(GroupDetailEntity entity) {
        // Order matters. A 404 shows the not-found page and stops. A competition group is handed
        // to bindCompetitionDetail. A live group copies livePostList into commList so the shared
        // list code below shows live posts. After that come hot posts, share info, anonymity, the
        // group settings and finally the list data.
        activity.setRequestFrom(requestFrom);
        if (entity.status_code == 404L) {
            EmptyPageUtils.showNotFound(entity.pic_url, refreshListView.getRefreshableView(), loadingBar);
            return;
        }
        if (entity.group != null && entity.group.isCompetitionGroup()) {
            bindCompetitionDetail(entity);
            return;
        }
        // 直播圈
        if (entity.group != null && entity.group.kind == GroupEntity.TYPE_GROUPS_LIVE) {
            isLive = true;
            activity.hideShareButton();
            activity.setLive(true);
            groupHeader.setupSpacing();
            liveUrl = entity.downloadUrl;
            entity.commList = entity.livePostList;
            ((ImageView) rootView.findViewById(R.id.circle_post_button))
                    .setImageResource(R.drawable.ltj_zb_fatieanniu);
        }
        if (entity.hotPosts != null && !entity.hotPosts.equals("")) {
            // The hot post goes into the adapter at the position the server gives, parsed with
            // Integer.valueOf.
            postAdapter.putHotPosts(Integer.valueOf(entity.hotPosts.postion), entity.hotPosts);
        }
        if (!entity.isShareNull()) {
            shareInfo = entity.getShareInfo();
        }
        if (entity.group != null && entity.group.anonymous) {
            anonymousPost = true;
            ((ImageView) rootView.findViewById(R.id.circle_post_button))
                    .setImageResource(R.drawable.ltj_nimingquan_fatieanniu);
        }
        isHeaderShown = false;
        littleGroupsLayout.setVisibility(View.GONE);
        if (entity.group != null) {
            // groupKind is left untouched in daka mode, so it keeps its old value (0 before any
            // bind).
            if (!dakaMode) {
                groupKind = entity.group.kind;
            }
            voteOptions = entity.group.getDefaultStringOptions();
            // Read-only groups hide the post button; others show it again, which undoes an earlier
            // hide.
            if (entity.group.isReadOnly()) {
                rootView.findViewById(R.id.circle_post_button).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.circle_post_button).setVisibility(View.VISIBLE);
            }
        }
        if (entity.linkBtnStatus != null) {
            linkBtnStatus = entity.linkBtnStatus;
        }
        setLoadListData(entity);
    }

    /**
     * Does nothing unless the response carries a next-page record, so a response without one
     * leaves both lists and the header as they were. On page 1 both lists are cleared and the
     * header is rebound before new items are added.
     */
    public void setLoadListData(GroupDetailEntity entity) {
        if (entity == null) {
            return;
        }
        if (entity.getNextPageRecord() != null) {
            nextPageRecord = entity.getNextPageRecord();
            if (pageIndex == 1) {
                commList.clear();
                competList.clear();
                groupHeader.bindData(entity.recommendGroups, entity.getTopItems(), entity.group, entity.getGroupDetailUrl(),
                        entity.topContributors, entity.slideList, entity.intervalMillis, groupId);
            }
            if (entity.group != null && !entity.group.isCompetitionGroup()) {
                // A short page ends paging. For example, 7 items on page 3 set noMoreData and show
                // "no more". If the page is empty and nothing is held, the empty footer (4 in daka
                // mode, 3 otherwise) replaces it because it is set afterwards.
                if (entity.commList == null || entity.commList.size() == 0 || entity.commList.size() < 10) {
                    noMoreData = true;
                    setFooterState(2);
                }
                if ((entity.commList == null || entity.commList.size() == 0) && commList.size() == 0) {
                    if (dakaMode) {
                        setFooterState(4);
                    } else {
                        setFooterState(3);
                    }
                }
                if (entity.commList != null && entity.commList.size() > 0) {
                    commList.addAll(entity.commList);
                }
                // Runs after the list lays out the new rows. The first visible position is used
                // directly as a commList index, while the last one is reduced by one: last visible
                // 8 checks commList index 7 against endPos.
                refreshListView.getRefreshableView().post(new Runnable() {
                    @Override
                    public void run() {
                        ListView list = refreshListView.getRefreshableView();
                        if (list.getFirstVisiblePosition() >= 0
                                && list.getFirstVisiblePosition() < commList.size()
                                && list.getFirstVisiblePosition() < startPos) {
                            startPos = list.getFirstVisiblePosition();
                            startItemId = commList.get(list.getFirstVisiblePosition()).id;
                        }
                        int lastVisiblePosition = list.getLastVisiblePosition();
                        if (lastVisiblePosition > 0) {
                            lastVisiblePosition--;
                        }
                        if (lastVisiblePosition >= 0 && lastVisiblePosition < commList.size()) {
                            long position = lastVisiblePosition;
                            if (position > endPos) {
                                endPos = position;
                                endItemId = commList.get(lastVisiblePosition).id;
                            }
                        }
                    }
                });
                // Ads are filled only over the items just added. For example, 10 new items on top
                // of 10 held give start 10. Live groups and empty pages skip this step.
                if (activity != null && !activity.isFinishing() && !isLive() && entity.commList != null
                        && entity.commList.size() > 0) {
                    int start = commList.size() - entity.commList.size();
                    AdManager.getInstance().getNativeProxy().fillAds(commList, start, AdConfig.Area.list);
                }
                if (postAdapter != null) {
                    postAdapter.notifyDataSetChanged();
                }
                loading = false;
                if (pullRefreshing && pageIndex == 1) {
                    refreshListView.onRefreshComplete();
                    pullRefreshing = false;
                }
                // After a refresh, the list is moved to position 1, not 0.
                if (scrollToTopPending) {
                    listView.setSelection(1);
                    scrollToTopPending = false;
                }
            } else {
                // Competition groups swap the list to competAdapter on their first page and page
                // through competList in the same way. An empty result always uses footer state 3,
                // whatever the daka mode.
                if (pageIndex == 1) {
                    refreshListView.getRefreshableView().setAdapter(competAdapter);
                }
                if (entity.gameEntryList == null || entity.gameEntryList.size() == 0 || entity.gameEntryList.size() < 10) {
                    noMoreData = true;
                    setFooterState(2);
                }
                if ((entity.gameEntryList == null || entity.gameEntryList.size() == 0) && competList.size() == 0) {
                    setFooterState(3);
                }
                if (entity.gameEntryList != null && entity.gameEntryList.size() > 0) {
                    competList.addAll(entity.gameEntryList);
                }
                refreshListView.getRefreshableView().post(new Runnable() {
                    @Override
                    public void run() {
                        ListView list = refreshListView.getRefreshableView();
                        if (list.getFirstVisiblePosition() >= 0
                                && list.getFirstVisiblePosition() < competList.size()
                                && list.getFirstVisiblePosition() < startPos) {
                            startPos = list.getFirstVisiblePosition();
                            startItemId = competList.get(list.getFirstVisiblePosition()).id;
                        }
                        int lastVisiblePosition = list.getLastVisiblePosition();
                        if (lastVisiblePosition > 0) {
                            lastVisiblePosition--;
                        }
                        if (lastVisiblePosition >= 0 && lastVisiblePosition < competList.size()) {
                            long position = lastVisiblePosition;
                            if (position > endPos) {
                                endPos = position;
                                endItemId = competList.get(lastVisiblePosition).id;
                            }
                        }
                    }
                });
                if (competAdapter != null) {
                    competAdapter.notifyDataSetChanged();
                }
                loading = false;
                if (pullRefreshing && pageIndex == 1) {
                    refreshListView.onRefreshComplete();
                    pullRefreshing = false;
                }
                if (scrollToTopPending) {
                    listView.setSelection(1);
                    scrollToTopPending = false;
                }
            }
        }
    }

    /**
     * Reads entity.group without a null check for the title and rule id; bindDetail calls it only
     * after checking that the group is non-null. It shows the competition button, hides the post
     * button and hides the group switch before binding the list.
     */
    public void bindCompetitionDetail(GroupDetailEntity entity) {
        if (entity.group != null) {
            groupKind = entity.group.kind;
        }
        if (!entity.isShareNull()) {
            shareInfo = entity.getShareInfo();
        }
        groupTitle = entity.group.gameRule;
        gameRuleId = entity.group.gameRulePostId;
        competitionButton.setVisibility(View.VISIBLE);
        postButton.setVisibility(View.GONE);
        isHeaderShown = false;
        littleGroupsLayout.setVisibility(View.GONE);
        activity.hideGroupSwitch();
        setLoadListData(entity);
    }

    // -1:隐藏 0:加载中 1:点击加载更多 2:没有更多数据 3、4:无数据
    public void setFooterState(int footerState) {
        // Every state writes the loading row, the tap-to-load text, the no-more text and the
        // normal empty layout. States 3 and 4 show the starred empty layout only when
        // getStarOnly() returns 1; otherwise, including the live-starred value 2, they show the
        // normal one.
        switch (footerState) {
            case -1:
                refreshDateLayout.setVisibility(View.GONE);
                clickToAddMoreText.setVisibility(View.GONE);
                noMoreText.setVisibility(View.GONE);
                footerNormalNoData.setVisibility(View.GONE);
                break;
            case 0:
                refreshDateLayout.setVisibility(View.VISIBLE);
                clickToAddMoreText.setVisibility(View.GONE);
                noMoreText.setVisibility(View.GONE);
                footerNormalNoData.setVisibility(View.GONE);
                break;
            case 1:
                refreshDateLayout.setVisibility(View.GONE);
                clickToAddMoreText.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.GONE);
                footerNormalNoData.setVisibility(View.GONE);
                break;
            case 2:
                refreshDateLayout.setVisibility(View.GONE);
                clickToAddMoreText.setVisibility(View.GONE);
                noMoreText.setVisibility(View.VISIBLE);
                footerNormalNoData.setVisibility(View.GONE);
                break;
            case 3:
                refreshDateLayout.setVisibility(View.GONE);
                clickToAddMoreText.setVisibility(View.GONE);
                noMoreText.setVisibility(View.GONE);
                if (getStarOnly() == 1) {
                    footerJinghuaNoData.setVisibility(View.VISIBLE);
                    break;
                }
                footerNormalNoData.setVisibility(View.VISIBLE);
                break;
            case 4:
                refreshDateLayout.setVisibility(View.GONE);
                clickToAddMoreText.setVisibility(View.GONE);
                noMoreText.setVisibility(View.GONE);
                if (getStarOnly() == 1) {
                    footerJinghuaNoData.setVisibility(View.VISIBLE);
                    break;
                }
                footerNormalNoData.setVisibility(View.VISIBLE);
                break;
            default:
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

    private void setupListeners() {
        // A pull refresh reports page stay time in seconds, marks a click action, then forces page
        // 1 and loads in pull mode, which keeps the footer hidden.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("type", "Stream_Pull");
                activity.reportPageStay(System.currentTimeMillis() / 1000L);
                activity.markPageAction("click");
                pullRefreshing = true;
                pageIndex = 1;
                loadPosts(true);
            }
        });
        // Cached for scrollToTop and for the repositioning in setLoadListData, so both depend on
        // setupListeners having run inside initViews.
        listView = refreshListView.getRefreshableView();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The image loader gets every scroll state change.
                ImageLoader.getInstance().onAppStateChanged(scrollState);
                // 停止滚动时记录可见区域首尾的帖子，比赛圈除外
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && groupKind != GroupEntity.TYPE_GROUPS_COMPETITION) {
                    if (view.getFirstVisiblePosition() < commList.size()
                            && view.getFirstVisiblePosition() < startPos) {
                        startPos = view.getFirstVisiblePosition();
                        startItemId = commList.get(view.getFirstVisiblePosition()).id;
                    }
                    int lastVisiblePosition = view.getLastVisiblePosition();
                    if (lastVisiblePosition > 0) {
                        lastVisiblePosition--;
                    }
                    if (lastVisiblePosition >= 0 && lastVisiblePosition < commList.size()) {
                        long position = lastVisiblePosition;
                        if (position > endPos) {
                            endPos = position;
                            endItemId = commList.get(lastVisiblePosition).id;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prefetches when exactly four rows are left below the screen, and again when the
                // last row is visible. For example, first 10 and 6 visible give an end of 16, so a
                // total of 20 triggers. loadNextPage absorbs repeat triggers through its guards.
                int visibleEnd = firstVisibleItem + visibleItemCount;
                if (visibleEnd + 4 == totalItemCount && totalItemCount > 0) {
                    loadNextPage();
                } else if (visibleEnd == totalItemCount && totalItemCount > 0) {
                    loadNextPage();
                }
            }
        });
    }

    public void loadNextPage() {
        // Chooses the list by group kind. The list must be non-empty, so an empty first page never
        // pages on. pageIndex rises only when no load is running and more data is expected.
        if (groupKind != GroupEntity.TYPE_GROUPS_COMPETITION) {
            if (!noMoreData && !loading && commList.size() > 0) {
                pageIndex++;
                loadPage();
            }
        } else if (!noMoreData && !loading && competList.size() > 0) {
            pageIndex++;
            loadPage();
        }
    }

    /**
     * Optimistic update: the percentages and the voted flag change, and the list redraws before
     * the request is sent. A null groupId sends 0. The vkey is the MD5 of the device value, then
     * the user id (or the device value again when the user id is empty), the group id, the post
     * id, "0" and 0. For example, group 12 and post 345 end the string with "123450" followed by
     * 0.
     */
    private void sendVote(int voteValue, int optionId, CommListEntity entity) {
        entity.refreshVotePercent(optionId);
        entity.setVoted();
        notifyListChanged();
        long groupIdValue;
        if (groupId != null) {
            groupIdValue = Long.parseLong(groupId);
        } else {
            groupIdValue = 0L;
        }
        String voteUrl = SnsPostEntity.buildRelyVoteTopicUrl(groupIdValue, entity.id, "0", false, requestFrom, "", voteValue)
                + "&vkey=" + Md5Utils.md5(new StringBuffer().append(PrefUtils.get("Member-miei", ""))
                .append(TextUtils.isEmpty(PrefUtils.get("Member-jcnuserid", "")) ? PrefUtils.get("Member-miei", "")
                        : PrefUtils.get("Member-jcnuserid", ""))
                .append("" + groupIdValue).append("" + entity.id).append("0").append(0).toString());
        Map<String, String> params = new HashMap<>();
        params.put("content", "");
        params.put("picUrl", "");
        // The vote goes through the activity's post presenter as a form with empty content and
        // picUrl.
        activity.getPostPresenter().postRequestWithParams(voteUrl, params);
    }

    public void vote(int voteValue, int optionId, CommListEntity entity) {
        // Checks run in order: shielded entity, network, login, profile. A missing login starts
        // MyLoginActivity with request 3001 and the tbrfc flag, without storing the vote. An
        // incomplete profile stores the vote and asks the activity for profile action 3.
        if (entity != null && entity.isShieldFlag()) {
            ToastUtils.showToast(activity, R.string.post_alert_bans);
            return;
        }
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtils.showToast(activity, R.string.netlinkerror);
            return;
        }
        if (!UserSession.isLoggedIn()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("tbrfc", true);
            ActivityUtils.startActivityForResult(activity, MyLoginActivity.class, 3001, bundle);
            return;
        }
        if (UserSession.isProfileComplete()) {
            sendVote(voteValue, optionId, entity);
            return;
        }
        pendingVoteValue = voteValue;
        pendingOptionId = optionId;
        pendingVoteEntity = entity;
        if (activity != null && activity instanceof PostListActivity) {
            activity.handleProfileAction(3);
        }
    }

    @Override
    public void notifyListChanged() {
        if (postAdapter != null) {
            postAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRespSuccess(int action, String message) {
        switch (action) {
            case 1:
                startLivePost();
                break;
            case 2:
                openCompetition();
                break;
            case 3:
                sendVote(pendingVoteValue, pendingOptionId, pendingVoteEntity);
                break;
            case 4:
                groupHeader.toggleAttention();
                break;
            default:
                break;
        }
    }

    @Override
    public void loadAd(long adId) {
        if (adId < 0L) {
            return;
        }
        if (AdUtils.matchesSlot(adId, AdConfig.Area.list)) {
            int position = AdUtils.getAdIndex(adId);
            if (!StringFormatUtils.isEmpty(commList) && position < commList.size()) {
                NativeAdModel model = AdManager.getInstance().popNativeAd(adId);
                if (model != null) {
                    commList.get(position).setNativeAd(model);
                    notifyListChanged();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        if (listPresenter != null) {
            listPresenter.destroy();
        }
        ImageDownloader.cancelAll(this);
    }

    /**
     * The four overrides below are required by the interfaces and do nothing in this view.
     */
    @Override
    public void dismissLoadingDialog() {
    }

    @Override
    public void onRespFaild(int code, int errorCode, String message) {
    }

    @Override
    public void onRespFaild(String message) {
    }

    @Override
    public void onShowLoadingDialog() {
    }

    /**
     * Field initializers run right after super(activity) returns, so this listener already exists
     * when initViews passes it to the header. Follow changes become events only when the page was
     * entered from one of the two recommendation sources.
     */
    private GroupHeadView.AttentionListener attentionListener = new GroupHeadView.AttentionListener() {
        @Override
        public void onAttentionChanged(int action, long groupId) {
            if ("stream_recommend".equals(recommendSource)
                    || "groups_recommend".equals(recommendSource)) {
                GroupEvents.FollowEvent.post(groupId, action);
            }
        }
    };
}
