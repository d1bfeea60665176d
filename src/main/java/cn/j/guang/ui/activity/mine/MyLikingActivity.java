/*
 * Shows the signed-in user's liked items and liked folders as two swipeable pages under a tab
 * strip. It reuses the following screen's layout and its pager and tabs views. onPrepareProperties
 * builds the fragment list before wiring the adapter that reads it. A page-change listener and
 * updateTabColor share the tabStrip field to highlight the selected tab and size the indicator
 * under it.
 */
package cn.j.guang.ui.activity.mine;

import android.graphics.Typeface;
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
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.fragment.mine.FavoriteFolderListFragment;
import cn.j.guang.ui.fragment.mine.FavoriteFragment;

import java.util.ArrayList;

/**
 * 我喜欢的
 */
public class MyLikingActivity extends BaseActivity {

    private PagerSlidingTabStrip tabStrip;

    /**
     * Two pages in tab order; the adapter serves getItem and getCount from this list.
     */
    private ArrayList<BaseFragment> fragments;

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Resets all tabs to the content color before updateTabColor highlights the selected
            // one.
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

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();

        showTitle(getString(R.string.my_header_fav));
        showLeftBackButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLikingActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // Has to precede setupViewPager, since the adapter reads the fragments list.
        initFragments();
        setupViewPager();
    }

    private void setupViewPager() {
        LikingPagerAdapter adapter = new LikingPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // No offscreen limit is set; the ViewPager default of one neighbor already keeps both
        // pages of this two-page pager alive.
        pager.setAdapter(adapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(pager);
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        tabStrip.setTextSize((int) size);
        tabStrip.setTextColor(ActivityUtils.getColor(this, R.color.content));
        tabStrip.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tabStrip.setOnPageChangeListener(pageChangeListener);
        // Highlights the first tab and sizes the indicator for it, since no page-change event
        // fires for the initial page.
        updateTabColor(0);
    }

    private void initFragments() {
        if (fragments == null)
            fragments = new ArrayList<>(3);
        // Clearing lets a repeated call rebuild the two pages without duplicates.
        fragments.clear();

        FavoriteFragment favoriteFragment = new FavoriteFragment();
        // Both pages receive the literal "my" through setTitle, not an intent value.
        favoriteFragment.setTitle("my");
        fragments.add(favoriteFragment);

        FavoriteFolderListFragment folderListFragment = new FavoriteFolderListFragment();
        folderListFragment.setTitle("my");
        fragments.add(folderListFragment);
    }

    private void updateTabColor(int position) {
        if (tabStrip != null && tabStrip.getTabsContainer() != null) {
            View v = tabStrip.getTabsContainer().getChildAt(position);
            if (v != null) {
                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    textView.setTextColor(getResources().getColor(R.color.record_wave_line));
                    int textLength = textView.getText().length();
                    // The indicator grows by 15 units per title character; a 3-character title
                    // gives 45, which then goes through ActivityUtils.dip2px.
                    int indicatorWidth = 15 * textLength;
                    tabStrip.setIndicatorWidth(ActivityUtils.dip2px(this, indicatorWidth));
                }
            }
        }
    }

    class LikingPagerAdapter extends FragmentPagerAdapter {

        public LikingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed from the MY_LIIKING tab type's resource array, which must have an
            // entry for each of the two pages.
            return getString(MineTabType.MY_LIIKING.getTitleResIds()[position]);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }
}
