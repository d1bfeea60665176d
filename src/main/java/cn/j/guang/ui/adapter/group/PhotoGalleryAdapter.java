/*
 * Pages through a list of image URLs in a ViewPager, creating one zoomable photo view per page and
 * loading its image through Fresco. The primary page is tracked in currentPosition, so the
 * page-change listener hears about each new page once rather than on every primary-item call.
 * Pages are not reused: each instantiateItem builds a fresh view, and destroyItem removes it.
 */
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

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

public class PhotoGalleryAdapter extends PagerAdapter {

    protected final List<String> urls;
    protected final Context context;
    /**
     * Starts at -1, which matches no page index, so the first primary page always reaches the
     * listener.
     */
    protected int currentPosition = -1;
    private OnPageChangedListener listener;

    public PhotoGalleryAdapter(Context context, List<String> urls) {
        this.urls = urls;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        if (urls != null) {
            return urls.size();
        }
        return 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager can report the same primary page repeatedly. Only a change of position reaches
        // the listener.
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
        photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The returned object is this view itself, which isViewFromObject compares by identity.
        container.addView(photoView, 0);

        loadImage(urls.get(position), photoView);

        return photoView;
    }

    private void loadImage(String url, final PhotoDraweeView photoView) {
        com.facebook.imagepipeline.common.ResizeOptions resizeOptions = new com.facebook.imagepipeline.common.ResizeOptions(
                (int) ScreenUtils.getScreenWidth(), (int) ScreenUtils.getScreenHeight(), 80f * 64f);
        com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(TextUtils.isEmpty(url) ? "http://127.0.0.1/default.png" : url)).setResizeOptions(resizeOptions)
                .build();

        PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        controllerBuilder.setAutoPlayAnimations(true);
        // Handing over the view's current controller lets Fresco reuse it instead of starting from
        // nothing.
        controllerBuilder.setOldController(photoView.getController());

        controllerBuilder.setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                // Once the final image is set, its pixel width and height are passed to the photo
                // view.
                if (imageInfo != null && photoView != null) {
                    photoView.a(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }
        });

        photoView.setController(controllerBuilder.build());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view added in instantiateItem. No view is kept for later pages.
        container.removeView((View) object);
    }

    public void setListener(OnPageChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
