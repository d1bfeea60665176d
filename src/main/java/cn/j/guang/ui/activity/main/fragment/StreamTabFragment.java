/*
 * Hosts the stream home screen: a pager with a hot feed at index 0 and a follow feed at index 1, a
 * tab bar kept in step with it, and a header panel that is pulled down over a vertical drawer. Tab
 * taps move the pager. Page changes notify both feeds of their selected state, update the tab bar
 * and run selectTab, which on the follow page either refreshes the feed or asks for login and
 * shows a no-login hint. Drawer callbacks pass the offset to the current page and fade the title
 * arrow, whose click opens the header panel. The needsReload flag lets a hot-tab switch be
 * requested before the view is ready and carried out in onViewReady.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.Library;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.main.handler.PageListener;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.view.VerticalDrawerLayout;
import cn.j.guang.ui.view.pager.MyViewPager;
import cn.j.guang.ui.view.stream.StreamHeaderView;
import cn.j.guang.ui.view.stream.StreamTabView;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.util.EventReporter;
import cn.obrovel.business.service.ActivityStackManager;

import java.util.ArrayList;

public class StreamTabFragment extends HomeBaseFragment {

    private MyViewPager pager;

    private ArrayList<BaseFragment> fragments;

    private StreamTabView tabView;

    private StreamHeaderView headerView;

    private VerticalDrawerLayout drawerLayout;

    private int currentIndex;

    /**
     * List order fixes the page indexes, StreamFragment at 0 and FollowFeedFragment at 1, and
     * currentFragment and selectTab both rely on that order.
     */
    private ArrayList<BaseFragment> createFragments() {
        ArrayList<BaseFragment> fragments = new ArrayList<>(2);
        fragments.add(new StreamFragment());
        fragments.add(new FollowFeedFragment());
        return fragments;
    }

    // switch back to the hot tab once the view is ready
    public void switchToHotTabWhenReady() {
        // This only sets the flag. The switch happens in onViewReady, or right away only if the
        // view is already ready and something else calls switchToHotTab.
        needsReload = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void onViewReady(View rootView) {
        super.onViewReady(rootView);
        // A pending switch takes the 500 ms delayed path, which clears needsReload when it fires.
        if (needsReload) {
            switchToHotTab(true);
        }
    }

    /**
     * refresh current fragment
     */
    public void refreshCurrent() {
        // Does nothing before initView, when currentFragment returns null; the refresh event is
        // reported only when a page was actually reloaded.
        BaseFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.onReload();
            EventReporter.reportEventType(JcnApplication.getApp(), "stream_refresh", "tab");
        }
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        // The pages must exist before the adapter is set, because getCount and getItem read this
        // list.
        fragments = createFragments();
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        pager = (MyViewPager) rootView.findViewById(R.id.fragment_main_pager);
        pager.setAdapter(adapter);

        // With only two pages, a limit of 2 keeps both alive, so switching tabs never rebuilds
        // either feed.
        pager.setOffscreenPageLimit(2);
        pager.setScrollable(true);

        pager.setOnPageChangeListener(pageListener);

        //初始化导航栏
        initHomeTitle(rootView);
        initBuyButton(rootView);

        //重新加载
        setRightButton(rootView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment current = currentFragment();
                // Logs and returns when tapped before the pager exists.
                if (current == null) {
                    Logger.log(BaseFragment.TAG, "currfragment is null");
                    return;
                }
                current.onReload();
            }
        });

        tabView = (StreamTabView) rootView.findViewById(R.id.stream_tab_view);
        tabView.setOnTabChangedListener(new StreamTabView.OnTabChangedListener() {
            @Override
            public void onTabSelected(int index) {
                pager.setCurrentItem(index);
            }
        });

        //从顶部划下来的view
        headerView = (StreamHeaderView) rootView.findViewById(R.id.stream_header_view);

        //抽屉效果
        drawerLayout = (VerticalDrawerLayout) rootView.findViewById(R.id.mylayout);
        drawerLayout.setOnScrollListener(new VerticalDrawerLayout.DrawerScrollListener() {
            @Override
            public void onOffsetChanged(int index) {
                Fragment fragment = currentFragment();
                // Only pages that implement PageListener receive the drawer offset.
                if (fragment != null && fragment instanceof PageListener) {
                    ((PageListener) fragment).onDrawerOffsetChanged(index);
                }
            }

            @Override
            public void onAlphaChanged(float t) {
                View arrow = getRootView().findViewById(R.id.common_title_arrow_down);
                arrow.setAlpha(t);
                // The arrow takes taps only above 0.1 alpha: at 0.05 it is nearly invisible and
                // ignores taps, and at 0.5 it accepts them.
                if (t > 0.1d) {
                    arrow.setClickable(true);
                } else {
                    arrow.setClickable(false);
                }
            }

            @Override
            public void onOpened() {
                // When the drawer fully opens, the header panel is hidden and reset.
                headerView.setHidden(true);
                headerView.reset();
            }
        });
    }

    @Override
    protected void initBuyButton(View rootView) {
        super.initBuyButton(rootView);
        View arrow = rootView.findViewById(R.id.common_title_arrow_down);
        // The arrow is wired only when it exists and is a LinearLayout; otherwise only the base
        // setup applies.
        if (arrow == null || !(arrow instanceof LinearLayout)) {
            return;
        }
        arrow.setVisibility(View.VISIBLE);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header learns whether the drawer is open before close is called, since close
                // changes that state.
                headerView.setIsfullUnfold(drawerLayout.isOpen());
                headerView.setHidden(false);
                drawerLayout.close();
                headerView.reportExposure();
                EventReporter.reportEvent(getContext(), "open_stream_entry");
            }
        });
        // Starts transparent; onAlphaChanged later raises its alpha and clickability as the drawer
        // moves.
        arrow.setAlpha(0f);
    }

    /**
     * Returns null before initView, and maps any index other than 0 to the follow page.
     */
    private BaseFragment currentFragment() {
        if (pager == null || fragments == null) {
            return null;
        }
        int index = pager.getCurrentItem();
        if (index == 0) {
            return fragments.get(0);
        }
        return fragments.get(1);
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        // Runs each time the page becomes visible, not only once.
        requireLogin();
        headerView.onResume();
    }

    private void selectTab(int index) {
        switch (index) {
            case 0:
                showHotTab();
                break;
            case 1:
                // The follow page needs a logged-in user with a name. Otherwise login opens while
                // the follow page stays selected with the no-login hint, and the pager returns to
                // hot only if login fails.
                if (UserSession.isLoggedIn() && UserSession.hasName()) {
                    selectFollowTab();
                    reloadFollow();
                } else {
                    MineNavigator.getInstance().openLogin(getActivity(), new LoginCallback() {
                        @Override
                        public void onLoginSuccess() {
                            // On success, requestLoad(0) runs on the follow page, but only if it
                            // is still the current page.
                            loadFollowFeed();
                        }

                        @Override
                        public void onLoginFail() {
                            // On failure, returns to the hot page after the 500 ms delay.
                            switchToHotTab(true);
                        }
                    });
                    selectFollowTab();
                    showLoginHint();
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // realLeave is false when ActivityStackManager reports the app in the background and true
        // otherwise.
        if (ActivityStackManager.getInstance().isInBackground()) {
            headerView.setRealLeave(false);
        } else {
            headerView.setRealLeave(true);
        }
    }

    public void showHotTab() {
        switchToHotTab(false);
    }

    /**
     * switch to the hot tab, after a short delay if requested
     */
    public void switchToHotTab(boolean delay) {
        Library appContext = JcnApplication.getApp();
        // With delay, both the move and the clearing of needsReload run 500 ms later on the
        // pager's message queue. Without delay the move is immediate and needsReload keeps its
        // value. Either way the hot click event is reported at once.
        if (delay) {
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(0, false);
                    needsReload = false;
                }
            }, 500);
        } else {
            pager.setCurrentItem(0, false);
        }
        EventReporter.reportEventType(appContext, "stream_tab_click", "hot");
    }

    private void selectFollowTab() {
        Library appContext = JcnApplication.getApp();
        // Moves to the follow page without animation, then reports a follow tab click.
        pager.setCurrentItem(1, false);
        EventReporter.reportEventType(appContext, "stream_tab_click", "follow");
    }

    private void showLoginHint() {
        BaseFragment fragment = currentFragment();
        // Acts only when the current page is the follow feed: it empties the list and shows the
        // no-login string as the footer, with code 3.
        if (fragment != null && fragment instanceof FollowFeedFragment) {
            FollowFeedFragment followFeedFragment = (FollowFeedFragment) fragment;
            followFeedFragment.clearList();
            followFeedFragment.setFooterMessage(3, getString(R.string.feed_status_no_login));
        }
    }

    private void reloadFollow() {
        BaseFragment fragment = currentFragment();
        // Shares the follow-page guard with showLoginHint and runs only for a logged-in user with
        // a name.
        if (fragment != null && fragment instanceof FollowFeedFragment) {
            FollowFeedFragment followFeedFragment = (FollowFeedFragment) fragment;
            followFeedFragment.refreshFeed();
        }
    }


    private void loadFollowFeed() {
        BaseFragment fragment = currentFragment();
        if (fragment != null && fragment instanceof FollowFeedFragment) {
            FollowFeedFragment followFeedFragment = (FollowFeedFragment) fragment;
            followFeedFragment.requestLoad(0);
        }
    }

    /**
     * Set by switchToHotTabWhenReady and read in onViewReady; only a delayed switchToHotTab clears
     * it.
     */
    private boolean needsReload;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // notify previous and current page
            if (fragments != null) {
                BaseFragment item = fragments.get(currentIndex);
                if (item != null && item instanceof PageListener) {
                    ((PageListener) item).onPageSelectedChanged(false);
                }
                // current item
                item = currentFragment();
                if (item != null && item instanceof PageListener) {
                    ((PageListener) item).onPageSelectedChanged(true);
                }
            }
            // currentIndex is updated before selectTab, which may move the pager again.
            currentIndex = position;
            tabView.setCurrentTab(position);
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }
    }
}
