/*
 * Shows one square media tile: an image with an optional duration label and play overlay, filled
 * from a media entity. setData sizes the image from the screen width, then sends audio or video
 * entities through setMultimediaProperties to get a thumbnail, a duration text and, for video, the
 * play layout. Otherwise it loads the first plain picture of a group list or stream entity. Audio
 * and video thumbnails go through setImageURI, which asks for decoding at the tile's size.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.stream.HomeListSnsItemEntity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

public class MultiMediaView extends FrameLayout {
    public SimpleDraweeView image;
    public TextView           durationText;
    public View               playLayout;

    public MultiMediaView(Context context) {
        super(context);
        initViews();
    }

    public MultiMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MultiMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null parent drops the layout root's own layout attributes, so addView
        // below gives the child default FrameLayout parameters.
        View v = inflater.inflate(R.layout.multimedia, null);
        image = (SimpleDraweeView) v.findViewById(R.id.template_img1_img1);
        durationText = (TextView) v.findViewById(R.id.record_time);
        playLayout = v.findViewById(R.id.layout_play);
        addView(v);
    }

    /**
     * 普通图片、录音、视频设置数据
     */
    public void setData(BaseMediaEntity entity) {
        int width;
        // Stream entities subtract 70dp of spacing and the others 60dp, and the remaining width is
        // split three ways; for example, if dpToPx(70f) is 210 on a 1080-pixel screen, width is
        // (1080 - 210) / 3 = 290.
        boolean isStream = entity instanceof HomeListSnsItemEntity;
        //设置宽
        if (isStream) {
            width = (getContext().getResources().getDisplayMetrics().widthPixels - ScreenUtils.dpToPx(70f)) / 3;
        } else {
            width = (getContext().getResources().getDisplayMetrics().widthPixels - ScreenUtils.dpToPx(60f)) / 3;
        }
        // Width and height are set equal, so the tile is square; setImageURI later reads these
        // same values for its resize options.
        image.getLayoutParams().width = width;
        image.getLayoutParams().height = width;
        // The play layout is hidden on every call and shown again only by the video path, so a
        // reused view does not keep it from an earlier video.
        playLayout.setVisibility(View.GONE);
        if (entity.isMultimedia()) {
            durationText.setVisibility(View.VISIBLE);
            setMultimediaProperties(entity);
        } else {
            durationText.setVisibility(View.GONE);
            // A non-multimedia entity that is neither of these two types gets no new image and
            // keeps whatever the view showed before.
            if (entity instanceof CommListEntity) {
                setListNormal(entity);
            } else if (isStream) {
                setStreamNormal(entity);
            }
        }
    }

    /**
     * 群组列表图片
     */
    private void setListNormal(BaseMediaEntity entity) {
        CommListEntity listEntity = (CommListEntity) entity;
        // A null or empty picture list leaves the URL empty, so the default drawable set below as
        // both placeholder and failure image is what the tile shows.
        String url = "";
        if (null != listEntity.picUrls && listEntity.picUrls.size() > 0) {
            url = listEntity.picUrls.get(0);
        }
        GenericDraweeHierarchy hierarchy = image.getHierarchy();
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_imgload_default);
        hierarchy.setFailureImage(defaultDrawable);
        hierarchy.setPlaceholderImage(defaultDrawable);
        ImageLoader.loadImage(image, hierarchy, url, "");
    }

    /**
     * 信息流列表图片
     */
    private void setStreamNormal(BaseMediaEntity entity) {
        HomeListSnsItemEntity itemEntity = (HomeListSnsItemEntity) entity;
        String url = "";
        if (null != itemEntity.imgs && itemEntity.imgs.size() > 0) {
            url = itemEntity.imgs.get(0).url;
        }
        GenericDraweeHierarchy hierarchy = image.getHierarchy();
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_imgload_default);
        hierarchy.setFailureImage(defaultDrawable);
        hierarchy.setPlaceholderImage(defaultDrawable);
        // Calling equals on the constant's name means a null showTemplate takes the second loader
        // call rather than throwing.
        if (HomeListSnsItemEntity.ShowTemplate.OneImg.name().equals(itemEntity.showTemplate)) {
            ImageLoader.loadImage(image, hierarchy, url, "");
        } else {
            ImageLoader.loadImage(hierarchy, image, url);
        }
    }

    /**
     * 语音、视频设置数据
     */
    public void setMultimediaProperties(BaseMediaEntity entity) {
        // Any multimedia entity that is not audio is handled as video.
        if (entity.isAudio()) {
            setRecordProperties(entity);
        } else {
            setVideoProperties(entity);
        }
    }

    /**
     * 语音设置数据
     */
    private void setRecordProperties(BaseMediaEntity entity) {
        String url = "";
        if (null != entity.voices && entity.voices.size() > 0) {
            url = entity.voices.get(0).backgroundPic;
        }
        // An empty or missing background picture falls back to a bundled drawable URI, the same
        // drawable setImageURI uses as placeholder.
        if (TextUtils.isEmpty(url)) {
            url = FileUtils.getDrawableUri(R.drawable.record_default_bg_show);
        }
        setImageURI(url);
        // The duration is read from the first voice entry.
        durationText.setText(StringFormatUtils.formatDurationQuoted(entity.voices.get(0).lengthInMillis));
    }

    /**
     * 视频设置数据
     */
    private void setVideoProperties(BaseMediaEntity entity) {
        String url = "";
        if (null != entity.videos && entity.videos.size() > 0) {
            url = entity.videos.get(0).thumbPic;
        }
        if (TextUtils.isEmpty(url)) {
            url = FileUtils.getDrawableUri(R.drawable.record_default_bg_show);
        }
        setImageURI(url);
        durationText.setText(StringFormatUtils.formatDurationQuoted(entity.videos.get(0).lengthInMillis));
        // This is the only place the play layout becomes visible again after setData hid it.
        playLayout.setVisibility(View.VISIBLE);
    }

    private void setImageURI(String url) {
        GenericDraweeHierarchy hierarchy = image.getHierarchy();
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.record_default_bg_show);
        hierarchy.setFailureImage(defaultDrawable);
        hierarchy.setPlaceholderImage(defaultDrawable);
        // Clears any overlay left on this reused hierarchy before the new image loads.
        hierarchy.setOverlayImage(null);
        // Uses the square size set in setData, so the thumbnail is requested at tile size rather
        // than at its full resolution.
        ResizeOptions resizeOptions = new ResizeOptions(image.getLayoutParams().width,
                image.getLayoutParams().height);
        image.setHierarchy(hierarchy);
        ImageLoader.loadImage(image, url, resizeOptions);
    }

}
