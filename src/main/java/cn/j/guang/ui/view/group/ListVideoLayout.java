/*
 * Renders one video post in a list: a title that may hold clickable spans and emotion images, and
 * a 16:9 thumbnail with a duration label. The constructors inflate the layout into this view, and
 * bindData is then called per item. It sets the title colour from whether the post id is cached in
 * PostDetailDao, fills or hides the title, sizes the thumbnail and loads the first video's
 * thumbnail and duration.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.hers.business.util.UrlSigner;
import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.text.LinkDraweeTextView;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.j.hers.business.model.BaseMediaEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ListVideoLayout extends LinearLayout {

    private LinkDraweeTextView titleView;
    private View titleLayout;
    private View thumbContainer;
    private SimpleDraweeView thumbView;
    private TextView durationView;
    private ImageView playIcon;

    public ListVideoLayout(Context context) {
        super(context);
        initViews(context);
    }

    public ListVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.list_video_layout, this);
        playIcon = rootView.findViewById(R.id.post_video_play_ic);
        thumbView = rootView.findViewById(R.id.post_video_thumb_iv);
        titleView = rootView.findViewById(R.id.video_title);
        durationView = rootView.findViewById(R.id.post_video_time_tv);
        thumbContainer = rootView.findViewById(R.id.post_video_thumb);
        titleLayout = rootView.findViewById(R.id.video_title_layout);
    }

    public void bindData(BaseMediaEntity entity, CharSequence sequence, List<String> emotions, int paddingDP) {
        thumbContainer.setVisibility(VISIBLE);
        // The id is converted to a long through its string form. A cached post is drawn in grey,
        // and others in the normal font colour.
        boolean isPlayed = PostDetailDao.getInstance().isCached(UrlSigner.toLongSafe(entity.id + ""));
        titleView.setTextColor(isPlayed ? getResources().getColor(R.color.grey_txt) : getResources().getColor(R.color.common_font_color));
        if (sequence != null) {
            SpannableStringBuilder spb = new SpannableStringBuilder(sequence);
            ClickableSpan[] spans = spb.getSpans(0, spb.length(), ClickableSpan.class);
            // Link movement is enabled only when the title has at least one ClickableSpan, and
            // long-clicks are disabled at the same time.
            if (spans.length > 0) {
                titleView.setMovementMethod(LinkDraweeTextView.LinkMovement.getInstance());
                titleView.setLongClickable(false);
            }
            titleLayout.setVisibility(VISIBLE);
            titleView.setSpannableWithImages(spb, emotions);
        } else {
            hideTitle();
        }
        // Width is the screen width minus the padding on both sides, and height keeps 16:9 with
        // integer division. For example, a 1080 px screen with 15 dp padding at density 3 gives
        // 1080 - 90 = 990 wide by 8910 / 16 = 556 high.
        int width = getResources().getDisplayMetrics().widthPixels - ScreenUtils.dpToPx(paddingDP) * 2;
        int height = width * 9 / 16;
        ViewGroup.LayoutParams params = thumbView.getLayoutParams();
        params.width = width;
        params.height = height;
        thumbView.setLayoutParams(params);
        setVideoProperties(entity);
    }

    public void hideTitle() {
        titleLayout.setVisibility(View.GONE);
    }

    public void setTextColor(int color){
        titleView.setTextColor(color);
    }

    private void setVideoProperties(BaseMediaEntity entity) {
        String imgUrl = "";
        // Only the first video is used. With no videos, the default drawable URI is loaded and the
        // duration text is left untouched.
        if (entity.videos != null && entity.videos.size() > 0)
            imgUrl = entity.videos.get(0).thumbPic;
        String uri = (TextUtils.isEmpty(imgUrl)) ? FileUtils.getDrawableUri(R.drawable.ltj_list_video_default) : imgUrl;
        ImageLoader.loadImage(thumbView, uri);
        if (entity.videos != null && entity.videos.size() > 0)
            durationView.setText(StringFormatUtils.formatMinutesSeconds(entity.videos.get(0).lengthInMillis));
    }

}
