/*
 * Shows the two message tabs with their unread badges and reports taps to one listener. Counts can
 * be set before the views exist: the setters keep them in fields, and initView shows them once the
 * views are found and selects tab 0. Any count update hides the loading mark, and getTotalUnread
 * adds up the kept values.
 */
package cn.j.guang.ui.fragment.message;

import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.fragment.BaseFragment;

/**
 * The tab strip of the message page: a replies tab (0) and a system tab (1), each with its unread
 * count, and a loading mark shown until the counts arrive.
 */
public class MsgTabFragment extends BaseFragment {

    public interface TabSelectListener {
        void onTabSelected(int index);
    }

    /**
     * Only one listener is kept: setting another replaces it, and null stops the notices.
     */
    private TabSelectListener tabListener;
    private TextView[] tabs;
    private TextView[] counts;
    private View loadingView;
    /**
     * Kept so that counts set before initView are shown there.
     */
    private int replyCount, sysCount;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_msg_tab;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        tabs = new TextView[]{(TextView) rootView.findViewById(R.id.msg_tab_reply),
                (TextView) rootView.findViewById(R.id.msg_tab_sys)};
        counts = new TextView[]{(TextView) rootView.findViewById(R.id.msg_tab_reply_count),
                (TextView) rootView.findViewById(R.id.msg_tab_sys_count)};
        loadingView = rootView.findViewById(R.id.msg_tab_loading);
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The strip marks the tab itself before telling the listener, so the listener
                    // need not call selectTab.
                    selectTab(index);
                    if (tabListener != null) {
                        tabListener.onTabSelected(index);
                    }
                }
            });
        }
        selectTab(0);
        showCount(0, replyCount);
        showCount(1, sysCount);
    }

    public void setTabListener(TabSelectListener listener) {
        this.tabListener = listener;
    }

    public void selectTab(int index) {
        // Before initView there are no views, so the call is dropped; initView selects tab 0
        // anyway.
        if (tabs == null) return;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void setReplyCount(int count) {
        replyCount = count;
        showCount(0, count);
    }

    public void setSysCount(int count) {
        sysCount = count;
        showCount(1, count);
    }

    public int getTotalUnread() {
        return replyCount + sysCount;
    }

    private void showCount(int index, int count) {
        // Any count, 0 included, ends the loading state.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (counts == null) return;
        // Counts above 99 show as "99+", so 150 shows "99+". A count of 0 or less hides the badge.
        counts[index].setText(count > 99 ? "99+" : String.valueOf(count));
        counts[index].setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
