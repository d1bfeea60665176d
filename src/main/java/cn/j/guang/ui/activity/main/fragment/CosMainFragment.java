/*
 * Shows a three-page pager (two dressing-menu lists, then a category page) under a sliding tab
 * strip, plus an optional back button that finishes the host activity. initView connects the
 * adapter, the page listener and the tab strip. After that, onPageSelected keeps the highlight in
 * step: it repaints every tab in the plain content color, then recolors only the selected tab.
 * currentPage can be set before the view exists, and initView then jumps to that page. Each page
 * change is also reported as a tab-click event.
 */
package cn.j.guang.ui.activity.main.fragment;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.widget.PagerSlidingTabStrip;
import cn.j.guang.ui.activity.mine.MineTabType;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.fragment.cos.CosCategoryFragment;
import cn.j.guang.ui.fragment.cos.DressingMenuListFragment;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.cos.DressingMenuEntity;

import java.util.ArrayList;

public class CosMainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private View backButton;
    /**
     * -1 means no page was requested. The value is replaced by setCurrentPage and by each page
     * selection.
     */
    private int currentPage=-1;//当前页

    @Override
    protected void initView(View root) {
        backButton=root.findViewById(R.id.common_left_button);
        // init tab,viewpager
        viewPager = (ViewPager) root.findViewById(R.id.vp_cos_fragment);
        // The child fragment manager is used, so the pages are nested inside this fragment rather
        // than the activity.
        viewPager.setAdapter(new CosPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);

        tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
        // Converts 15sp to pixels for the current display, for example 45px at a scale density of
        // 3.0. The cast to int drops any fraction.
        float textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        tabStrip.setTextSize((int) textSize);
        tabStrip.setTextColor(ActivityUtils.getColor(JcnApplication.getAppContext(),R.color.content));
        tabStrip.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        //显示第一个Tab字体颜色
        updateTabColor(0);
        // Page 0 has just been highlighted. If another page was requested, setCurrentItem fires
        // onPageSelected, which repaints the strip and highlights that page instead.
        if (currentPage != -1) {
            viewPager.setCurrentItem(currentPage);
        }

        // showBackButton must be set through setShowBackButton before the view is built, otherwise
        // the back button stays hidden.
        if(showBackButton) {
            initBackButton();
        }
    }

    /**
     * 改变字体颜色
     * @param position
     */
    private void updateTabColor(int position){
        // Does nothing until the strip and its tab container exist, or when the child at that
        // position is missing or not a TextView. It colors only one tab, so callers reset the
        // others first.
        if(tabStrip == null||tabStrip.getTabsContainer()==null){
            return;
        }
        View view=tabStrip.getTabsContainer().getChildAt(position);
        if(view==null||!(view instanceof TextView)){
            return;
        }
        TextView textView=(TextView)view;
        textView.setTextColor(this.getResources().getColor(R.color.record_wave_line));
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public static class CosPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments=new ArrayList<>();
        /**
         * Pages are built in fixed order: recommended list at 0, hot list at 1, category page at
         * 2. getItem and getPageTitle index by these same positions.
         */
        public CosPagerAdapter(FragmentManager fm) {
            super(fm);
            DressingMenuListFragment dressingMenuListFragment1 = new DressingMenuListFragment();
            dressingMenuListFragment1.setCategoryId(DressingMenuEntity.RECOMMEDN_LIST);//推荐tab

            DressingMenuListFragment dressingMenuListFragment2 = new DressingMenuListFragment();
            dressingMenuListFragment2.setCategoryId(DressingMenuEntity.HOT_LIST);//热门tab

            CosCategoryFragment categoryFragment=new CosCategoryFragment();//分类tab
            fragments.add(dressingMenuListFragment1);
            fragments.add(dressingMenuListFragment2);
            fragments.add(categoryFragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are looked up by position in the COS_MAIN title list, so that list needs at
            // least one entry for each of the three pages.
            return JcnApplication.getAppContext().getString(MineTabType.COS_MAIN.getTitleResIds()[position]);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    boolean showBackButton;
    public void setShowBackButton(boolean flag){
        showBackButton=flag;
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Resets every tab to the plain color before updateTabColor below highlights the new one.
        if(tabStrip!=null)
        tabStrip.setTextColor(this.getResources().getColor(R.color.content));
        String sourceReferer = "recommend";
        if (position ==0) {
            sourceReferer = "recommend";
        } else if (position == 1) {
            sourceReferer = "new";
        } else {
            sourceReferer = "category";
        }
        EventReporter.reportEventType(JcnApplication.getAppContext(), "dressing_tab_click", sourceReferer);
        updateTabColor(position);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cos_main;
    }

    /**
     * Shows the button and makes a tap finish the host activity. The null check covers a tap that
     * arrives after the fragment is detached.
     */
    private void initBackButton() {
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        });
    }


}
