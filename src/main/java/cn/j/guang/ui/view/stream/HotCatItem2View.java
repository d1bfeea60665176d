/*
 * Shows a category title above a ViewPager that splits the category's items into pages of five,
 * each page a HorizontalListView, with a row of dots marking the current page. onFinishInflate
 * binds the child views and the page-change listener. setData rebuilds the shared pages list and
 * installs a new pager adapter each time, because the adapter copies the list when it is built.
 * The dots are rebuilt in setData and re-highlighted from onPageSelected.
 */
package cn.j.guang.ui.view.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.guang.ui.adapter.HotItemAdapter;
import cn.j.guang.ui.view.list.HorizontalListView;
import cn.j.hers.business.model.stream.HotCatItemEntity;
import cn.j.hers.business.model.stream.HotItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :
 * 热门界面
 */
public class HotCatItem2View extends LinearLayout {
    /**
     * Compared by identity in setData, so passing the same object again skips the rebuild, while
     * an equal but different object rebuilds everything.
     */
    private HotCatItemEntity currentEntity;
    private TextView titleView;
    private ViewPager viewPager;
    private List<View> pages = new ArrayList<View>();
    private HotCatPagerAdapter adapter;
    private LinearLayout pointContainer;
    private List<ImageView> indicators = new ArrayList<ImageView>();
    /**
     * One LayoutParams instance, 5dp square, is shared by every dot view.
     */
    private LinearLayout.LayoutParams indicatorParams = new LayoutParams(ScreenUtils.dipToPx(5f), ScreenUtils.dipToPx(5f));
    private int currentPosition;

    public HotCatItem2View(Context context) {
        super(context);
    }

    public HotCatItem2View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotCatItem2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.item_title_txt);
        viewPager = (ViewPager) findViewById(R.id.hot_cat_item_vp);
        adapter = new HotCatPagerAdapter(pages);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // pointContainer is assigned after this listener is set, which works only because
                // page events arrive after inflation finishes.
                if (pointContainer.getVisibility() == View.VISIBLE) {
                    selectIndicator(currentPosition % pages.size());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pointContainer = (LinearLayout) findViewById(R.id.pointview);
    }


    public void setData(final HotCatItemEntity hotCat) {
        if (hotCat == null || hotCat == currentEntity) {
            return;
        }
        currentEntity = hotCat;
        titleView.setText(hotCat.title);
        pages.clear();
        List<HotItemEntity> items = hotCat.items;
        // With no items the pager gets an empty adapter and shows nothing, while the title updates
        // and the dot row is left unchanged.
        if (ListUtils.isEmpty(items)) {
            adapter = new HotCatPagerAdapter(pages);
            viewPager.setAdapter(adapter);
            return;
        }

        // five items per page
        int pageCount = items.size() % 5 == 0 ? items.size() / 5 : (items.size() / 5 + 1);
        // Ceiling division: 12 items give 2 full pages plus 1, so 3 pages.
        for (int i = 0; i < pageCount; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.hot_cat_item_page, null, false);
            HorizontalListView listView = (HorizontalListView) view.findViewById(R.id.item_hlv);
            int startIndex = i * 5;
            // For page index 2 of 12 items: start 10, end min(15, 12) = 12, so the last page holds
            // 2 items.
            int endIndex = (i + 1) * 5 > items.size() ? items.size() : (i + 1) * 5;
            // subList is a view backed by hotCat.items, not a copy.
            List<HotItemEntity> tmpList = items.subList(startIndex, endIndex);
            HotItemAdapter adapter = new HotItemAdapter(getContext(), tmpList, new HotItemAdapter.OnHotItemClickListener() {

                @Override
                public void onItemClick(HotItemEntity item) {
                    // The source tag joins "entry_hot_" with the category's typeId.
                    EntryRouter.open(item, getContext(), "entry_hot_" + hotCat.typeId);
                }
            });
            listView.setAdapter(adapter);
            pages.add(view);
        }
        // A fresh adapter is required because the old one holds its own snapshot of pages.
        adapter = new HotCatPagerAdapter(pages);
        viewPager.setAdapter(adapter);
        currentPosition = 0;
        viewPager.setCurrentItem(currentPosition);

        int margin = ScreenUtils.dipToPx(2.5f);
        pointContainer.setVisibility(View.VISIBLE);
        pointContainer.removeAllViews();
        indicators.clear();
        // With one page the container is visible but empty, so no dots are shown.
        if (pages.size() < 2) {
            return;
        }
        for (int i = 0; i < pages.size(); i++) {
            ImageView iv = new ImageView(getContext());
            // The same margins are written on the shared params each time: 2.5dp on every side, so
            // adjacent dots sit 5dp apart.
            indicatorParams.setMargins(margin, margin, margin, margin);
            iv.setLayoutParams(indicatorParams);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            indicators.add(iv);
            pointContainer.addView(iv);
        }
        selectIndicator(currentPosition % pages.size());
    }

    /**
     * Every dot is reset to the unselected drawable first, and then only the dot at the page index
     * gets the selected one.
     */
    public void selectIndicator(int currentIndex) {
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setImageResource(R.drawable.ltj_tzlb_hsd);
        }
        indicators.get(currentIndex % pages.size()).setImageResource(R.drawable.ltj_tzlb_hd);
    }

    /**
     * Holds a snapshot of the page views taken when it is built, so later changes to the outer
     * list do not reach it.
     */
    private class HotCatPagerAdapter extends PagerAdapter {
        private List<View> pages = new ArrayList<View>();

        public HotCatPagerAdapter(List<View> pages) {
            this.pages.addAll(pages);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
