/*
 * Hosts a two-page message screen made of a tab strip child fragment and a swipeable pager of two
 * message lists, and keeps the strip and the pager in step in both directions. Tab taps move the
 * pager through tabListener. Page swipes select the tab, flip each list's selected flag and reload
 * the new page, first opening login when no user is signed in. Both lists get the same uiHandler,
 * so their messages drive the upload banner and the golden egg view in this layout. While the page
 * is visible a broadcast receiver is registered and a pull is requested, and swipe events from the
 * event bus lock or unlock pager scrolling.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.R;
import cn.j.guang.app.SnsPullService;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.fragment.message.MsgListFragment;
import cn.j.guang.ui.fragment.message.MsgReplyFragment;
import cn.j.guang.ui.fragment.message.MsgTabFragment;
import cn.j.guang.ui.view.pager.MyViewPager;
import cn.j.guang.ui.view.post.GoldenEggView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.message.SnsMsgEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.presenter.login.view.LoginCallback;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageTabFragment extends BaseFragment implements View.OnClickListener {

    private GoldenEggView goldenEggView;

    private IntentFilter filter = new IntentFilter();

    boolean enabled = true;
    /**
     * Empty until onSchemeInfo sets it, and read only once, in initView, where it is handed to
     * both lists; a scheme arriving after initView does not reach them.
     */
    private String requestUri = "";

    /**
     * These banner views change only through uiHandler messages 0 to 2.
     */
    private LinearLayout uploadLayout, goldViewLayout;
    private NumberProgressBar uploadProgress;
    private TextView uploadTip;

    private BroadcastReceiver pullReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PullEntity pullEntity = (PullEntity) intent.getSerializableExtra("bean");
            if (pullEntity != null && pullEntity.showCondition != null) {
                return;
            }
        }
    };

    /**
     * set when the page is opened outside the tab bar or by a scheme
     */
    private boolean inTab = false;

    public void setInTab(boolean flag) {
        inTab = flag;
    }

    public boolean isInTab() {
        return inTab;
    }

    private MyViewPager pager;

    /**
     * Index of the last selected page, starting at 0; onPageSelected reads it to tell the previous
     * list it lost selection.
     */
    private int currentPage;

    private FragmentManager fragmentManager;

    private MsgTabFragment tabFragment;

    /**
     * Fixed two-entry list built in initView: index 0 is reply and index 1 is sys, matching pager
     * and tab positions; it also backs the adapter.
     */
    private ArrayList<MsgListFragment> children;

    /**
     * Switches on message.what: 0 shows the upload banner, 1 updates it from an Object[] of {Float
     * fraction, String tip}, 2 hides it, and 3 adds a GoldenEggView built from a GoldenEgg. Other
     * codes are consumed and ignored. The Handler binds to the Looper of the thread that creates
     * the fragment.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    uploadLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    Object[] objects = (Object[]) message.obj;
                    // Turns the fraction into a percent and truncates it: 0.426f gives 42.6 and
                    // then 42.
                    uploadProgress.setProgress((int) (100 * ((Float) objects[0])));
                    uploadTip.setText((String) objects[1]);
                    break;
                case 2:
                    uploadLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    // When the fragment is detached the GoldenEggView cannot be built, so the egg
                    // is dropped.
                    if (getActivity() != null) {
                        GoldenEgg gold = (GoldenEgg) message.obj;
                        goldenEggView = new GoldenEggView(getActivity(), gold, goldViewLayout);
                        goldViewLayout.addView(goldenEggView);
                        goldViewLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Order matters here. tabFragment must be found before the lists receive it in loadData, and
     * children must be filled before setAdapter, because the adapter reads that list for its count
     * and items. The layout must hold msg_tab_fragment as a MsgTabFragment.
     */
    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        fragmentManager = getChildFragmentManager();
        tabFragment = (MsgTabFragment) fragmentManager.findFragmentById(R.id.msg_tab_fragment);
        tabFragment.setTabListener(tabListener);
        pager = (MyViewPager) rootView.findViewById(R.id.pager);
        pager.setOnPageChangeListener(pageListener);
        uploadLayout = (LinearLayout) rootView.findViewById(R.id.uploadlayout);
        uploadLayout.setOnClickListener(this);
        uploadProgress = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
        uploadTip = (TextView) rootView.findViewById(R.id.uploadtip);
        goldViewLayout = (LinearLayout) rootView.findViewById(R.id.gold_view_layout);
        children = new ArrayList<MsgListFragment>(2);
        MsgListFragment reply = MsgReplyFragment.newInstance();
        // Both lists get the same tab strip and handler and differ only in the last argument (0
        // and 5).
        reply.loadData(requestUri, tabFragment, uiHandler, 0);
        MsgListFragment sys = MsgReplyFragment.newInstance();
        sys.loadData(requestUri, tabFragment, uiHandler, 5);
        children.add(reply);
        children.add(sys);
        pager.setAdapter(new MessagePagerAdapter(fragmentManager));
    }

    @Override
    protected void initContentViews(View rootView) {
        super.initContentViews(rootView);
        // Shows the strip's loading state only when handleBundle or onSchemeInfo has set inTab and
        // initView has already found the strip.
        if (isInTab() && tabFragment != null) {
            tabFragment.showLoading();
        }
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        // On Android 13 and later the receiver is registered as not exported. It stays registered
        // until onPageHidden, and the two calls must stay paired, because unregistering a receiver
        // that is not registered throws IllegalArgumentException; both calls also need an attached
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(pullReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(pullReceiver, filter);
        }
        // Asks for a pull every time the page becomes visible, not just the first time.
        SnsPullService.pullNow();
    }

    @Override
    protected void onViewReady(View rootView) {
        super.onViewReady(rootView);
        // Loads whichever page the pager is showing (page 0 on a fresh pager), then enables event
        // bus delivery.
        refreshCurrentTab();
        enableEventBus();
    }

    @Override
    protected void onPageHidden() {
        super.onPageHidden();
        getActivity().unregisterReceiver(pullReceiver);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void refreshCurrentTab() {
        final int index = pager.getCurrentItem();
        loadTab(index);
    }

    /**
     * When logged in, reloads at once. Otherwise it opens login and reloads the same index only on
     * success; a failed login leaves the list untouched.
     */
    private void loadTab(final int index) {
        if (UserSession.isLoggedIn()) {
            reloadChild(index);
        } else {
            MineNavigator.getInstance().openLogin(getActivity(), new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    reloadChild(index);
                }

                @Override
                public void onLoginFail() {

                }
            });
        }
    }

    private void reloadChild(int index) {
        // The index must be 0 or 1, since children holds exactly two lists.
        MsgListFragment fragment = children.get(index);
        fragment.reloadMsgs();
    }

    private class MessagePagerAdapter extends FragmentPagerAdapter {

        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return children.size();
        }

        @Override
        public Fragment getItem(int position) {
            return children.get(position);
        }
    }

    private MsgTabFragment.TabSelectListener tabListener = new MsgTabFragment.TabSelectListener() {

        @Override
        public void onTabSelected(int index) {
            // Moving the pager to a different index fires onPageSelected, and that listener does
            // the reload.
            pager.setCurrentItem(index);
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // currentPage is read before it is overwritten so the old list learns it lost
            // selection. For example, swiping from 0 to 1 tells list 0 false, stores 1, highlights
            // tab 1, tells list 1 true and then loads it, which may open login.
            children.get(currentPage).onPageSelectedChanged(false);
            currentPage = position;
            tabFragment.selectTab(position);
            children.get(position).onPageSelectedChanged(true);
            loadTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SnsMsgEntity.SwipeChangeEvent event) {
        if (event != null) {
            // SWIPE_START freezes pager swiping while a swipe inside a list is in progress. Any
            // other state unfreezes it, and a null event changes nothing.
            if (event.state == SnsMsgEntity.SwipeChangeEvent.SWIPE_START) {
                pager.setScrollable(false);
                return;
            }
            pager.setScrollable(true);
        }
    }

    /**
     * 获取当前未读消息数量
     */
    public int getTotalUnread() {
        // The unread total from the tab strip, or 0 before initView.
        if (tabFragment != null) {
            return tabFragment.getTotalUnread();
        }
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tab_msg;
    }

    @Override
    public void handleBundle(@NonNull Bundle parameters) {
        super.handleBundle(parameters);
        // A missing "istab" key reads as false, so it sets inTab exactly as an explicit false
        // does; a true value leaves inTab unchanged.
        boolean current = parameters.getBoolean("istab");
        if (!current) {
            setInTab(true);
        }
    }

    // scheme for request uri
    @Override
    public void onSchemeInfo(@NonNull SchemeInfoEntity entity) {
        super.onSchemeInfo(entity);
        // Reaches the lists only if this runs before initView, which passes requestUri to
        // loadData.
        requestUri = entity.requestUri;
        setInTab(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
