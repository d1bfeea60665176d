/*
 * Shows a pull-to-refresh list of message detail items for one message entity passed in from a
 * fragment, and fetches them page by page from the server. start packs the entity into the launch
 * intent, onPrepareExtras reads it back, and onPrepareProperties triggers the first reload.
 * Pull-down calls reload, which resets the paging state; scrolling to the last row or tapping the
 * add-more footer calls fetchPage with the cursor held in nextRecord. Every response goes through
 * handleResponse, which updates nextRecord, the ended flag and the adapter's items, while loading
 * and ended stop the scroll handler from asking again during a pending request or after the last
 * page.
 */
package cn.j.guang.ui.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.BasePullToRefreshListActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.itemview.MsgVoteItemView;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.message.MsgVoteDetailEntity;
import cn.j.hers.business.model.message.MsgVoteDetailItem;
import cn.j.hers.business.model.message.SnsMsgEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgUserListActivity extends BasePullToRefreshListActivity {

    /**
     * 已加载的条数
     */
    private int mLoadedCount = 0;
    /**
     * Cursor for the next page: zero on reload, then replaced by the nextPageRecord of each parsed
     * response and sent back as the page argument of the following request.
     */
    private volatile long nextRecord;
    /**
     * 当前的消息实体
     */
    private SnsMsgEntity mMsgBean;

    /**
     * 是否正在加载
     */
    private volatile boolean loading = false;

    /**
     * 是否到底了
     */
    private volatile boolean ended = false;

    @Override
    public BaseAdapter getAdapter() {
        return getListAdapter();
    }

    /**
     * 入口
     *
     * @param fragment
     * @param msgBean
     * @param requestCode
     */
    public static void start(Fragment fragment, SnsMsgEntity msgBean, int requestCode) {
        // The entity is nested in a Bundle under "tb" and read back in onPrepareExtras by the
        // "msgBean" key, so that key must match on both sides.
        Intent intent = new Intent(fragment.getActivity(), MsgUserListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("msgBean", msgBean);
        intent.putExtra("tb", bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * @param item
     *            the current item data
     */
    private void openPost(SnsMsgEntity item) {
        // Competition posts open their own detail screen; both paths tag the launch as coming from
        // "message" and use request code 4001.
        if (item.isCompetition()) {
            openCompetitionPost(item);
            return;
        }
        Intent t = new Intent(this, PostDetailActivity.class);
        t.putExtra("request_from", "message");
        t.putExtra("tbsignin", item.isSingIn());
        if (item.getPost() != null) {
            t.putExtra("", item.getPost().getRootId());
        }
        startActivityForResult(t, 4001);
    }

    /**
     * 开启竞赛贴
     * 
     * @param item
     */
    private void openCompetitionPost(SnsMsgEntity item) {
        Intent t = new Intent(this, CompetitionPostDetialActivity.class);
        t.putExtra("request_from", "message");
        if (item.getPost() != null) {
            t.putExtra("postId", item.getPost().getRootId());
        }
        startActivityForResult(t, 4001);
    }

    @Override
    protected void onPrepareExtras(Bundle extras) {
        super.onPrepareExtras(extras);
        mMsgBean = (SnsMsgEntity) extras.getSerializable("msgBean");
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_msg_reply_vote_detail);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        setupTitleBar();
    }

    /**
     * 显示标题栏
     */
    private void setupTitleBar() {
        showTitle(getString(R.string.msg_detail_title));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgUserListActivity.this.finish();
            }
        });
        // The right-hand link to the post appears only when an entity was passed in and it reports
        // its detail as visible.
        if (mMsgBean != null && mMsgBean.isDetailVisiable()) {
            showRightText(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPost(mMsgBean);
                }
            }, getString(R.string.msg_detail_look_topic));
        }
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter starts with an empty list and draws each row with a new MsgVoteItemView;
        // handleResponse later fills the list returned by getItems.
        return new ItemAdapter<>(MsgUserListActivity.this, new ArrayList<MsgVoteDetailItem>(), new ItemViewProvider() {
            @Override
            public BaseItemView getItemView() {
                return new MsgVoteItemView();
            }

        });
    }

    public ItemAdapter getListAdapter() {
        return (ItemAdapter) super.getAdapter();
    }

    @Override
    protected PullToRefreshListView createListView() {
        return (PullToRefreshListView) findViewById(R.id.msg_reply_vote_detail_lv_main);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // The first load passes false, so the adapter is appended to rather than cleared, which
        // gives the same result because it starts empty.
        reload(false);
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page when the last row comes into view, e.g. firstVisibleItem 5,
        // visibleItemCount 5 and totalItemCount 10 gives 10 == 10; while the first row is still at
        // the top (firstVisibleItem 0) it never triggers.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if (totalItemCount <= 0)
            return;
        if (visibleItemCount <= 0)
            return;
        if (firstVisibleItem <= 0)
            return;
        if (lastVisibleItem == totalItemCount) {
            ItemAdapter adapter = getListAdapter();
            // Skipped while a request is pending, after the last page, or while the list has no
            // items.
            if (!loading && !ended && adapter != null && !StringFormatUtils.isListEmpty(adapter.getItems())) {
                // pull up!
                fetchPage(false, nextRecord);
            }
        }

    }

    /**
     * Pull-down passes true, so the response replaces the rows instead of appending to them.
     */
    @Override
    protected void onRefreshTriggered(PullToRefreshBase refreshView) {
        // pull down!
        reload(true);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    protected void onAddMoreClick() {
        // Unlike the scroll path, this requests the page at nextRecord without checking loading or
        // ended.
        fetchPage(false, nextRecord);
    }

    public void setLoadedCount(int loadedCount) {
        this.mLoadedCount = loadedCount;
    }

    public void setNextRecord(long nextRecord) {
        this.nextRecord = nextRecord;
    }

    /**
     * 重新加载
     * 
     * @param isRefresh
     */
    private void reload(boolean isRefresh) {
        // Resets paging, so the request asks for cursor 0 and an ended flag left from an earlier
        // last page no longer blocks loading on scroll.
        setLoadedCount(0);
        setNextRecord(0);
        ended = false;
        fetchPage(isRefresh, nextRecord);
    }

    /**
     * 获取一页
     * 
     * @param forced
     * @param pageNo
     */
    private void fetchPage(final boolean forced, long pageNo) {
        // Set before the request and cleared by finishLoading in both the success and the error
        // callback.
        loading = true;
        if (!forced) {
            setFooterState(0, null);
        }
        // The board comes from the entity's sub-user-list type and the parent and root ids from
        // its post, both "0" when there is no post; each page asks for 10 items.
        String boardId = "" + mMsgBean.getSubUserListType();
        String parentId = "0";
        String tid = "0";
        if (mMsgBean.getPost() != null) {
            parentId = "" + mMsgBean.getPost().getId();
            tid = "" + mMsgBean.getPost().getRootId();
        }
        String url = MsgVoteDetailEntity.buildGetDetailReplyMsgUrl(boardId, parentId, tid, "" + pageNo, 10);
        HttpClient.postJson(url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                handleResponse(jsonObject, forced);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On network failure the cursor and items stay as they were, so a later scroll or
                // add-more asks for the same page again.
                finishLoading();
                setFooterState(1, null);
                ActivityUtils.dismissDialog(mLoadingDialog);
                showToast(R.string.netlinkerror);
            }
        }, (Object) null);
    }

    /**
     * A non-zero errcode shows the server's errMessage and returns before the cursor, the items or
     * the ended flag change.
     */
    private void handleResponse(JSONObject response, boolean forced) {
        finishLoading();
        ItemAdapter adapter = getListAdapter();
        if (adapter == null)
            return;

        // parse
        try {
            if (response.has("errcode") && (0 != response.getInt("errcode"))) {
                ToastUtils.showToast(this, response.getString("errMessage"));
                return;
            }

            MsgVoteDetailEntity entity = MsgVoteDetailEntity.fromJson(response.toString());
            // The cursor is stored before the item list is checked, so it advances even when the
            // later state check fails.
            nextRecord = entity.nextPageRecord;
            ArrayList<MsgVoteDetailItem> data = entity.msgList;

            List dest = adapter.getItems();
            if (dest == null) {
                setFooterState(1);
                throw new IllegalStateException();
            }

            int sizeOfResponse = 0;
            boolean isListActive = !StringFormatUtils.isListEmpty(data);
            if (isListActive) {
                sizeOfResponse = data.size();
            }
            // A page shorter than 10 items marks the end, e.g. 7 items sets ended; an empty or
            // missing list does too.
            if (sizeOfResponse < 10) {
                ended = true;
            }

            // On refresh the old rows are cleared and the count restarts at this page's size;
            // otherwise the count adds up, e.g. 10 then 7 gives 17.
            if (forced) {
                // do refresh?
                dest.clear();
                mLoadedCount = sizeOfResponse;
            } else {
                mLoadedCount += sizeOfResponse;
            }

            // Empty pages skip notifying, except after a refresh, whose cleared rows are redrawn
            // at once.
            if (isListActive) {
                dest.addAll(data);
            }
            if (isListActive || forced) {
                notifyAdapterChanged();
            }

            if (ended) {
                setFooterState(3);
            }

        } catch (JSONException e) {
            ToastUtils.showToast(this, "json parse error!");
        } catch (IllegalStateException e) {
            ToastUtils.showToast(this, "data error!");
        }
    }

    /**
     * Used by both callbacks: clears the in-flight flag and ends the pull-to-refresh indicator.
     */
    private void finishLoading() {
        loading = false;
        completeRefresh();
    }
}
