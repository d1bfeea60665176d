/*
 * Shows the muted users in a pull-to-refresh list and lets each one be unmuted. A
 * ShieldUserPresenter, created lazily, does the network work: the opening refresh, pull-down
 * refresh and the retry view call refresh("my"), scrolling near the end calls loadMore, and the
 * adapter's row action calls setBanUser with false. The presenter reports back through
 * onLoadResult, onLoadError and onUnblock. These fill or clear the adapter, set the footer state,
 * swap in an empty or no-data view, or drop an unmuted row by its id. onDestroy releases the
 * presenter.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.BasePullToRefreshListActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.talrolor.guang.ui.adapter.BlackUserAdapter;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.user.BlackUserEntity;
import cn.j.hers.business.presenter.my.setting.view.BansUserView;
import cn.j.hers.business.presenter.my.setting.ShieldUserPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 禁言用户列表，展示所有被禁言用户，并可解除禁言
 */

public class BansUserListActivity extends BasePullToRefreshListActivity implements BansUserView {

    /**
     * Built on first use by getPresenter and cleared in onDestroy.
     */
    private ShieldUserPresenter presenter;

    /**
     * Adapter row action; the position it passes is used directly as an index into the adapter's
     * items.
     */
    private BlackUserAdapter.OnItemActionListener adapterListener = new BlackUserAdapter.OnItemActionListener() {
        @Override
        public void onItemAction(int position) {
            unblockUser(position);
        }
    };

    /**
     * Attached to the no-data view, so tapping that view starts a full reload.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadData();
        }
    };

    @Override
    public BaseAdapter getAdapter() {
        return getUserAdapter();
    }

    /**
     * Creates the presenter and attaches this activity as its view on the first call, so callers
     * should go through here rather than reading the field. If a call comes after onDestroy has
     * nulled the field, it builds and attaches a new presenter.
     */
    private ShieldUserPresenter getPresenter() {
        if (presenter == null) {
            presenter = new ShieldUserPresenter();
            presenter.attachBansView(this);
        }
        return presenter;
    }

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setContentView(R.layout.activity_black_user);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        showTitle(getString(R.string.setting_bans));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BansUserListActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // Sets footer state 3 and shows the list as refreshing as soon as the screen opens; if the
        // list view is null, only the footer is set.
        setFooterState(3);
        PullToRefreshListView listView = getRefreshListView();
        if (listView != null) {
            listView.setRefreshing();
        }
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new BlackUserAdapter(this, new ArrayList<BlackUserEntity>(), adapterListener);
    }

    @Override
    protected PullToRefreshListView createListView() {
        return (PullToRefreshListView) findViewById(R.id.lv_setting);
    }

    public BlackUserAdapter getUserAdapter() {
        // Casts the base class's adapter, which createAdapter built as a BlackUserAdapter.
        return (BlackUserAdapter) super.getAdapter();
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // last is one past the last visible row. With first 10 and visible 6 it is 16, so with 20
        // rows last + 4 == 20 fires, and it fires again once last reaches 20; positions in between
        // don't trigger paging.
        int last = firstVisibleItem + visibleItemCount;

        // Ignores the scroll callbacks that arrive before any rows or views exist.
        if (totalItemCount <= 0) return;
        if (visibleItemCount <= 0) return;

        if ((last + 4 == totalItemCount || last == totalItemCount)
                && !getPresenter().isListEnded()) {
            List<BlackUserEntity> data = getUserAdapter().getItems();
            // Paging is skipped while the adapter holds no items, so an empty first page never
            // asks for a second.
            if (!StringFormatUtils.isListEmpty(data)) {
                loadMore();
            }
        }
    }

    /**
     * Puts the list back into refreshing state, reruns the base setup and asks for a fresh first
     * page. When refresh returns false, the refreshing indicator is closed straight away instead
     * of waiting for a result.
     */
    private void reloadData() {
        setFooterState(3);
        PullToRefreshListView lv = getRefreshListView();
        if (lv != null) lv.setRefreshing();
        super.onPrepareProperties();
        if (!getPresenter().refresh("my")) {
            completeRefresh();
        }
    }

    private void loadMore() {
        getPresenter().loadMore();
    }

    /**
     * Looks up the row at position in the adapter's items and asks the presenter to lift the ban
     * on that id. Rows with a null entity or an id of zero or less are ignored.
     */
    private void unblockUser(int position) {
        BlackUserAdapter adapter = getUserAdapter();
        if (adapter == null) return;
        List<BlackUserEntity> data = adapter.getItems();
        if (StringFormatUtils.isListEmpty(data)) return;
        BlackUserEntity item = data.get(position);
        if (item == null || item.id <= 0) return;
        getPresenter().setBanUser(
                String.valueOf(item.id), false, "my");
    }

    @Override
    protected void onRefreshTriggered(PullToRefreshBase refreshView) {
        setFooterState(3);
        // The refresh request runs 300 ms later on this thread's looper, and only if the activity
        // is not finishing by then.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    getPresenter().refresh("my");
                }
            }
        }, 300);
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are shifted down by one before indexing, and position 0 also maps to row 0.
        // For example, a click at position 3 opens the user at row 2.
        if (position >= 0 && !isListEmpty()) {
            if (getItemCount() > position - 1) {
                BlackUserEntity item = (BlackUserEntity) getItemAt(position == 0 ? 0 : position - 1);
                MyInfoCenterActivity.openUserCenter(String.valueOf(item.id),
                        "my_setting", getContext());
            }
        }
    }

    private void showNoDataView() {
        // Inflated without a parent and set as the list's empty view.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_nodata_load, null);
        view.setOnClickListener(retryListener);//点击重新加载
        getListView().setEmptyView(view);
    }

    /**
     * Builds an empty view with a fixed image and the given text resource, then makes it the
     * list's empty view.
     */
    private void showEmptyView(@StringRes int emptyText) {
        View view = LayoutInflater.from(this).inflate(R.layout.common_empty, null);
        ((ImageView) view.findViewById(R.id.common_empty_img)).setImageResource(R.drawable.ltj_xiaolian);
        TextView hint = (TextView) view.findViewById(R.id.common_empty_text);
        hint.setText(getString(emptyText));
        getListView().setEmptyView(view);
    }

    @Override
    public void onUnblock(int error, boolean unblocked, String uid) {
        // The dialog is dismissed and a positive error is toasted before the early return, so both
        // happen even when the list is empty or the activity is closing.
        dismissLoadingDialog();

        if (error > 0) {
            showToast(error);
        }

        if (isListEmpty() || isFinishing()) return;

        List<BlackUserEntity> data = getUserAdapter().getItems();
        // Removes the first row whose id, as a string, equals uid, then refreshes the adapter. The
        // loop stops right after removing, so indices never shift under it; if nothing matches,
        // the rows stay as they are.
        for (int i = 0, len = data.size(); i < len; i++) {
            if (String.valueOf(data.get(i).id).equals(uid)) {
                data.remove(i);
                notifyAdapterChanged();
                break;
            }
        }
    }

    @Override
    public void onLoadResult(List<BlackUserEntity> items, int error, boolean refresh) {
        // Results that arrive after finish are dropped.
        if (isFinishing()) return;

        BlackUserAdapter adapter = getUserAdapter();

        if (adapter != null) {
            // A refresh replaces the current rows; a load-more appends to them.
            if (refresh) {
                adapter.clearData();
            }
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }

        if (refresh) {
            completeRefresh();
        }

        // Error 2002 sets footer state 2, and any other value, including 0, sets footer state 0.
        if (error != 2002) {
            setFooterState(0);
        } else {
            setFooterState(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public void onLoadError(int error, String detail) {
        if (isFinishing()) return;

        // Each code picks its own mix of closing the refresh indicator, footer state, toast and
        // empty view. Codes not listed here do nothing, which leaves the refresh indicator as it
        // was.
        switch (error) {
            case 2002:
                completeRefresh();
                setFooterState(2);
                break;

            case 4041:
            case 5001:
                showNoDataView();
                setFooterState(4);
                showToast(R.string.network_click_retry);
                completeRefresh();
                break;

            // This code and 5002 only set footer state 1 and show a toast; they leave the refresh
            // indicator open.
            case 4042:
                setFooterState(1);
                showToast(R.string.post_detail_load_err);
                break;

            // This case also turns off pull-to-refresh through disableRefreshMode, after the empty
            // view is in place.
            case 4043:
                completeRefresh();
                showEmptyView(R.string.setting_bans_empty);
                disableRefreshMode();
                setFooterState(4);
                break;

            case 5002:
                setFooterState(1);
                showToast(R.string.netlinkerror);
                break;

            default:
                break;

        }
    }
}
