/*
 * Fresco image view for large pictures, set to fit-center with transparent placeholders and sized
 * to span the screen width. The two sizing constructors overwrite the given LayoutParams. Width
 * becomes the screen width minus margins, and height keeps the original width:height ratio, or
 * falls back to WRAP_CONTENT when no positive size was given. loadImageWithRatio fills in that
 * WRAP_CONTENT height from the decoded image once it arrives.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class LargeDraweeView extends SimpleDraweeView {

    public LargeDraweeView(final Context context) {
        super(context);
        initHierarchy();
    }

    public LargeDraweeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initHierarchy();
    }

    public LargeDraweeView(Context context, ViewGroup.LayoutParams params, int margin) {
        super(context);
        initHierarchy();
        // A null params leaves layout sizing to the caller.
        if (params != null) {
            int w = params.width;
            int h = params.height;
            // Changes the passed params object itself. For example, screen 1080 px and margin 10
            // dp at density 3 give 1080 - 60 = 1020 px; a 400x300 original then gets height 1020 *
            // 300 / 400 = 765 px, with integer division truncating.
            params.width = DailyNew.displayMetrics.widthPixels - ScreenUtils.dpToPx(margin) * 2;
            if (w > 0 && h > 0) {
                params.height = params.width * h / w;
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            setLayoutParams(params);
        }
    }

    public LargeDraweeView(Context context, ViewGroup.LayoutParams params, int leftMargin, int rightMargin) {
        super(context);
        initHierarchy();
        if (params != null) {
            int w = params.width;
            int h = params.height;
            // Same as the single-margin constructor, but each side has its own dp margin.
            params.width = DailyNew.displayMetrics.widthPixels - ScreenUtils.dpToPx(leftMargin) - ScreenUtils.dpToPx(rightMargin);
            if (w > 0 && h > 0) {
                params.height = params.width * h / w;
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            setLayoutParams(params);
        }
    }

    private void initHierarchy() {
        Resources resources = getContext().getResources();
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = getHierarchy();
        // Reuses an existing hierarchy, such as one from XML, and builds one only when none is
        // set.
        if (hierarchy == null) {
            hierarchy = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(resources).build();
            setHierarchy(hierarchy);
        }
        hierarchy.setFadeDuration(30);
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // Transparent placeholder and failure images leave the area blank while loading or after
        // an error.
        hierarchy.setPlaceholderImage(resources.getDrawable(R.drawable.transparent_drawable));
        hierarchy.setFailureImage(resources.getDrawable(R.drawable.transparent_drawable));
    }

    public void loadUrl(String url) {
        ImageLoader.loadImage(this, url);
    }

    public void loadImageWithRatio(String uri) {
        ImageLoader.bindController(uri, this, true, new com.facebook.drawee.controller.BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                ViewGroup.LayoutParams params = getLayoutParams();
                // Only a WRAP_CONTENT height is replaced, so once a height is set here or by a
                // sizing constructor, later loads keep it. For example, width 1020 with an 800x600
                // image gives 765.
                if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    ImageInfo info = (ImageInfo) imageInfo;
                    params.height = params.width * info.getHeight() / info.getWidth();
                    setLayoutParams(params);
                }
            }
        });
    }
}
