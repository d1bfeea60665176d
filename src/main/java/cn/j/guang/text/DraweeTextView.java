/*
 * A read-only text view that builds image-prefixed text and keeps the DraweeImageSpan objects in
 * its text bound to itself while it is attached. buildImageText creates one placeholder run per
 * image URL, and the two setter helpers append the caller's text after those runs before calling
 * setText. The attached flag is maintained by the four window lifecycle callbacks. setText uses it
 * to detach the old spans before replacing the text and to attach the new ones afterwards.
 * getImages rescans the current text on every call rather than caching a flag.
 */
package cn.j.guang.text;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.view.image.BlankImageSpan;

import java.util.List;

public class DraweeTextView extends TextView {

    /**
     * True from attach, or the end of a temporary detach, until detach or the start of a temporary
     * detach; setText reads it.
     */
    private boolean attached;

    public DraweeTextView(Context ctx) {
        super(ctx);
    }

    public DraweeTextView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
    }

    public DraweeTextView(Context ctx, AttributeSet attr, int defStyle) {
        super(ctx, attr, defStyle);
    }

    @TargetApi(21)
    public DraweeTextView(Context ctx, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(ctx, attr, defStyleAttr, defStyleRes);
    }

    /**
     * A null string yields only the image placeholders; a null list yields only the string.
     */
    public void setTextWithImages(String string, List<String> images) {

        SpannableStringBuilder builder = buildImageText(images);

        if (string != null)
            builder.append(string);
        setText(builder);
    }

    public void setSpannableWithImages(Spannable spannable, List<String> images) {
        SpannableStringBuilder builder = buildImageText(images);
        if (spannable != null)
            builder.append(spannable);
        setText(builder);
    }

    /**
     * Each URL becomes the six-character run "[img] ": a UrlDraweeSpan covers the first five
     * characters and a BlankImageSpan covers the trailing space. For example, two URLs give length
     * 12, with drawee spans over 0–5 and 6–11 and blank spans over 5–6 and 11–12. Every image is
     * sized 27 by 15 dp.
     */
    public SpannableStringBuilder buildImageText(List<String> images) {
        int width = ScreenUtils.dpToPx(27);
        int height = ScreenUtils.dpToPx(15);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (images == null)
            return builder;
        for (int i = 0; i < images.size(); i++) {
            int start = builder.length();
            String text = "[img] ";
            builder.append(text);
            UrlDraweeSpan draweeSpan;
            draweeSpan = new UrlDraweeSpan(images.get(i), this);
            draweeSpan.setSize(width, height);

            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either boundary out of the span.
            builder.setSpan(draweeSpan, start, builder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new BlankImageSpan(getContext()), builder.length() - 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Spans are stopped before the text is replaced because stopImages finds them through
        // getText(). When the view is not attached, the lifecycle callbacks handle starting and
        // stopping instead.
        if (attached)
            stopImages();
        super.setText(text, type);

        if (attached)
            startImages();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        attachImages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        detachImages();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        attached = false;
        detachImages();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        attached = true;
        attachImages();
    }

    final void attachImages() {
        startImages();
    }

    final void detachImages() {
        stopImages();
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Any image span in the current text makes every drawable invalidation redraw the whole
        // view; with no spans the framework default applies.
        DraweeImageSpan[] draweeImageSpans = getImages();

        if (draweeImageSpans.length > 0)
            invalidate();
        else
            super.invalidateDrawable(drawable);

    }

    private void startImages() {
        DraweeImageSpan[] staticImageSpans = getImages();
        for (DraweeImageSpan span : staticImageSpans) {
            span.attachToView(this);
        }
    }

    private void stopImages() {
        DraweeImageSpan[] staticImageSpans = getImages();
        for (DraweeImageSpan span : staticImageSpans) {
            Drawable drawable = span.getDrawable();
            if (drawable != null) {
                unscheduleDrawable(drawable);
            }
            span.detach();
        }
    }

    private DraweeImageSpan[] getImages() {
        DraweeImageSpan[] staticImageSpans;
        // Empty or non-Spanned text gives an empty array, never null.
        if (length() > 0 && getText() instanceof Spanned) {
            Spanned spanned = (Spanned) getText();
            DraweeImageSpan[] spans = spanned.getSpans(0, length(), DraweeImageSpan.class);
            staticImageSpans = spans;
        } else {
            staticImageSpans = new DraweeImageSpan[0];
        }
        return staticImageSpans;
    }
}
