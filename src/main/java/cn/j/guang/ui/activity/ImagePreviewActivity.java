package cn.j.guang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.R;
import cn.j.guang.ui.view.post.LargeDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends BaseFooterActivity {

    private List<String> photoPaths = new ArrayList<String>();
    /**
     * Runs parallel to photoPaths, so the view at index i shows the path at index i.
     */
    private List<LargeDraweeView> photoViews = new ArrayList<LargeDraweeView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        List<String> ids = getIntent().getStringArrayListExtra("photoPath");
        Intent intent = getIntent();
        int position = intent.getIntExtra("curPos", 0);

        // A missing or empty list leaves the pager with no pages.
        if (ids != null && ids.size() != 0) {
            photoPaths.addAll(ids);
        }
        for (int i = 0; i < photoPaths.size(); i++) {
            LargeDraweeView photoView = new LargeDraweeView(this);
            photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            photoViews.add(photoView);
        }
        ViewPager viewPager = (ViewPager) this.findViewById(R.id.photoviewpager);
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(position);
        // The listener is attached after setCurrentItem, so the starting page would not be loaded
        // through onPageSelected; it is loaded here. The size check skips a start position past
        // the end.
        if (photoViews.size() > position) {
            photoViews.get(position).loadUrl("file://" + photoPaths.get(position));
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int selected) {
                // Returning to a page calls loadUrl on its view again.
                photoViews.get(selected).loadUrl("file://" + photoPaths.get(selected));
            }

            @Override
            public void onPageScrolled(int scrolled, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photoViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached, not discarded, so instantiateItem can add the same
            // instance back later.
            container.removeView(photoViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LargeDraweeView photoView = photoViews.get(position);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
