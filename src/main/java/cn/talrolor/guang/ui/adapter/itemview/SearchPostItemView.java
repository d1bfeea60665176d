/*
 * Row for a post search result. bind gathers what the row needs from the entity, first choosing a
 * preview image URL and a duration, then sets every optional part's visibility so that rebinding
 * does not keep the previous post's state. buildContent produces the body text: one inline image
 * placeholder per icon URL followed by the post text, with search matches colored at offsets
 * shifted past those placeholders.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.guang.text.UrlImageSpan;
import cn.j.guang.ui.view.image.BlankImageSpan;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.search.SearchPostEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class SearchPostItemView extends BaseItemView2<SearchPostEntity> {

    private LinkDraweeTextView contentText;
    private TextView timeText;
    private TextView groupNameText;
    private TextView flowerText;
    private TextView replyText;
    private View imageLayout;
    private SimpleDraweeView imageView;
    private ImageView playIcon;
    private TextView durationText;

    public SearchPostItemView(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_search_post;
    }

    @Override
    public void initViews(View view) {
        contentText = findView(view, R.id.tv_post_content);
        timeText = findView(view, R.id.tv_time);
        groupNameText = findView(view, R.id.tv_group_name);
        durationText = findView(view, R.id.tv_post_duration);
        flowerText = findView(view, R.id.tv_flower);
        replyText = findView(view, R.id.tv_replay);
        imageView = findView(view, R.id.tv_post_image);
        playIcon = findView(view, R.id.tv_post_play);
        imageLayout = findView(view, R.id.layout_img);
    }

    public void bind(SearchPostEntity entity) {

        String durationInfo = null;
        String imageUrl = null;

        // Highlight ranges come from the first highlighter only and stay null when there are none,
        // which buildContent treats as no highlighting.
        ArrayList<SearchPostEntity.HighLightMatchers> result = null;
        if(!ListUtils.isEmpty(entity.searchHighlighters)){
            result = entity.searchHighlighters.get(0).highlightMatchers;
        }
        contentText.setText(buildContent(entity.contentWithoutPics, entity.postIconUrls, contentText, result));
        timeText.setText(entity.dealTimeInfo);
        groupNameText.setText(entity.groupName);

        if (!ListUtils.isEmpty(entity.picUrls)) {
            imageUrl = entity.picUrls.get(0);
        }
        // Audio and video override the preview chosen from picUrls with the media's own background
        // or thumbnail and set a quoted duration; each reads its first voice or video entry. A
        // plain picture post keeps durationInfo null.
        if (entity.isAudio()) {
            BaseMediaEntity.VoiceEntity voiceEntity = entity.voices.get(0);
            imageUrl = voiceEntity.backgroundPic;
            durationInfo = StringFormatUtils.formatDurationQuoted(voiceEntity.lengthInMillis);
        } else if (entity.isVideo()) {
            BaseMediaEntity.VideoEntity videoEntity = entity.videos.get(0);
            imageUrl = videoEntity.thumbPic;
            durationInfo = StringFormatUtils.formatDurationQuoted(videoEntity.lengthInMillis);
        }
        durationText.setText(durationInfo);

        // Zero flowers hides the count; any other value shows it as text.
        if (entity.rewardFlowerCount == 0) {
            flowerText.setVisibility(View.GONE);
        } else {
            flowerText.setVisibility(View.VISIBLE);
            flowerText.setText(entity.rewardFlowerCount + "");
        }

        // Vote posts show the vote total with a ranking icon; others show the reply count with a
        // reply icon. Both branches set the icon, so rebinding the same row never keeps the wrong
        // one.
        if (entity.isVote()) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.ltj_toupiaolb_paihang);
            replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            replyText.setText(entity.totalVote + "");
        } else {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.reply);
            replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            replyText.setText(entity.reply + "");
        }


        // The image area shows only with a preview URL; inside it, the play icon and duration
        // appear only when durationInfo is non-empty, that is for audio or video.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageLayout.setVisibility(View.VISIBLE);
            loadImage(imageView, imageUrl);
            if (TextUtils.isEmpty(durationInfo)) {
                playIcon.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
            } else {
                playIcon.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
            }
        } else {
            imageLayout.setVisibility(View.GONE);
        }
    }

    public SpannableString buildContent(String content, List<String> imgsUrl, TextView textView, ArrayList<SearchPostEntity.HighLightMatchers> result) {
        // Both sizes are dip2px results passed to every image span's setSize.
        int textPixelSize = ScreenUtils.dip2px(15.0F);
        int imageSize = ScreenUtils.dip2px(27.0F);

        StringBuffer stringBuffer = new StringBuffer();
        if (imgsUrl != null) {
            for (int i = 0; i < imgsUrl.size(); i++) {
                stringBuffer.append("[img] ");
            }
        }
        // size is the prefix length, 6 per icon URL, and becomes the offset added to every
        // highlight range below.
        int size = stringBuffer.length();
        stringBuffer.append(content);
        String realContent = stringBuffer.toString();

        SpannableString sp = new SpannableString(realContent);
        if (imgsUrl != null) {
            // each "[img] " placeholder is 6 chars: an image span on "[img]" and a blank span on the space
            for (int i = 0; i < imgsUrl.size(); i++) {
                String imgUrl = imgsUrl.get(i);
                UrlImageSpan imageSpan = new UrlImageSpan(imgUrl, textView);
                imageSpan.setSize(imageSize, textPixelSize);
                // Example with two URLs: the prefix is "[img] [img] ", image spans cover 0–5 and
                // 6–11, blank spans cover 5–6 and 11–12, so the post text starts at 12.
                sp.setSpan(imageSpan,
                        i * 6,
                        (i + 1) * 6 - 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new BlankImageSpan(JcnApplication.getApp()),
                        (i + 1) * 6 - 1,
                        (i + 1) * 6,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        try {
            if (result != null) {
                int length = result.size();
                for (int i = 0; i < length; i++) {
                    SearchPostEntity.HighLightMatchers matcher = result.get(i);
                    // Matcher positions are relative to the post text, so with a 12-character
                    // prefix a match at 3..7 is colored at 15..19; an out-of-range match throws
                    // from setSpan and the catch keeps spans already set but skips the rest.
                    sp.setSpan(new ForegroundColorSpan(ActivityUtils.getColor(JcnBizApplication.getAppContext(), R.color.search_groups_item_pattern)),
                            matcher.matchStart + size,
                            matcher.matchEnd + size,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sp;
    }
}
