/*
 * Shows a paged list of the users the current user follows and hands the tapped user back to the
 * caller as an activity result. reloadFirstPage resets the paging cursor and requests a page that
 * replaces the list. onListScroll requests further pages, which are appended, when the last
 * visible row nears the end. Every response goes through handleResponse, which edits the adapter's
 * own list in place, moves nextPageRecord forward and sets noMoreData; isLoading and noMoreData
 * keep scroll loads from overlapping or running past the end. A search header opens
 * SearchUserActivity with the same request code, and onActivityResult passes its result straight
 * back to the caller.
 */
package cn.j.guang.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.common.SearchUserActivity;
import cn.talrolor.guang.ui.adapter.UserListAdapter;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SelectUserActivity extends BasePullToRefreshListActivity {
    /**
     * Read from the "tiinfot" extra in onPrepareExtras and handed to every first-page and scroll
     * load.
     */
    private int                 infoId;

    private ProgressBar         loadingBar;

    /**
     * True from the start of a request until its success or error path ends; while it is set,
     * onListScroll starts no further page.
     */
    private volatile boolean    isLoading = false;

    /**
     * Set when the server cursor ends or a page comes back short; it blocks scroll loads until
     * reloadFirstPage clears it.
     */
    private boolean             noMoreData;

    /**
     * Paging cursor sent with each request: "0" asks for the first page, and each response
     * replaces it with the server's next value.
     */
    private String              nextPageRecord;

    private View.OnClickListener refreshClickListener;

    @Override
    public BaseAdapter getAdapter() {
        return getUserAdapter();
    }

    @Override
    protected BaseAdapter createAdapter() {
        return createUserAdapter();
    }

    public SelectUserActivity(){
        super();
        noMoreData = false;
        nextPageRecord = "0";
        // Reload handler for the list; it relies on infoId, which onPrepareExtras fills in later.
        refreshClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 重新加载第一页
                reloadFirstPage(infoId);
            }
        };
    }
    
    /**
     * The uid is nested in a bundle under extra "tb", beside "request_from"; request code 1001
     * makes the caller's onActivityResult receive the chosen user. The Fragment overload differs
     * only in who launches.
     */
    public static void start(Activity activity, String uid, String from) {
        Intent intent = new Intent(activity, SelectUserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("userId", uid);
        intent.putExtra("tb", bundle);
        intent.putExtra("request_from", from);
        activity.startActivityForResult(intent, 1001);
    }

    public static void start(Fragment fragment, String uid, String from) {
        Intent intent = new Intent(fragment.getActivity(), SelectUserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("userId", uid);
        intent.putExtra("tb", bundle);
        intent.putExtra("request_from", from);
        fragment.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_select_user);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();

        loadingBar = (ProgressBar) findViewById(R.id.activity_home_timeline_loading);
    }

    @Override
    protected ViewGroup createHeaderView(LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.common_header_search, null);
        View titleView = view.findViewById(R.id.common_search);

        titleView.setBackgroundResource(R.drawable.ltj_quanzi_sousuo_bj_bai);
        ((TextView) view.findViewById(R.id.search_hint_txt)).setText(getString(R.string.search_user_hint));

        return view;
    }

    /**
     * Forwards the caller's request_from so the search screen tags its result the same way; its OK
     * result is relayed by onActivityResult under the same code 1001.
     */
    public void onClickSearchView(View v) {
        Intent intent = new Intent(this, SearchUserActivity.class);
        intent.putExtra("exb_started_for_result", true);
        intent.putExtra("request_from", request_from);

        startActivityForResult(intent, 1001);
    }

    @SuppressWarnings("deprecation")
    private void clearEmptyView() {
        getListView().setEmptyView(null);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();

        // 显示的列表不支持下拉刷新
        refreshListView.setPullToRefreshEnabled(false);
        // reloadFirstPage makes loadingBar visible, so onPrepareViews must already have assigned
        // it before this runs.
        reloadFirstPage(infoId);

        showTitle(getTitleText());

        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private String getTitleText() {
        return getString(R.string.select_user_title);
    }

    @Override
    protected PullToRefreshListView createListView() {
        return (PullToRefreshListView) findViewById(R.id.circle_list_view_my);
    }

    /**
     * 返回本类使用的Adapter
     */
    public BaseListAdapter getUserAdapter() {
        return (BaseListAdapter) super.getAdapter();
    }

    protected BaseListAdapter createUserAdapter() {
        return new UserListAdapter(this, new ArrayList<User>());
    }

    @Override
    protected void onPrepareExtras(Bundle data) {
        this.infoId = data.getInt("tiinfot");
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 20 and visibleItemCount 8 give lastItem 28; with
        // totalItemCount 32, 28 + 4 == 32 starts a load. Only an exact match fires: 4 rows short
        // or at the very end.
        int lastItem = firstVisibleItem + visibleItemCount;

        // if is at the bottom of the list && it isn't loading
        if (totalItemCount <= 0) return;
        if (visibleItemCount <= 0) return;
        if (lastItem + 4 == totalItemCount || lastItem == totalItemCount) {
            if (!isLoading && !noMoreData) {
                // Scroll loads follow only a non-empty list; the first page always comes from
                // reloadFirstPage.
                if (!StringFormatUtils.isListEmpty(getUserAdapter().getItems())) loadPage(infoId, false);
            }
        }
    }

    @Override
    protected void onRefreshTriggered(PullToRefreshBase refreshView) {
        // 重新加载第一页
        reloadFirstPage(infoId);
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position counts the search header row. With one header, position 3 maps to item
        // 2, and position 0 (the header) gives -1 and is ignored.
        int headerCount = getListView().getHeaderViewsCount();
        // 有头部的情况下需要减去头部数量
        int newPos = position - headerCount;
        if (newPos < 0) {
            return;
        }
        // 中间的条目
        if (newPos < getItemCount() && !isListEmpty()) {
            User        selUser = (User) getItemAt(newPos);
            
            returnSelectedUser(selUser);
        }

    }

    /**
     * The result carries the User as a serialized extra, then the screen finishes and reports
     * post_at_user or reply_at_user according to request_from.
     */
    private void returnSelectedUser(User user) {
        Intent intent = new Intent();
        intent.putExtra("exo_user", user);
        intent.putExtra("", user);
        setResult(Activity.RESULT_OK, intent);
        finish();
        
        if (isFromPostFlow()) {
            EventReporter.reportEventType(this, "post_at_user", "follow");
        } else {
            EventReporter.reportEventType(this, "reply_at_user", "follow");
        }
    }
    
    /**
     * True only for "group_post" or "stream_post"; it also picks "post_at" or "reply_at" in the
     * request URL.
     */
    private boolean isFromPostFlow() {
        return "group_post".equals(request_from) || "stream_post".equals(request_from);
    }

    @Override
    protected void completeRefresh() {
        super.completeRefresh();

        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    private void reloadFirstPage(int infoid) {
        nextPageRecord = "0";
        noMoreData = false;
        // completeRefresh hides this bar again on both the success and the error path.
        loadingBar.setVisibility(View.VISIBLE);
        loadPage(infoid, true);
    }

    private void loadPage(int infoId, final boolean isPullRefresh) {
        isLoading = true;
        noMoreData = false;
        if (!isPullRefresh) {
            setFooterState(0);
        }else {
            setFooterState(3);
        }
        // Pages are 10 users long; handleResponse uses the same 10 to detect the last page.
        String url = UserCenterInfo.buildPersonalAttentionUserUrl(userId, nextPageRecord,
                        10, isFromPostFlow() ? "post_at" : "reply_at");

        HttpClient.getObject(url, HttpRespUser.class, new Response.Listener<HttpRespUser>() {
            @Override
            public void onResponse(HttpRespUser respData) {
                handleResponse(respData, isPullRefresh);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure takes the shared error path, which clears isLoading so a later
                // scroll can retry.
                showError(getString(R.string.netlinkerror));
            }
        }, this);
    }

    /**
     * Resets isLoading before ending the refresh, so the list stays usable after any failure.
     */
    private void showError(String str) {
        isLoading = false;
        completeRefresh();
        setFooterState(3);
        showToast(str);
    }

    private void handleResponse(HttpRespUser respData, boolean isPullRefresh) {
        String errMsg = null;
        List<User> userList = null;
        try {
            userList = getUserAdapter().getItems();
            // A missing response or missing adapter list is thrown as a JSONException so it joins
            // the same error path as a parse failure.
            if (respData == null || userList == null) {
                throw new JSONException(getString(R.string.common_alert_unknownerror));
            }

            // 处理继续请求的标识
            {
                this.nextPageRecord = respData.getNextPageRecord();
                // A cursor of "-1" or an empty cursor means the server has no further pages.
                if ("-1".equals(nextPageRecord) || TextUtils.isEmpty(nextPageRecord)) {
                    noMoreData = true;
                }
            }

            // 解析UserList
            {
                // First-page loads replace the list and scroll loads append to it; both change the
                // adapter's own list.
                if (isPullRefresh) {
                    userList.clear();
                }
                ArrayList<User> users = respData.getUsers();
                if (!StringFormatUtils.isListEmpty(users)) {
                    userList.addAll(users);
                }
                // Example: a page of 7 users sets noMoreData even when the cursor is still valid;
                // a full page of 10 leaves the decision to the cursor.
                if (users == null || users.size() < 10) {
                    noMoreData = true;
                }
            }

            // 更新视图
            notifyAdapterChanged();
        } catch (JSONException e) {
            errMsg = e.getMessage();
            showError(errMsg);
            return;
        }

        // Success path: allow new loads, drop the empty view, end the refresh, and set the footer
        // to state 3 once paging is over.
        isLoading = false;
        clearEmptyView();
        completeRefresh();
        if (noMoreData) {
            setFooterState(3);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result under 1001 is passed back unchanged to this screen's caller, and this
        // screen then closes; a cancelled search leaves the list open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Response type that HttpClient.getObject fills; getUsers returns null when the body has no
     * userList, and handleResponse treats that as a short page.
     */
    private class HttpRespUser extends BaseEntity {
        private static final long   serialVersionUID = -8527164888294857388L;

        private ArrayList<User>     userList;

        public boolean isUserEmpty() {
            return userList == null || userList.size() <= 0;
        }

        public ArrayList<User> getUsers() {
            return userList;
        }
    }
}
