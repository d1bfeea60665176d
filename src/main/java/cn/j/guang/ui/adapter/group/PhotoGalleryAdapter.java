package cn.j.guang.ui.adapter.group;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import cn.j.guang.library.touchgallery.GalleryWidget.GalleryPagerAdapter.OnPageChangedListener;
import cn.j.guang.library.util.ScreenUtils;

import com.facebook.drawee.a.a.e_2;
import com.facebook.imagepipeline.h.f_2;

import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

/**
 * Pager of zoomable photos with one view per url. Views are created on demand and removed when the
 * pager destroys them.
 */
public class PhotoGalleryAdapter extends PagerAdapter {

    protected final List<String> urls;
    protected final Context context;
    /**
     * Starts at -1 so the first setPrimaryItem call, even at position 0, reports a page change.
     */
    protected int currentPosition = -1;
    private OnPageChangedListener listener;

    public PhotoGalleryAdapter(Context context, List<String> urls) {
        this.urls = urls;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (urls != null) {
            return urls.size();
        }
        return 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls setPrimaryItem repeatedly for the same page, so the listener fires only
        // when the position actually changes.
        if (currentPosition == position) {
            return;
        }
        currentPosition = position;
        if (listener != null) {
            listener.onPageChanged(currentPosition);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final PhotoDraweeView photoView = new PhotoDraweeView(context);
        // -1 is MATCH_PARENT in both dimensions.
        photoView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        container.addView(photoView, 0);

        loadImage(urls.get(position), photoView);

        return photoView;
    }

    private void loadImage(String url, final PhotoDraweeView photoView) {
        com.facebook.imagepipeline.d.d_2 resizeOptions = new com.facebook.imagepipeline.d.d_2(
                (int) ScreenUtils.getScreenWidth(), (int) ScreenUtils.getScreenHeight(), 80f * 64f);
        com.facebook.imagepipeline.l.b_2 imageRequest = com.facebook.imagepipeline.l.c_2
                .a(Uri.parse(TextUtils.isEmpty(url) ? "http://127.0.0.1/default.png" : url)).a(resizeOptions)
                .n();

        e_2 controllerBuilder = com.facebook.drawee.a.a.c_2.a();
        controllerBuilder.b(imageRequest);
        controllerBuilder.a(true);
        controllerBuilder.a(photoView.getController());

        controllerBuilder.a(new com.facebook.drawee.c.c_2<f_2>() {
            @Override
            public void a(String id, f_2 imageInfo, Animatable anim) {
                super.a(id, imageInfo, anim);
                if (imageInfo != null && photoView != null) {
                    photoView.a(imageInfo.a(), imageInfo.b());
                }
            }
        });

        photoView.setController(controllerBuilder.k());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view added in instantiateItem. Pages are not kept for reuse.
        container.removeView((View) object);
    }

    public void setListener(OnPageChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its view, because instantiateItem returns the view itself.
        return view == object;
    }
}
