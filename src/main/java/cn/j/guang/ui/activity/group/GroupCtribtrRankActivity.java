/*
 * Shows a group's contributor ranking page by page, with a header summarising the signed-in user's
 * own score and rank. Pages are requested by number. The first page also supplies the header data
 * and the rules link. Later pages are appended when the list is scrolled to its end or the
 * add-more footer is clicked. The fields pageCursor, loading and allLoaded coordinate these
 * requests. Each contributor row can toggle follow status, which first checks the network, the
 * login and the profile, and then flips the local flag once the server confirms.
 */
package cn.j.guang.ui.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.ui.activity.BasePullToRefreshListActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.adapter.group.GroupContributorAdapter;
import cn.zendador.ui.helper.ActivityHelper;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.group.GroupContributor;
import cn.j.hers.business.model.group.GroupCtribtrRankEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.presenter.login.view.LoginCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子贡献排行榜
 */
public class GroupCtribtrRankActivity  extends BasePullToRefreshListActivity {

    private SimpleDraweeView avatarView;
    private TextView nicknameView ,contentView;
    private LinearLayout headerView;
    private TextView  scoreView;
    private TextView  rankView;
    private View divider;
    private ViewGroup contentLayout, unloginLayout;
    private int itemCount = 0;
    /**
     * A page that returns fewer rows than this marks the ranking as fully loaded.
     */
    public static final int PAGE_SIZE = 10;
    private long groupId;
    /**
     * The number of the next page to request. loadData resets it to 1, the first successful page
     * sets it to 2, and each later successful page adds one. A failed request leaves it unchanged,
     * so that page is asked for again.
     */
    private volatile long pageCursor;
    /**
     * True from the moment a page request is sent until finishLoading runs. It stops scroll events
     * from firing duplicate requests.
     */
    private volatile boolean loading = false;
    private volatile boolean allLoaded = false;
    /**
     * Taken from the first page only. While it is null, the header shows the login prompt instead
     * of the user's rank.
     */
    private GroupContributor selfContribution;
    /**
     * Set from the first page and opened by the rules link in the title bar; it stays null until
     * that page arrives.
     */
    private String tipsUrl;
    /**
     * Follow clicks pass through three checks in order: network, login, complete profile. Only
     * then is the request sent; each failed check stops the flow with its own prompt or screen.
     */
    private GroupContributorAdapter.ContributorClickListener contributorListener = new GroupContributorAdapter.ContributorClickListener() {

        @Override
        public void onAttentionClick(GroupContributor contributor) {
            if (!NetworkUtils.isNetworkConnected(GroupCtribtrRankActivity.this)) {
                ToastUtils.showToast(GroupCtribtrRankActivity.this, R.string.netlinkerror);
                return;
            }
            if (!UserSession.isLoggedIn()) {
                startLoginActivityForResult();
                return;
            }
            if (!UserSession.isProfileComplete()) {
                startProfileActivityForResult();
                return;
            }
            toggleAttention(contributor);
        }
    };

    @Override  
    public BaseAdapter getAdapter() {
        return getContributorAdapter();
    }

    /**
     * The context is cast to Activity, so it must be one. The group id travels inside a bundle
     * under "tb" and is read back in onPrepareExtras. The result comes back with request code 300.
     */
    public static void start(Context context, long groupId) {
        Intent intent = new Intent(context, GroupCtribtrRankActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("groupId", groupId);
        intent.putExtra("tb", bundle);
        ((Activity) context).startActivityForResult(intent, 300);
    } 

    @Override
    protected void onPrepareExtras(Bundle extras) {
        super.onPrepareExtras(extras);
        groupId = extras.getLong("groupId");
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_group_ctribtr_rank);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        setupTitleBar();
        // Pull-to-refresh is off, so reloads come only from login events.
        refreshListView.setPullToRefreshEnabled(false); 
    }

    private void setupTitleBar() {
        showTitle(getString(R.string.group_ctribtr_rank_title));
        showLeftBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showRightText(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = tipsUrl;
                String title = getString(R.string.group_ctribtr_rank_rule_title);
                startWebViewActivity(13, url, title);
            }
        }, getString(R.string.group_ctribtr_rank_rule));
    }

    @Override
    protected PullToRefreshListView createListView() {
        return (PullToRefreshListView) findViewById(R.id.group_ctribtr_rank_lv_main);
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new GroupContributorAdapter(this, new ArrayList<GroupContributor>());
    }

    public GroupContributorAdapter getContributorAdapter() {
            // Casts the base class's adapter; this works because createAdapter always supplies a
            // GroupContributorAdapter.
            return (GroupContributorAdapter) super.getAdapter(); 
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        getContributorAdapter().setListener(contributorListener);
        // The first load counts as non-refresh: the footer shows its loading state and rows are
        // appended to the empty list.
        loadData(false);
    }

    @Override
    protected ViewGroup createHeaderView(LayoutInflater inflater) {
        LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.group_ctribtr_rank_header, null);
        contentLayout = (ViewGroup) headerView.findViewById(R.id.group_ctribtr_rank_header_content);
        unloginLayout = (ViewGroup) headerView.findViewById(R.id.group_ctribtr_rank_header_unlogin);
        avatarView = (SimpleDraweeView) headerView.findViewById(R.id.group_ctribtr_rank_iv_portrait);
        nicknameView = (TextView) headerView.findViewById(R.id.group_ctribtr_rank_tv_nickname);
        scoreView = (TextView) headerView.findViewById(R.id.group_ctribtr_rank_tv_score);
        rankView = (TextView) headerView.findViewById(R.id.group_ctribtr_rank_tv);
        contentView = (TextView) headerView.findViewById(R.id.group_ctribtr_rank_tv_content);
        divider = headerView.findViewById(R.id.item_divider);
        this.headerView = headerView;
        return headerView;
    }

    /**
     * The login prompt is shown both when signed out and when the server sent no self entry. After
     * a login made from the prompt, loadData(true) reloads page 1 and replaces the list.
     */
    private void updateHeader() {
        if (!UserSession.isLoggedIn() || selfContribution == null) {
            contentLayout.setVisibility(View.GONE);
            unloginLayout.setVisibility(View.VISIBLE);
            unloginLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MineNavigator.getInstance().openLogin(getContext(), new LoginCallback() {
                        @Override
                        public void onLoginSuccess() {
                            loadData(true);
                        }

                        @Override
                        public void onLoginFail() {

                        }
                    });
                }
            });

        } else {
            contentLayout.setVisibility(View.VISIBLE);
            unloginLayout.setVisibility(View.GONE);
            ImageLoader.loadImage(avatarView, UserSession.getPortrait());
            nicknameView.setText(UserSession.getName());
            String scoreTips = String.format(getString(R.string.group_ctribtr_rank_score), selfContribution.score);
            scoreView.setText(scoreTips);

            // A position of 0 or less means the user is unranked. For example, 5 is formatted into
            // the rank text, while 0 shows the "none" text.
            if (selfContribution.position > 0) {
                String tips = String.format(getString(R.string.group_ctribtr_rank_text), selfContribution.position);
                rankView.setText(tips);
            } else {
                rankView.setText(getString(R.string.group_ctribtr_rank_none));
            }
            contentView.setText(selfContribution.tips);
            bindTextClick(nicknameView, UserSession.getUserId());
            bindImageClick(avatarView, UserSession.getUserId());
        }
    }

    private void bindTextClick(final TextView view, final String userId) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUserInfo("" + userId);
                }
            });
    }

    private void bindImageClick(final ImageView view, final String userId) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUserInfo("" + userId);
                }
            });
    }

    private void openUserInfo(String userId) {
        MyInfoCenterActivity.openUserCenter(userId, "group_user_top", this);
    }

    /**
     * Loads the next page only when the last visible row is the last item and the list has been
     * scrolled off its top. For example, first 5 plus visible 6 equals total 11, so it loads. A
     * list that fits on one screen (first visible 0) never auto-loads.
     */
    @Override
    protected void onCheckLoadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int currentLast = firstVisibleItem + visibleItemCount;

        if (totalItemCount <= 0) {
            return;
        }

        if (visibleItemCount <= 0) {
            return;
        }

        if (firstVisibleItem <= 0) {
            return;
        }

        if (currentLast != totalItemCount) {
            return;
        }

        GroupContributorAdapter listAdapter = getContributorAdapter();
        // No request while one is in flight, after the last page, or while the list is still
        // empty, since the first page comes only from loadData.
        if (loading || allLoaded || listAdapter == null || StringFormatUtils.isListEmpty(listAdapter.getItems())) {
            return;
        }
        requestPage(false, this.pageCursor);
    }

    @Override
    protected void onRefreshTriggered(PullToRefreshBase view) {
        loadData(true);
    }

    @Override
    protected void onAddMoreClick() {
        // Unlike the scroll path, this skips the loading and allLoaded checks.
        requestPage(false, this.pageCursor);
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    
    public void setPageCursor(long pageCursor) {
        this.pageCursor = pageCursor;
    }

    /**
     * Restarts from page 1 and clears allLoaded. checkHead true makes handlePageResponse replace
     * the existing rows instead of appending.
     */
    private void loadData(boolean checkHead) {
        setPageCursor(1L);
        allLoaded = false;
        requestPage(checkHead, pageCursor);
    }
 
    /**
     * isRefresh is passed to the response handler as checkHead. Only non-refresh requests switch
     * the footer to state 0 before the call.
     */
    private void requestPage(final boolean isRefresh, long page) {
        loading = true;
        if (!isRefresh) {
            setFooterState(0, null);
        }
        String url = GroupCtribtrRankEntity.buildGetGroupCtribtrRankUrl(groupId, "" + page, PAGE_SIZE);
        HttpClient.postJson(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handlePageResponse(response, isRefresh);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the footer goes to state 1, any loading dialog is closed,
                // and pageCursor is left unchanged for a retry.
                finishLoading();
                setFooterState(1, null);
                ActivityUtils.dismissDialog(mLoadingDialog);
                showToast(R.string.netlinkerror);
            }
        }, null);
    }

    /**
     * A non-zero errcode shows the server message and leaves the rows unchanged. A response with
     * no contributorList key is ignored. Otherwise the page is applied: the cursor advances,
     * header data is taken from page 1, and rows are replaced or appended.
     */
    private void handlePageResponse(JSONObject response, boolean checkHead) {
        // Called before parsing, so the loading guard is released even when the response turns out
        // to be an error.
        finishLoading();
        GroupContributorAdapter adapter = getContributorAdapter();
        if (adapter == null)
            return;
        try {
            if (response.has("errcode") && response.getInt("errcode") != 0) {
                ToastUtils.showToast(this, response.getString("errMessage"));
            } else if (response.has("contributorList")) {
                GroupCtribtrRankEntity result = GroupCtribtrRankEntity.fromJson(response.toString());
                // A cursor of 1 identifies the first page, whether it comes from the initial load
                // or a reload. Only this page updates selfContribution and tipsUrl.
                if (pageCursor == 1) {
                    this.pageCursor = 2;
                    this.selfContribution = result.selfContribution;
                    this.tipsUrl = result.tipsUrl;
                    updateHeader();
                } else {
                    this.pageCursor = this.pageCursor + 1;
                }

                ArrayList<GroupContributor> entities = result.contributorList;
                List<GroupContributor> items = adapter.getItems();
                if (items == null) {
                    setFooterType(1);
                    throw new IllegalStateException();
                }
                int rowCount = 0;
                boolean hasData = (!StringFormatUtils.isListEmpty(entities));
                if (hasData) {
                    rowCount = entities.size();
                }
                // A short page ends paging. For example, 7 rows makes allLoaded true and shows the
                // "all loaded" footer. If the last page holds exactly 10 rows, one more request
                // returns 0 rows before paging ends.
                if (rowCount < PAGE_SIZE) {
                    allLoaded = true;
                }

                // On a refresh, rows are cleared before the new page is added, so a reload never
                // duplicates entries.
                if (checkHead) {
                    items.clear();
                    itemCount = rowCount;
                } else {
                    itemCount += rowCount;
                }
                if (hasData) {
                    items.addAll(entities);
                    notifyAdapterChanged();
                }

                if (allLoaded) {
                    setFooterState(2, getString(R.string.group_ctribtr_rank_loadall));
                }
                updateHeader();
            }
        } catch (JSONException e) {
            ToastUtils.showToast(this, "json parse error!");
        } catch (IllegalStateException e) {
            ToastUtils.showToast(this, "data error!");
        }
    }

    /**
     * Also ends the pull-refresh indicator of the base list, and runs on both success and failure.
     */
    private void finishLoading() {
        loading = false;
        completeRefresh();
    }
    
    /**
     * Reloads from page 1 and replaces the rows, so the header reflects the new session.
     */
    @Override
    protected void onLoginResult(Intent data) {
        loadData(true);
    }
    
    private void toggleAttention(GroupContributor contributor) {
        requestAttention(2, contributor);
    }

    private void requestAttention(int operatorType, final GroupContributor contributor) {
        // The contributor's current attention flag is sent with operator type 2. The flag is
        // flipped locally only after the server confirms.
        String url = UserCenterInfo.buildActionUrl("" + contributor.userId, operatorType, contributor.attention);
        HttpClient.postJson(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleAttentionResult(response, contributor);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onRespFaild(getString(R.string.netlinkerror));
            }
        }, this);
    }
    
    private void handleAttentionResult(JSONObject response, GroupContributor contributor) {
        try {
            // A missing errcode throws JSONException here and ends in the same toast as server
            // errors.
            int errCode = response.getInt("errcode");
            // Code 10102 sends the user to login instead of changing any state.
            if (errCode == 10102) {
                startLoginActivityForResult();
            } else if (errCode == 0) {
                // The contributor object is changed in place and the list redrawn. Only a change
                // to following shows the permission tip.
                contributor.attention = !contributor.attention;
                notifyAdapterChanged();
                if (contributor.attention) {
                    ActivityHelper.showPermissionTip(this, false);
                }
            } else {
                // Other codes are rethrown as JSONException so that one toast path shows the
                // server's message, or the generic error text when none is given.
                if (response.has("errMessage") && !response.isNull("errMessage")) {
                    throw new JSONException(response.getString("errMessage"));
                } else
                    throw new JSONException(getString(R.string.common_alert_unknownerror));
            }
        } catch (JSONException e) {
            ToastUtils.showToast(this, e.getMessage());
        }
    }
}
