/*
 * Shows a tabbed pager of tool lists, one ToolsFragment per plugin category, plus a popup grid for
 * jumping between categories. The activity starts with a single page for category 0 under the
 * "all" title. Once that page's fragment reports the category list through its callback, one page
 * and title are added for each non-zero category id, the hidden tab row is shown, and the strip
 * and pager are refreshed. The pages, titles and category list are shared by the pager adapter,
 * the page listener and the arrow popup. Results from request 106 update the added-to-mine flag of
 * the matching plugin in every page's list.
 */
package cn.j.guang.ui.activity.favorite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.widget.PagerSlidingTabStrip;
import cn.j.guang.ui.activity.BaseActivity;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.FeatureCategoryItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.j.guang.ui.fragment.mine.ToolsFragment;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.my.FeaturesEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FeaturesActivity extends BaseActivity {
    /**
     * Category list as delivered by the first page. It stays null until then, which keeps the
     * arrow popup from opening.
     */
    private List<FeaturesEntity.PluginClassifys> classifys;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Page fragments, with their tab titles in pageTitles, kept in the same order. Both lists are
     * cleared together and grow in pairs, and index 0 is always the category-0 "all" page.
     */
    private ArrayList<BaseListFragment> fragments;
    private List<String> pageTitles;
    private RelativeLayout tabsLayout;
    private ImageView arrowView;
    private String userId;
    /**
     * Read from the launching intent's "tb" bundle; requestFrom becomes the title of every page
     * fragment.
     */
    private String requestFrom;
    /**
     * Index of the selected pager page. The page listener updates it, and the popup uses it to
     * mark the selected category.
     */
    private int currentPage;

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setContentView(R.layout.activity_features);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        showTitle(getString(R.string.my_more_features));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // The extras bundle is optional; without it the activity still proceeds, with userId and
        // requestFrom left null.
        Bundle b = intent.getBundleExtra("tb");
        if (b == null) return true;
        userId = b.getString("userId");
        requestFrom = b.getString("rsfrom");
        return true;

    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        tabsLayout = (RelativeLayout) findViewById(R.id.features_tabs);
        // The tab row stays hidden until categories arrive, since only the single "all" page
        // exists before then.
        tabsLayout.setVisibility(View.GONE);
        arrowView = (ImageView) findViewById(R.id.tabs_arrow_right);
        arrowView.setOnClickListener(arrowClickListener);

        // Existing lists are reused and cleared, so running this step again cannot leave stale
        // pages ahead of the new "all" page.
        if (fragments == null) fragments = new ArrayList<BaseListFragment>();
        fragments.clear();
        ToolsFragment all = createFragment(0);
        fragments.add(all);
        if (pageTitles == null) pageTitles = new ArrayList<String>();
        pageTitles.clear();
        pageTitles.add(getString(R.string.my_more_features_all));
        setupViewPager();
        // The callback is attached after the pager exists, because the load handler ignores the
        // result unless tabStrip and pagerAdapter are set.
        all.setClassifysCallback(classifyLoadListener);
    }

    private ToolsFragment.ClassifysCallback classifyLoadListener = new ToolsFragment.ClassifysCallback() {
        @Override
        public void onClassifysLoaded(List<FeaturesEntity.PluginClassifys> classifys) {
            // The result is dropped when it is empty, when the activity is finishing, or when any
            // view or list it touches is not yet set up.
            if (!StringFormatUtils.isListEmpty(classifys) && !isFinishing() &&
                    tabStrip != null && pagerAdapter != null && fragments != null && pageTitles != null && tabsLayout != null) {
                for (int i = 0; i < classifys.size(); i++) {
                    FeaturesEntity.PluginClassifys c = classifys.get(i);
                    // Id 0 is skipped because page 0 already shows category 0. For example,
                    // categories with ids 0, 5 and 7 yield pages for 0 (all), 5 and 7 only.
                    if (c.getId() != 0) {
                        fragments.add(createFragment(c.getId()));
                        pageTitles.add(c.getClassify_name());
                    }
                }
                tabsLayout.setVisibility(View.VISIBLE);
                // The strip is rebuilt from the new titles and the pager is told its count grew.
                // Tab 0 is then recoloured, since the tab views were just rebuilt.
                tabStrip.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
                // Stored only after the pages have been added, so the arrow popup opens only once
                // the pager holds every category page.
                FeaturesActivity.this.classifys = classifys;
                highlightTab(0);
            }
        }
    };
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing until categories have loaded.
            if (classifys == null) return;
            // Marks the category whose list index equals the current page as selected and clears
            // the rest. The list index is compared, not the category id.
            for (int i = 0; i < classifys.size(); i++) {
                classifys.get(i).setUiSelected(currentPage == i);
            }
            final PopupWindow popupWindow = new PopupWindow(FeaturesActivity.this);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            float popwindowHeight = ScreenUtils.getScreenHeight();
            float app_title_height = ActivityUtils.getDimension(FeaturesActivity.this, R.dimen.common_actionbar_height);
            int stateBar_height = ScreenUtils.getStatusBarHeight(FeaturesActivity.this);
            // Height fills the screen below the app bar. For example, a 1920 px screen with a 144
            // px action bar and a 72 px status bar gives 1920 - 144 - 72 = 1704 px.
            popupWindow.setHeight((int) (popwindowHeight - app_title_height - stateBar_height));
            LinearLayout out = (LinearLayout) LayoutInflater.from(FeaturesActivity.this).inflate(R.layout.pop_feature_categorites, null);
            // Tapping the dimmed background or the arrow inside the popup closes it.
            out.findViewById(R.id.pop_feature_categorites_bg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) popupWindow.dismiss();
                }
            });
            out.findViewById(R.id.pop_feature_categorites_arrow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) popupWindow.dismiss();
                }
            });
            ListView listView = (ListView) out.findViewById(R.id.pop_feature_categorites_listview);
            // Categories are grouped into rows of four, and each row is rendered by a
            // FeatureCategoryItemView.
            ItemAdapter adapter = new ItemAdapter(FeaturesActivity.this, groupIntoPages(classifys), new ItemViewProvider() {
                @Override
                public BaseItemView getItemView() {
                    return new FeatureCategoryItemView();
                }
            });
            listView.setAdapter(adapter);
            // The chosen index is used directly as the pager position, jumping without animation,
            // and then the popup closes.
            adapter.setListener(new ClassifySelectListener() {
                @Override
                public void onClassifySelected(int index) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(index, false);
                    }
                    if (popupWindow != null) popupWindow.dismiss();
                }
            });
            popupWindow.setContentView(out);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.anim.pop_bg_fade);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(FeaturesActivity.this.getResources(), (Bitmap) null));
            // The popup is focusable, so it receives the back key. A back press on key-down closes
            // the popup and is consumed, so the activity does not also go back.
            popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (popupWindow != null) popupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // Anchored below the app bar, matching the height computed above.
            popupWindow.showAsDropDown(findViewById(R.id.features_appbar));
        }
    };

    // Splits the categories into rows of four for the popup list.
    private List<ArrayList<FeaturesEntity.PluginClassifys>> groupIntoPages(List<FeaturesEntity.PluginClassifys> classifys) {
        int rows_per_page = 4;
        int listSize = classifys.size();
        // Row count rounds up. For example, 10 categories give ceil(10 / 4.0) = 3 rows, and left =
        // 10 % 4 = 2, so the rows span [0,4), [4,8) and [8,10).
        int pageNum = (int) Math.ceil((listSize / (float) rows_per_page));
        int left = listSize % rows_per_page;
        int remain_items = 0;
        // remain_items is non-zero only when the last row is partial. A full last row, as with 8
        // items, uses the normal end index.
        if (left != 0) {
            remain_items = left;
        }
        List<ArrayList<FeaturesEntity.PluginClassifys>> result = new ArrayList<>();
        for (int i = 0; i < pageNum; i++) {
            ArrayList<FeaturesEntity.PluginClassifys> row_items = new ArrayList<>();
            // Each row is copied out of subList into its own ArrayList. An empty input yields zero
            // rows and an empty result.
            row_items.addAll(classifys.subList(i * rows_per_page, (i + 1) == pageNum && remain_items != 0 ? (i * rows_per_page + remain_items)
                    : (i + 1) * rows_per_page));
            result.add(row_items);
        }
        return result;
    }

    /**
     * Every page fragment gets the request-source string as its title and the category id it
     * lists; the "all" page uses id 0.
     */
    private ToolsFragment createFragment(int classifyId) {
        ToolsFragment fragment = new ToolsFragment();
        fragment.setTitle(requestFrom);
        fragment.setCategoryId(classifyId);
        return fragment;
    }

    private void setupViewPager() {
        pagerAdapter = new FeaturesPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);

        // 15 sp is converted to pixels for the current display, e.g. 45 px at a scaled density of
        // 3.
        float tabFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        tabStrip.setTextSize((int) tabFontSize);
        tabStrip.setTextColor(ActivityUtils.getColor(this, R.color.content));
        tabStrip.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tabStrip.setOnPageChangeListener(pageChangeListener);
        // Highlights the first tab for the initial single-page state.
        highlightTab(0);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every tab first returns to the normal text colour, then only the newly selected one
            // gets the highlight colour.
            FeaturesActivity.this.currentPage = position;
            if (tabStrip != null) {
                tabStrip.setTextColor(getResources().getColor(R.color.content));
            }
            highlightTab(position);
        }
    };

    /**
     * Recolours the tab view at a position in the strip's container. A position with no child, or
     * with a child that is not a TextView, is left alone.
     */
    private void highlightTab(int position) {
        if (tabStrip != null && tabStrip.getTabsContainer() != null) {
            View currentTabView = tabStrip.getTabsContainer().getChildAt(position);
            if (currentTabView != null && currentTabView instanceof TextView) {
                TextView textView = (TextView) currentTabView;
                textView.setTextColor(getResources().getColor(R.color.record_wave_line));
            }
        }
    }

    /**
     * Serves pages straight from the fragments list, so its count and titles follow that list and
     * pageTitles as they grow.
     */
    private class FeaturesPagerAdapter extends FragmentStatePagerAdapter {
        public FeaturesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Both destroyItem overloads are empty, so the base class's removal of pages that move off
         * screen is skipped and each created page fragment stays in place.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Falls back to an empty title for positions past the end of pageTitles.
            return pageTitles != null && position < pageTitles.size() ? pageTitles.get(position) : "";
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * Reports a chosen category index from the popup list. It extends the item-view host type so
     * it can be set as the ItemAdapter's listener.
     */
    public interface ClassifySelectListener extends BaseItemView.Host {
        void onClassifySelected(int position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request 106 with RESULT_OK and a MenuPluginPluginEntity in
        // "result_fea_obj"; other results are ignored.
        if (requestCode == 106 && resultCode == RESULT_OK) {
            if (data != null) {
                Serializable serializable = data.getSerializableExtra("result_fea_obj");
                if (serializable != null && serializable instanceof MenuPluginPluginEntity) {
                    MenuPluginPluginEntity plugin = (MenuPluginPluginEntity) serializable;
                    // A missing status extra defaults to 0, which applyItemAdded rejects.
                    int clickTyle = data.getIntExtra("result_fea_status", 0);
                    applyItemAdded(plugin.code, clickTyle);
                }
            }
        }
    }

    /**
     * Updates the item with this plugin code in each page's list. Status 1 clears addedToMine and
     * any higher status sets it, so 2 gives true. Nothing happens for an empty code, a status of 0
     * or below, or an empty page list. Only the first match in each page is changed, and only
     * pages with a match are refreshed. Each adapter item is cast to PlugInItem.
     */
    private void applyItemAdded(String code, int clickTyle) {
        if (StringFormatUtils.isListEmpty(fragments) || TextUtils.isEmpty(code) || clickTyle <= 0) {
            return;
        }
        for (BaseListFragment fragment : fragments) {
            BaseAdapter adapter = fragment.getAdapter();
            if (adapter == null) continue;
            int count = adapter.getCount();
            boolean changed = false;
            for (int i = 0; i < count; i++) {
                FeaturesEntity.PlugInItem item = (FeaturesEntity.PlugInItem) adapter.getItem(i);
                if (!TextUtils.isEmpty(item.code) && item.code.equals(code)) {
                    item.addedToMine = clickTyle != 1;
                    changed = true;
                    break;
                }
            }
            if (changed) adapter.notifyDataSetChanged();
        }
    }

}
