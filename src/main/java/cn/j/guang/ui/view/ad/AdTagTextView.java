/*
 * Shows ad text prefixed with tag images in a fixed-height text view, with a small single-line tag
 * label pinned to its bottom right corner. bindTags sets the text and the tag, then 50 ms later
 * ellipsizeText cuts the last visible line short and adds "..." plus blank padding so the text
 * does not run under the label. maxLines is shared by both steps: it fixes the text view's height
 * and is the line count at which trimming starts.
 */
package cn.j.guang.ui.view.ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.text.LinkDraweeTextView;

import java.util.List;

public class AdTagTextView extends RelativeLayout {

    private LinkDraweeTextView textView;
    private TextView tagView;
    /**
     * Used both as the text view's fixed line count and as the threshold in ellipsizeText;
     * setMaxLines keeps the two in step.
     */
    private int maxLines = 2;
    /**
     * Last content passed to bindTags, kept so a repeat bind of the same string can be skipped.
     */
    private String boundText;

    public AdTagTextView(Context context) {
        super(context);
        init(context);
    }

    public AdTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        textView = new LinkDraweeTextView(context);
        // The id lets the tag label's ALIGN_BOTTOM and ALIGN_RIGHT rules point at this view.
        textView.setId(R.id.tag_tv_id);
        // setLines fixes the height at exactly maxLines lines, so short content still leaves room
        // for the tag label.
        textView.setLines(maxLines);
        textView.setLineSpacing(0, 1.2f);
        textView.setTextColor(Color.parseColor("#444444"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(textView);

        tagView = new TextView(context);
        tagView.setMaxLines(1);
        tagView.setTextColor(Color.parseColor("#999999"));
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_BOTTOM, R.id.tag_tv_id);
        params.addRule(ALIGN_RIGHT, R.id.tag_tv_id);
        params.rightMargin = ScreenUtils.dp2px(5);
        // Read after setLineSpacing, so the line height already includes the 1.2 multiplier; the
        // label is lifted by a fifth of that.
        params.bottomMargin = (int) (textView.getLineHeight() * 0.2f);
        addView(tagView, params);
    }

    /**
     * Call before bindTags so the delayed trim compares against the new count.
     */
    public void setMaxLines(int maxLines) {
        textView.setLines(maxLines);
        this.maxLines = maxLines;
    }

    public void bindTags(String content, final List<String> tags, final String tag) {
        //skip if the content is unchanged
        if (content != null && content.equals(boundText)) {
            return;
        }

        boundText = content;
        // The builder already holds the images for tags; the plain content goes after them.
        SpannableStringBuilder ssb = textView.buildImageText(tags);
        if (content != null) {
            ssb.append(content);
        }
        // EDITABLE makes getEditableText return an Editable that ellipsizeText can edit in place.
        textView.setText(ssb, TextView.BufferType.EDITABLE);
        tagView.setText(tag);
        //show ellipsis text
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ellipsizeText(tags, tag);
            }
        }, 50);
    }

    public void ellipsizeText(List<String> tags, String tag) {
        Layout layout = textView.getLayout();
        if (null == layout) {
            return;//not laid out yet
        }

        int lineCount = layout.getLineCount();
        Logger.log("AdTagTextView", "lineCount" + lineCount);
        // Text with fewer lines than maxLines fits, so it is left as is.
        if (lineCount < maxLines) {
            return;//no need to ellipsis
        }

        int width = layout.getWidth();
        // Example: a 600 px wide layout, 80 px for "..." plus the tag and 120 px padding (40 dp at
        // density 3) looks up the character at x = 400 on the last line.
        int howMuch = (int) measureTextWidth("..." + tag);
        int instantRightHandWidth = width - howMuch;
        float padding = ActivityUtils.dpToPx(getContext(), 40);
        // Zero-based index of the last visible line.
        int desiredOffY = maxLines - 1;
        int desiredOffX = layout.getOffsetForHorizontal(desiredOffY, instantRightHandWidth - padding);
        Editable oTxt = textView.getEditableText();
        // Everything from that offset to the end is replaced by "..." and two spaces per tag
        // character, so tag "AD" gives "..." followed by four spaces.
        if (desiredOffX < oTxt.length()) {
            StringBuilder sb = new StringBuilder();
            sb.append("...");
            for (int i = 0; i < tag.length(); i++) {
                sb.append("  ");
            }
            oTxt.replace(desiredOffX, oTxt.length(), sb);
        }
        textView.setText(oTxt);
    }

    private float measureTextWidth(String text) {
        Paint paint = new Paint();
        // The width comes from a new Paint at its default settings and is returned in pixels.
        float textWidth = paint.measureText(text);
        Logger.logError("AdTagTextView", "width:" + textWidth);
        return textWidth;
    }
}
