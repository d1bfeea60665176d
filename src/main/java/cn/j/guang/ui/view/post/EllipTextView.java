/*
 * Shows post text limited to a line count (3 unless changed), ending in a red clickable "...
 * 查看全文>>" tail that passes the full content to an OnClickMoreListener. setContent cleans and
 * stores the text and, for posts with images, appends the tail up front. Fifty milliseconds later
 * startImages reads the finished layout, truncates if needed, and puts the click and color spans
 * on the last six characters. The withImage flag set in setContent also picks the tail text and
 * the space kept free during truncation, so both calls depend on it.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.widget.text.NoLineClickSpan;
import cn.j.guang.text.LinkDraweeTextView;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.jalrevik.guang.utils.TextFormatUtils;

public class EllipTextView extends AtUserTextView {
    private String content;
    private int lineLimit;// 内容默认显示行数
    private boolean withImage;

    public EllipTextView(Context context) {
        super(context);
        // Constructors set the default limit through setMaxLines, so lineLimit starts at 3.
        stopImages();
    }

    public EllipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stopImages();
    }

    private void stopImages() {
        setMaxLines(3);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        lineLimit = maxLines;
    }

    /**
     * 内容设置
     */
    public void setContent(String text, boolean withImage) {
        String newText = TextFormatUtils.cleanContent(text);
        // The comparison uses the cleaned text, so two inputs that clean to the same string do not
        // redraw.
        if (newText != null && newText.equals(this.content)) return;
        this.content = newText;
        this.withImage = withImage;
        // With an image, the tail is appended before layout, so a short post still ends in the
        // tail that startImages styles.
        if (withImage) {
            newText = newText + getEllipText();
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(newText);
        setText(RichTextUtils.replaceLinks(getContext(), ssb, null), TextView.BufferType.EDITABLE);

        // 延迟执行，等待layout生成
        new Handler().postDelayed(new Runnable() {
            // The delay lets the layout be built before startImages reads it; if it is still null
            // then, the text stays untruncated and unstyled.
            @Override
            public void run() {
                startImages();
            }
        }, 50);
    }

    public void startImages() {
        Layout layout = getLayout();
        if (layout == null) return;
        Editable buffer;
        int lineCount = layout.getLineCount();
        Logger.logDebug("EllipTextView", "lineCount" + lineCount);
        // Text that fits and has no image tail gets no spans and no link movement method.
        if (lineCount <= lineLimit) {
            if (withImage)
                buffer = getEditableText();
            else
                return;
        } else {
            /* 处理numLines行以上时的显示 */
            String ellip = getEllipText();
            int top = layout.getWidth();
            int ellipWidth = (int) measureTextWidth(ellip);
            // Keeps 130 dp free when the tail includes the image marker and 100 dp otherwise, on
            // top of the measured tail width. For example, width 1080 px, tail 80 px and 100 dp =
            // 300 px at density 3 put the cut at x = 700 on line lineLimit - 1.
            float fix = withImage ? 130 : 100;
            int numCharsForThree = layout.getOffsetForHorizontal(lineLimit - 1, top - ellipWidth - ActivityUtils.dpToPixels(getContext(), fix));
            buffer = getEditableText();
            buffer.replace(numCharsForThree, buffer.length(), ellip);
        }
        int mEllipIndex = buffer.length();
        NoLineClickSpan what = new NoLineClickSpan("aa", new NoLineClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick(View view, String text) {
                if (clickMoreListener != null) {
                    // Passes the stored cleaned content, not the truncated display text.
                    clickMoreListener.onMoreClick(content);
                }
            }
        });
        // The last six characters are "查看全文>>", the end of either tail, so the span covers only
        // that part. This depends on the buffer ending with the tail in both branches.
        buffer.setSpan(what, mEllipIndex - 6, mEllipIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int color = getResources().getColor(R.color.post_red);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        buffer.setSpan(span, mEllipIndex - 6, mEllipIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(buffer);
        setMovementMethod(LinkDraweeTextView.LinkMovement.getInstance());
        setLongClickable(false);

    }

    private String getEllipText() {
        // The image variant is longer, which is why startImages keeps 130 dp free instead of 100.
        if (withImage)
            return "[图片]" + "... 查看全文>>";
        else
            return "... 查看全文>>";
    }

    private float measureTextWidth(String text) {
        Paint tp = new Paint();
        float wid = tp.measureText(text);
        Logger.logError("EllipTextView", "width:" + wid);
        return wid;
    }

    private OnClickMoreListener clickMoreListener;

    public void setOnClickMoreListener(OnClickMoreListener onClickMoreListener) {
        this.clickMoreListener = onClickMoreListener;
    }

    public interface OnClickMoreListener {
        void onMoreClick(String content);
    }
}
