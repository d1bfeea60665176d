/*
 * Shows one competition entry as a square thumbnail inside the inherited MultiMediaView layout,
 * switching between a still-image look and a video look. bindCompetition sizes the image view and
 * resets the play overlay, then hands off to setVideoProperties or setImageProperties. Both build
 * a rounded Fresco hierarchy, set a scale type and a placeholder that doubles as the failure
 * image, and load through ImageLoader. The video path also fills and shows the duration text and
 * the play overlay, while the image path hides the duration.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.post.CompetEntity;

import com.facebook.drawee.drawable.ScalingUtils;

public class CompetitionMultiMediaView extends MultiMediaView {

    public CompetitionMultiMediaView(Context context) {
        super(context);
    }

    public CompetitionMultiMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindCompetition(CompetEntity competition, int width) {
        // The same width is used for both sides, so the image cell is always square. The play
        // overlay is hidden first so a reused view that last showed a video does not keep it.
        this.image.getLayoutParams().width = width;
        this.image.getLayoutParams().height = width;
        playLayout.setVisibility(GONE);
        if (competition.isCompetitionVideo()) {
            setVideoProperties(competition);
        } else {
            setImageProperties(competition);
        }
    }

    public void setImageProperties(CompetEntity entity) {
        durationText.setVisibility(GONE);
        // A null entity and an empty cropped URL both fall back to an empty string, so the load
        // call below never receives null.
        String imgUrl = (entity != null && !TextUtils.isEmpty(entity.picUrlCrop)) ? entity.picUrlCrop : "";
        com.facebook.drawee.generic.GenericDraweeHierarchy builder = ImageLoader.buildRoundedHierarchy(getContext());
        Drawable drawable = getResources().getDrawable(R.drawable.ic_imgload_default);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        builder.setFailureImage(drawable);
        builder.setPlaceholderImage(drawable);
        ImageLoader.loadImage(builder, image, imgUrl);
    }

    public void setVideoProperties(CompetEntity entity) {
        // Unlike the image path, this reads entity.video without a null check, so callers must
        // pass an entity whose video is set. An empty first-frame URL falls back to the default
        // drawable's URI.
        String videoFirstFrame = entity.video.thumbPicCrop;
        String uri = TextUtils.isEmpty(videoFirstFrame) ? FileUtils.getDrawableUri(R.drawable.record_default_bg_show) : videoFirstFrame;
        com.facebook.drawee.generic.GenericDraweeHierarchy builder = ImageLoader.buildRoundedHierarchy(getContext());
        builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
        Drawable placeholder = getResources().getDrawable(R.drawable.record_default_bg_show);
        builder.setFailureImage(placeholder);
        builder.setPlaceholderImage(placeholder);
        ImageLoader.loadImage(builder, image, uri);

        durationText.setText(StringFormatUtils.formatDurationQuoted((entity.video.lengthInMillis)));
        durationText.setVisibility(VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) durationText.getLayoutParams();
        params.bottomMargin = ScreenUtils.dpToPx(11.0F);
        playLayout.setVisibility(VISIBLE);

    }

}
