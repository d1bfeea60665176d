/*
 * Handles paging for a message list. Both the footer's add-more tap and the scroll check call
 * loadNextPage, which picks the page number and passes it to the subclass's loadPage. The subclass
 * reports back through setNoMore, which stops scroll-triggered loads, and through
 * updateFooterState. loadData only forwards to initParams, which does nothing unless a subclass
 * overrides it.
 */
package cn.j.guang.ui.fragment.message;

import android.os.Handler;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.j.guang.ui.fragment.BaseListFragment;
import cn.jalrevik.guang.ui.activity.main.CommonPullRefreshFooterView;

/**
 * Base of the message list pages: takes its parameters through loadData, keeps the list footer
 * and asks the subclass for the next page when the list is scrolled to its end.
 */
public abstract class MsgListFragment extends BaseListFragment {

    /**
     * Created in onListReady and null until then, so earlier footer updates are dropped.
     */
    private CommonPullRefreshFooterView footerView;
    private boolean noMore;
    /**
     * The last page number requested. It starts at 0 and goes back to 1 whenever isFirstPage
     * returns true.
     */
    private int page;

    /**
     * Hands the page its parameters: the scheme request data, the tab strip (may be null), the
     * handler that shows upload progress and golden eggs, and the message type.
     */
    public void loadData(String requestUri, MsgTabFragment tabFragment, Handler handler, int msgType) {
        initParams(requestUri, tabFragment, handler, msgType);
    }

    /**
     * Empty here; subclasses override it to keep the parameters, since loadData does nothing else
     * with them.
     */
    public void initParams(String wwwPageId, MsgTabFragment tabFragment, Handler handler, int msgType) {
    }

    /** Reloads the first page. */
    public abstract void reloadMsgs();

    /** The page became (true) or stopped being (false) the one shown. */
    public void onPageSelectedChanged(boolean hasFlag) {
    }

    protected abstract void loadPage(int pageNumber);

    protected abstract boolean isFirstPage();

    @Override
    protected void onListReady(ListView listView) {
        super.onListReady(listView);
        footerView = new CommonPullRefreshFooterView(getActivity());
        footerView.setOnFooterEventListener(new CommonPullRefreshFooterView.FooterEventListener() {
            @Override
            public void onAddMoreClick() {
                loadNextPage();
            }
        });
        // Added as a non-selectable item, so it counts in totalItemCount in onListScroll.
        listView.addFooterView(footerView, null, false);
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads only when the list is scrolled off the top and its last item, the footer, is on
        // screen. With 20 rows plus the footer (21 items), first visible 12 and 9 visible gives
        // 21, so it loads. firstVisibleItem > 0 stops a list that fits on one screen from paging
        // by itself.
        if (visibleItemCount > 0 && firstVisibleItem > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                && !noMore && !isAdapterEmpty()) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // Example: after pages 1 and 2, a call with isFirstPage false asks for page 3.
        page = isFirstPage() ? 1 : page + 1;
        loadPage(page);
    }

    protected void setNoMore(boolean noMore) {
        this.noMore = noMore;
    }

    /** States as CommonPullRefreshFooterView: 0 loading, 1 click to add more, 2 no more data, 3 empty, 4 hidden. */
    protected void updateFooterState(int state) {
        if (footerView != null) {
            footerView.setFooterState(state);
        }
    }
}
