/*
 * Shows another user's followed groups, users, folders and features, or the signed-in user's own,
 * as four swipeable pages under a tab strip. onPrepareGetIntent reads the target user id and the
 * statistics source from the "tb" bundle. onPrepareProperties then builds the fragment list and
 * binds it to the pager through an inner adapter that reads that list. A page-change listener
 * shares the tabStrip field with updateTabColor so that only the selected tab's text is
 * highlighted.
 */
package cn.j.guang.ui.activity.mine;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.widget.PagerSlidingTabStrip;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.j.guang.ui.fragment.mine.FollowingUsersFragment;
import cn.j.guang.ui.fragment.mine.FollowedFolderListFragment;
import cn.j.guang.ui.fragment.mine.MyFeatureListFragment;
import cn.j.guang.ui.fragment.mine.MyGroupListFragment;
import cn.talrolor.hers.business.login.UserSession;

import java.util.ArrayList;

/**
 * 我关注的
 */
public class MyFollowingActivity extends BaseActivity {

    /**
     * Target user whose follows are shown; it stays null if the intent carried no "tb" bundle.
     */
    private String userId;

    /** 统计来源 */
    private String rsFrom;

    /**
     * Set in setupViewPager; stays null until then, which is why the listener and updateTabColor
     * check it.
     */
    private PagerSlidingTabStrip tabStrip;

    /**
     * Page fragments in tab order; the adapter reads it directly for both getItem and getCount.
     */
    private ArrayList<BaseListFragment> fragments;

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // First resets every tab to the normal content color, then recolors only the newly
            // selected one, so the previous highlight is cleared.
            if (tabStrip != null) {
                tabStrip.setTextColor(getResources().getColor(R.color.content));
            }
            updateTabColor(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setContentView(R.layout.activity_my_following);
    }

    private boolean isSelf() {
        // An empty or missing id counts as someone else, so the title falls back to the
        // third-person string.
        return !TextUtils.isEmpty(userId) && userId.equals(UserSession.getUserId());
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();

        showTitle(getString(isSelf() ? R.string.my_header_attention : R.string.my_header_she_attention));
        showLeftBackButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFollowingActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        super.onPrepareGetIntent(intent);
        // Without the "tb" bundle the activity still opens, but userId and rsFrom stay null and
        // are handed to each fragment as null.
        Bundle bundle = intent.getBundleExtra("tb");
        if (bundle == null)
            return true;

        userId = bundle.getString("userId");
        rsFrom = bundle.getString("rsfrom");
        return true;
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // Must run before setupViewPager, because the adapter answers getCount and getItem from
        // the fragments list.
        initFragments();
        setupViewPager();
    }

    private void setupViewPager() {
        FollowingPagerAdapter adapter = new FollowingPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // A limit of 4 covers every other page from any position in this 4-page pager, so no page
        // is torn down while swiping.
        pager.setOffscreenPageLimit(4);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(pager);
        // Converts 15sp to pixels with the device's text scaling, then truncates to int; for
        // example, a scaled density of 3.0 gives 45.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        tabStrip.setTextSize((int) size);
        tabStrip.setTextColor(ActivityUtils.getColor(this, R.color.content));
        tabStrip.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tabStrip.setOnPageChangeListener(pageChangeListener);
        // Page 0 is shown first, so its tab is highlighted before any page change fires.
        updateTabColor(0);
    }

    private void initFragments() {
        // Clearing the reused list keeps a repeated call from adding a second set of pages.
        if (fragments == null)
            fragments = new ArrayList<>(4);
        fragments.clear();

        MyGroupListFragment groupListFragment = new MyGroupListFragment();
        groupListFragment.setTitle(rsFrom);
        groupListFragment.setUserId(userId);
        fragments.add(groupListFragment);

        FollowingUsersFragment attentionFragment = new FollowingUsersFragment();
        attentionFragment.setTitle(rsFrom);
        attentionFragment.setUserId(userId);
        // Type 0 is passed unchanged to FollowingUsersFragment.
        attentionFragment.setType(0);
        fragments.add(attentionFragment);

        FollowedFolderListFragment folderListFragment = new FollowedFolderListFragment();
        folderListFragment.setTitle(rsFrom);
        folderListFragment.setUserId(userId);
        fragments.add(folderListFragment);

        MyFeatureListFragment featureListFragment = new MyFeatureListFragment();
        featureListFragment.setTitle(rsFrom);
        featureListFragment.setUserId(userId);
        fragments.add(featureListFragment);
    }

    private void updateTabColor(int position) {
        if (tabStrip != null && tabStrip.getTabsContainer() != null) {
            // This relies on the tab container's child at a given index being that page's tab; if
            // the child is missing or is not a TextView, nothing is recolored.
            View v = tabStrip.getTabsContainer().getChildAt(position);
            if (v != null) {
                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    textView.setTextColor(getResources().getColor(R.color.record_wave_line));
                }
            }
        }
    }

    class FollowingPagerAdapter extends FragmentPagerAdapter {

        public FollowingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the MY_FAVORITE tab type's resource array, indexed by page
            // position, so that array needs at least four entries.
            return getString(MineTabType.MY_FAVORITE.getTitleResIds()[position]);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }
}
