/*
 * Shows a Fresco drawee image that fills a frame, with an optional caption in the bottom-right
 * corner giving a picture count. The constructor creates and adds the image view; setText adds the
 * caption on top of it later. loadImage copies the frame's own layout width and height onto the
 * image view before passing both URLs to ImageLoader. The frame must therefore already have layout
 * params when loadImage is called.
 */
package cn.j.guang.ui.view.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * @description: 计数说明 +ImageView
 */


public class CountedImageView extends FrameLayout {
    private SimpleDraweeView imageView;

    private TextView countView;

    public CountedImageView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        imageView = new SimpleDraweeView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(imageView, params);
    }

    @SuppressLint("ResourceAsColor")
    public void setText(int text) {
        // Each call builds and adds a new TextView, so calling it twice stacks two captions
        // instead of updating one.
        countView = new TextView(getContext());
        countView.setTextSize(10);
        // For example, a count of 5 shows '共5张 '.
        countView.setText("共" + text + "张 ");
        countView.setTextColor(0xFFFFFFFF);
        // The background is a translucent black so the white text stays readable over the picture.
        countView.setBackgroundColor(getResources().getColor(R.color.black_alpha_80));
        countView.setPadding(ScreenUtils.dpToPx(6f), ScreenUtils.dpToPx(5f), ScreenUtils.dpToPx(5f), ScreenUtils.dpToPx(5f));
        countView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(countView, params);
    }

    public SimpleDraweeView getImageView() {
        return imageView;
    }


    public void loadImage(@NonNull String url, String thumbUrl) {
        // imageView already has params from addView in initViews. The frame's own params come from
        // its parent, and getLayoutParams returns null until they are set.
        imageView.getLayoutParams().width = getLayoutParams().width;
        imageView.getLayoutParams().height = getLayoutParams().height;
        ImageLoader.loadImage(imageView,url,thumbUrl);
    }

    public void setHierarchy(GenericDraweeHierarchy hierarchy){
        imageView.setHierarchy(hierarchy);
    }
}
