/*
 * Fragment for the groups tab: a pull-to-refresh list of group plazas under a header view that
 * shows visited, followed and recommended groups. initContentViews creates a GroupsPresenter,
 * registers the fragment as its view and starts the first load; loadData sends requestUri to the
 * presenter, and the presenter answers through onLoadStarted, showGroups or showGroupsError.
 * Header taps arrive through headerListener and either open other screens or send HttpClient
 * requests (follow, item action, swap recommendations) whose handlers update recommendItems and
 * redraw the header. The loading and refreshing flags, recommendItems and the single
 * progressDialog field are shared by all of these paths, and a FollowEvent from the EventBus also
 * updates recommendItems.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.app.SnsPullService;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.FollowGroupsActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.group.VisitedGroupsActivity;
import cn.j.guang.ui.activity.mine.CommonUserActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.talrolor.guang.ui.adapter.GroupCircleAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.guang.ui.view.group.GroupsHeaderView;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.event.GroupEvents;
import cn.j.hers.business.event.SearchBarEvent2;
import cn.j.hers.business.network.HttpClient;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.group.wrapper.GroupsV5Entity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.stream.StreamFavoriteItem;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.group.GroupsPresenter;
import cn.j.hers.business.presenter.group.view.GroupsV5View;
import cn.j.hers.business.util.EventBus;
import cn.j.hers.business.util.EventReporter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsTabFragment extends BaseFragment implements GroupsV5View {

    private ListView listView;
    /**
     * Backing list handed to the adapter once; showGroups clears and refills this same instance,
     * so it must never be reassigned or the adapter would keep showing the old list.
     */
    private List<GroupEntity> groups = new ArrayList<>();
    private PullToRefreshListView pullListView = null;
    private BaseActivity activity = null;
    private ProgressBar loadingBar = null;
    private GroupsPresenter presenter;
    private View emptyView;
    private GroupCircleAdapter adapter;
    /**
     * Both creation URLs start empty and are replaced by showGroups when the response carries
     * them; dialogClickListener picks one of the two.
     */
    private String createGroupUrl = "";
    private String createSigninUrl = "";
    private GroupsHeaderView headerView;
    /**
     * Null until the first successful showGroups; openVisitedGroups reads visitedGroups from it.
     */
    private GroupsV5Entity groupsInfo;
    private Dialog progressDialog;
    /**
     * Replaced wholesale by showGroups and applyRecommendGroups, changed in place by the follow
     * handlers and onEvent, then pushed back to the header each time.
     */
    public List<StreamFavoriteItem> recommendItems;//推荐圈子
    /**
     * Set only by the pull-to-refresh listener, so that showGroups knows whether the pull
     * indicator has to be closed.
     */
    private boolean refreshing = false;
    /**
     * Guard for loadData: while true no new presenter request is sent. showGroups and
     * showGroupsError clear it, and callers that want to force a reload clear it before calling
     * loadData.
     */
    private boolean loading = false;
    private boolean fromScheme = false;

    public void setFromScheme(boolean fromScheme) {
        this.fromScheme = fromScheme;
    }

    public boolean isFromScheme() {
        return fromScheme;
    }

    public GroupsTabFragment() {
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tab_quanzi;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        activity = (BaseActivity) getActivity();
        setTitleText(view, getString(R.string.tab_search));

        pullListView = (PullToRefreshListView) view.findViewById(R.id.circle_list_view_my);
        pullListView.setShowIndicator(false);
        loadingBar = (ProgressBar) view.findViewById(R.id.activity_home_timeline_loading);
        // Inflated without a parent and attached to the list only by showGroupsError; tapping it
        // clears the guard and retries the load.
        emptyView = LayoutInflater.from(getContext()).inflate(R.layout.layout_nodata_load, null);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading = false;
                loadData();
            }
        });
        headerView = (GroupsHeaderView) LayoutInflater.from(getContext()).inflate(R.layout.groups_header_layout, null);
        headerView.setGroupsHeaderListener(headerListener);
        listView = pullListView.getRefreshableView();
        // The header is added before setAdapter, because on older Android versions ListView
        // rejects headers added after an adapter is set.
        listView.addHeaderView(headerView);
        adapter = new GroupCircleAdapter(getContext(), groups);
        pullListView.getRefreshableView().setAdapter(adapter);
        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        setupRefresh();
    }

    private void setupRefresh() {
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears loading as well, so a pull always sends a new request even if an earlier
                // one has not answered.
                refreshing = true;
                loading = false;
                loadData();
            }
        });
    }

    @Override
    protected void initContentViews(View view) {
        super.initContentViews(view);
        if (isFromScheme()) {
            setupBackButton(view);
        }
        // The presenter exists only from this point on, so loadData and refreshData depend on
        // initContentViews having run.
        presenter = new GroupsPresenter();
        presenter.setGroupsView(this);
        refreshData();
    }

    @Override
    protected void onViewReady(View view) {
        super.onViewReady(view);
        // Registers the fragment with the event bus so the @Subscribe onEvent method receives
        // FollowEvent posts.
        enableEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter stays null if the view was never set up, hence the check before destroy.
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        requireLogin();
        SnsPullService.pullNow();
        if (!needRefresh) {
            needRefresh = true;
        }
    }

    private boolean needRefresh = true;

    /**
     * Forces a load by clearing the guard first, unlike loadData, which does nothing while a
     * request is pending.
     */
    public void refreshData() {
        loading = false;
        loadData();
    }

    public void loadData() {
        if (!loading) {
            loading = true;
            // requestUri is empty unless onSchemeInfo set it, so a normal tab load and a
            // scheme-opened load differ only in this argument.
            presenter.loadGroups(requestUri);
        }
    }

    private String requestUri =  "";

    /**
     * Opened from a scheme: keeps the scheme's request uri for later loads and sets fromScheme, so
     * isFromScheme turns on the back button in initContentViews.
     */
    @Override
    public void onSchemeInfo(@NonNull SchemeInfoEntity schemeInfo) {
        super.onSchemeInfo(schemeInfo);
        requestUri = schemeInfo.requestUri;
        setFromScheme(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity sets needRefresh to false; no reload is started here.
        needRefresh = false;
    }

    /**
     * Routes header callbacks: tapping followed groups or followed users first requires login, and
     * after a successful login it reloads the tab (so the header reflects the new session) before
     * opening the page.
     */
    private GroupsHeaderView.GroupsHeaderListener headerListener = new GroupsHeaderView.GroupsHeaderListener() {
        @Override
        public void onVisitedClicked(GroupEntity group) {
            openPostList(group);
        }

        @Override
        public void onMoreClicked() {
            openVisitedGroups();
        }

        @Override
        public void onFollowedClicked() {
            if (!UserSession.isLoggedIn()) {
                MineNavigator.getInstance().openLogin(getActivity(), new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        refreshData();
                        openFollowGroups();
                    }

                    @Override
                    public void onLoginFail() {

                    }
                });
            } else {
                openFollowGroups();
            }

        }

        @Override
        public void onFollowedUserClicked() {
            if (!UserSession.isLoggedIn()) {
                MineNavigator.getInstance().openLogin(getActivity(), new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        refreshData();
                        openCommonUsers();
                    }

                    @Override
                    public void onLoginFail() {

                    }
                });
            } else {
                openCommonUsers();
            }
        }

        @Override
        public void onItemClicked(StreamFavoriteItem item) {
            openSchemeUri(item);
        }

        @Override
        public void onAttentionClicked(StreamFavoriteItem item) {
            handleItemClick(item);
        }

        @Override
        public void onChangeClicked(int kind) {
            requestRecommendGroups(kind);
        }

        @Override
        public void onFoundGroupClicked() {
            onCreateGroupClicked();
        }
    };

    private void openPostList(GroupEntity group) {
        Intent intent = new Intent();
        intent.setClass(activity, PostListActivity.class);
        // The group id is sent as a string; sessionData is URL-encoded only when non-empty.
        intent.putExtra(PostListActivity.GROUP_ID_KEY, "" + group.id);
        intent.putExtra("tbsignin", group.isSignin);
        intent.putExtra("request_from", "recent_open");
        intent.putExtra("tigfg", group.kind);
        try {
            if (!TextUtils.isEmpty(group.sessionData)) {
                intent.putExtra("sessionData", URLEncoder.encode(group.sessionData, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform supports, so this catch only satisfies the
            // checked exception.
            e.printStackTrace();
        }
        startActivityForResult(intent, 2001);
    }

    private void openVisitedGroups() {
        Intent intent = new Intent(getContext(), VisitedGroupsActivity.class);
        // Reads groupsInfo set by an earlier showGroups; the header's more button is shown after
        // data has been bound.
        intent.putExtra("exo_visited_groups", groupsInfo.visitedGroups);
        startActivityForResult(intent, 100);
        EventReporter.reportEvent(getContext(), "recent_open_more");
    }

    /**
     * 打开关注的圈子
     */
    public void openFollowGroups() {
        Bundle args = new Bundle();
        args.putString("userId", UserSession.getUserId());
        args.putString("rsfrom", "groups");
        ActivityUtils.startActivityForResult(this, FollowGroupsActivity.class,
                101, args);
    }

    public void openCommonUsers() {
        // Opens the common-user page with 0 as its siteSourceId.
        openCommonUserPage(0);
    }

    private void openCommonUserPage(int siteSourceId) {
        Bundle args = new Bundle();
        args.putString("userId", UserSession.getUserId());
        args.putInt("tiinfot", siteSourceId);
        args.putString("rsfrom", "groups");
        ActivityUtils.startActivityForResult(this, CommonUserActivity.class,
                102, args);
    }

    public void openSchemeUri(StreamFavoriteItem item) {
        // A null item or one without a scheme URI is ignored without feedback.
        if (item == null || TextUtils.isEmpty(item.schemaUri)) {
            return;
        }
        String scheme = item.schemaUri;
        Intent schemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        schemeIntent.putExtra("request_from", "groups_recommend");
        // The follow state is passed as 1 for followed and 2 otherwise.
        schemeIntent.putExtra("tifattentioned", item.attentioned ? 1 : 2);
        try {
            startActivityForResult(schemeIntent, 103);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: null item, network, login. A logged-in tap on an item with subTypeId 2
     * posts action type 2 with selected false, subTypeId 1 posts a follow, and any other value
     * does nothing.
     */
    public void handleItemClick(StreamFavoriteItem item) {
        if (item == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), R.string.netlinkerror);
            return;
        }
        if (!UserSession.isLoggedIn()) {
            startActivityForResult(new Intent(getContext(), MyLoginActivity.class), 3001);
        } else if (item.subTypeId == 2) {
            requestItemAction(item, 2, false);
        } else if (item.subTypeId == 1) {
            followItem(item);
        }
    }

    /**
     * 点击创建圈子
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ((Dialog) v.getTag()).dismiss();
            if (getActivity() != null && !getActivity().isFinishing()) {
                MineNavigator.getInstance().openWebViewForResult(getActivity(), 2001,
                        8, getString(R.string.group_create), v.getId() == R.id.layout_dialog_quanzi_daka ? createSigninUrl : createGroupUrl);
            }
        }
    };

    /**
     * Not logged in leads to login; logged in with an incomplete profile leads to profile editing;
     * otherwise Account.canCreatGroup decides between a refusal toast and the creation menu.
     */
    private void onCreateGroupClicked() {
        if (UserSession.isLoggedIn()) {
            if (!UserSession.isProfileComplete()) {
                startActivity(new Intent(getActivity(), MyProfileEditActivity.class));
            } else if (!Account.canCreatGroup()) {
                ToastUtils.createIconToast(getActivity(), R.drawable.detail_cha_icon, "升级为贵人才可以创建圈子哦", Toast.LENGTH_SHORT).show();
            } else {
                DialogUtils.showQuanziMenu(getActivity(), dialogClickListener);
            }
        } else {
            startActivity(new Intent(getActivity(), MyLoginActivity.class));
        }
    }

    @Override
    public void onLoadStarted() {
        emptyView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        // Stores the request start time in milliseconds under a fixed preference key.
        PrefUtils.put("api_request_performance_key_groups", new Date().getTime());//api请求性能测试
    }

    @Override
    public void showGroups(GroupsV5Entity data) {
        // A 404 status code shows the server's picture as an empty page and returns before the
        // list, URLs, header or flags are touched.
        if (data.status_code == 404) {
            DialogUtils.showEmptyView(data.pic_url, pullListView, loadingBar);
            return;
        }
        groupsInfo = data;
        recommendItems = data.recommenditemList;
        // Posts the search bar info with 0L so subscribers outside this fragment can update the
        // search bar.
        EventBus.post(new SearchBarEvent2(0L,
                data.getSearchBarInfo()));
        // createGroupUrl is replaced only by a non-empty value, while createSigninUrl takes any
        // non-null value, including an empty string.
        if (!TextUtils.isEmpty(data.createGroupUrl)) {
            createGroupUrl = data.createGroupUrl;
        }
        if (data.createSigninUrl != null) {
            createSigninUrl = data.createSigninUrl;
        }
        headerView.bindData(data);
        groups.clear();
        groups.addAll(data.plazas);
        adapter.notifyDataSetChanged();
        // Only a pull-started load needs the pull indicator closed; the first load and retry loads
        // leave it alone.
        if (refreshing) {
            pullListView.onRefreshComplete();
            refreshing = false;
        }
        loadingBar.setVisibility(View.GONE);
        loading = false;

    }

    @Override
    public void showGroupsError(Exception e) {
        loading = false;
        loadingBar.setVisibility(View.GONE);
        // On failure the retry view becomes the list's empty view, so it shows only while the list
        // adapter has no rows.
        pullListView.onRefreshComplete();
        emptyView.setVisibility(View.VISIBLE);
        pullListView.setEmptyView(emptyView);//加载失败
    }

    public void followItem(StreamFavoriteItem item) {
        // Only one progressDialog field exists, so a second request started before the first
        // answers replaces the reference, and the earlier dialog is no longer dismissed through
        // it.
        String url = StreamFavoriteItem.buildAttentionOnUrl(item, "groups_recommend");
        progressDialog = ActivityUtils.showLoadingDialog(getActivity());
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                handleAttentionResult(response, item);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error dismisses the dialog here, because handleAttentionResult, which
                // would normally dismiss it, is not reached.
                ActivityUtils.dismissDialog(progressDialog);
                ToastUtils.showErrorToast(getActivity(), R.string.stream_recommend_attention_faild);
            }
        }, getActivity());
    }

    private void requestItemAction(final StreamFavoriteItem item, int actionType, boolean selected) {
        final String itemID = item.itemId;
        // An item without an id returns before any dialog is shown, so there is nothing to
        // dismiss.
        if (TextUtils.isEmpty(itemID)) {
            return;
        }
        progressDialog = ActivityUtils.showLoadingDialog(getActivity());
        HttpClient.postJson(
                UserCenterInfo.buildActionUrl(itemID, actionType, selected, "groups_recommend"),
                null, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        handleActionResult(response, item);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The showToast overload below dismisses progressDialog before showing the
                        // message.
                        showToast(getString(R.string.netlinkerror));
                    }
                }, getActivity());
    }

    /**
     * errcode 10102 sends the user to login. errcode 0 flips the item's follow state and redraws
     * the recommendations. Any other code is turned into a JSONException carrying the server
     * message or a generic text, so a single catch shows it. For example,
     * {"errcode":5,"errMessage":"x"} shows the toast "x". A response with no errcode also lands in
     * the catch, because getInt throws.
     */
    private void handleActionResult(JSONObject response, StreamFavoriteItem item) {
        ActivityUtils.dismissDialog(progressDialog);
        try {
            int errCode = response.getInt("errcode");
            if (errCode == 10102) {
                getBaseActivity().startLoginActivityForResult();
            } else if (errCode == 0) {
                loading = false;
                ToastUtils.showSuccessToast(getActivity(), R.string.stream_recommend_attention_sus);
                item.attentioned = !item.attentioned;
                headerView.setRecommendedGroups(recommendItems);
                ActivityHelper.showPermissionTip(getActivity(), false);
            } else {
                if (response.has("errMessage") && !response.isNull("errMessage")) {
                    throw new JSONException(response.getString("errMessage"));
                }
                throw new JSONException(getString(R.string.common_alert_unknownerror));
            }
        } catch (JSONException e) {
            ToastUtils.showToast(getActivity(), e.getMessage());
        }
    }

    private void handleAttentionResult(JSONObject response, StreamFavoriteItem item) {
        ActivityUtils.dismissDialog(progressDialog);
        if (response == null) {
            ToastUtils.showErrorToast(getActivity(), R.string.stream_recommend_attention_faild);
            return;
        }
        // optInt returns 0 when errcode is missing or not a number, so such a response is handled
        // as a success here.
        int errCode = response.optInt("errcode");
        if (errCode == 0) {
            ToastUtils.showSuccessToast(getActivity(), R.string.stream_recommend_attention_sus);
            loading = false;
            // Toggles the item in place; recommendItems holds the same object, so passing the list
            // back to the header shows the new state.
            item.attentioned = !item.attentioned;
            headerView.setRecommendedGroups(recommendItems);
            ActivityHelper.showPermissionTip(getActivity(), false);
        } else {
            // optString yields an empty string for a missing key, which falls back to the generic
            // failure text.
            String errMessage = response.optString("errMessage");
            if (TextUtils.isEmpty(errMessage)) {
                errMessage = getString(R.string.stream_recommend_attention_faild);
            }
            ToastUtils.showErrorToast(getActivity(), errMessage);
        }
    }

    public void requestRecommendGroups(int kind) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), R.string.netlinkerror);
            return;
        }
        // Builds the recommendation URL from the constant 3, the kind sent by the header's change
        // button and a source tag.
        String url = StreamFavoriteItem.buildGetRecomendGroupInStreamUrl(3, kind, "groups_recommend");
        progressDialog = ActivityUtils.showLoadingDialog(getActivity());
        HttpClient.getJsonObject(url, new Response.Listener() {
            @Override
            public void onResponse(Object root) {
                // This response is cast to Gson's JsonObject, not org.json's JSONObject as in the
                // two follow requests, matching what getArrayByJson takes.
                handleResponse((JsonObject) root);
            }

            public void handleResponse(JsonObject root) {
                applyRecommendGroups(root);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(activity.getString(R.string.netlinkerror));
            }
        }, getActivity());

    }

    private void applyRecommendGroups(JsonObject root) {
        ActivityUtils.dismissDialog(progressDialog);
        List<StreamFavoriteItem> items = StreamFavoriteItem.getArrayByJson(root);
        // An empty or missing result keeps the current recommendations and only shows a no-data
        // toast.
        if (StringFormatUtils.isListEmpty(items)) {
            showToastRes(getActivity(), R.string.common_alert_nodata);
            return;
        }
        recommendItems = items;
        headerView.setRecommendedGroups(items);
    }

    /**
     * Dismisses any shared loading dialog first, so the error listeners can report through this
     * method without closing the dialog themselves.
     */
    protected void showToast(String message) {
        ActivityUtils.dismissDialog(progressDialog);
        showToast(getBaseActivity(), message);
    }

    /**
     * Runs on the main thread; it updates the follow status of the matching recommended item by id
     * and progress, then redraws the header if the view has been created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupEvents.FollowEvent evt) {
        if (evt != null) {
            Logger.log(TAG, "onEvent(GroupEvent.FollowEvent event)");
            StreamFavoriteItem.changeAttentionStatus(recommendItems, evt.getProgress(), String.valueOf(evt.getId()));
            if (headerView != null) {
                headerView.setRecommendedGroups(recommendItems);
            }
        }
    }
}
