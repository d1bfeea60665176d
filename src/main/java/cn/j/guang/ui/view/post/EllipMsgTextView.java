/*
 * Shows a message with links converted by RichTextUtils and, once a layout exists, cuts it to
 * maxLines ending in "...". setContent sets the text as an editable buffer and schedules
 * startImages 50 ms later on a Handler bound to the calling thread. startImages then edits that
 * same buffer in place and makes links clickable. setMaxLines has to be called before content
 * arrives, because startImages compares against the stored field.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.text.LinkDraweeTextView;
import cn.jalrevik.guang.utils.RichTextUtils;

public class EllipMsgTextView extends AtUserTextView {
    private int maxLines;
    private String content;

    public EllipMsgTextView(Context context) {
        super(context);
    }

    public EllipMsgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the limit in a field as well as in TextView, so startImages can compare the layout's
     * line count against it.
     */
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
    }

    /**
     * 内容设置
     */
    public void setContent(String text) {
        // Setting the same text again returns early, so no new layout pass or delayed truncation
        // is queued; a null text always goes through.
        if (text != null && text.equals(this.content)) {
            return;
        }

        this.content = text;
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The EDITABLE buffer type is needed because startImages later changes getEditableText()
        // in place.
        setText(RichTextUtils.replaceLinks(getContext(), ssb, null), TextView.BufferType.EDITABLE);

        // 延迟执行，等待layout生成
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startImages();
            }
        }, 50);
    }

    /**
     * 超出maxLines时截断内容并追加省略号
     */
    public void startImages() {
        // With no layout yet, nothing is truncated.
        Layout layout = getLayout();
        if (layout == null) return;

        int lineCount = layout.getLineCount();
        Logger.logDebug("EllipMsgTextView", "lineCount" + lineCount);
        Editable buffer = getEditableText();
        if (lineCount > maxLines) { /* 处理numLines行以上时的显示 */
            String ellip = getEllipText();
            int top = layout.getWidth();
            int ellipWidth = (int) measureTextWidth(ellip);
            // Finds the character offset on the last allowed line (index maxLines - 1) at the x
            // position that leaves room for the ellipsis plus 5 dp. For example, width 600 px,
            // ellipsis 20 px and 5 dp = 10 px at density 2 give the offset under x = 570, and
            // everything from there to the end becomes "...".
            int numCharsForThree =
                    layout.getOffsetForHorizontal(maxLines - 1, top - ellipWidth
                            - ActivityUtils.dpToPixels(getContext(), 5));
            buffer.replace(numCharsForThree, buffer.length(), ellip);
        }
        // Runs even when nothing was cut, so the buffer is set again before links become
        // clickable.
        setText(buffer);
        setMovementMethod(LinkDraweeTextView.LinkMovement.getInstance());
        setLongClickable(false);
    }

    /**
     * Measures with a new Paint at its default settings, not with this view's paint.
     */
    private float measureTextWidth(String text) {
        Paint tp = new Paint();
        float wid = tp.measureText(text);
        Logger.logError("EllipMsgTextView", "width:" + wid);
        return wid;
    }

    private String getEllipText() {
        return "...";
    }

}
