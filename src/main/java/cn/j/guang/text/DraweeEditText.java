/*
 * An editable text view that attaches the DraweeImageSpan objects in its text to itself while it
 * is in a window, and detaches them on detach or temporary detach. setText stops the old spans
 * while the old text is still installed, recomputes hasImages from the incoming text, and starts
 * the new spans when a window token exists. hasImages gates getImages, so the start and stop
 * methods only see spans after setText has found some. While images exist, invalidateDrawable
 * redraws the whole view.
 */
package cn.j.guang.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class DraweeEditText extends EditText {

    /**
     * True only when the last text given to setText held at least one DraweeImageSpan; while
     * false, getImages returns an empty array, so starting and stopping do nothing.
     */
    private boolean hasImages;

    public DraweeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public DraweeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // Old spans must be detached before the text changes, because getImages reads the current
        // text; the flag is reset afterwards so it reflects only the new text.
        if (hasImages) {
            stopImageAnimations();
            hasImages = false;
        }

        // Non-Spanned text, such as a plain String, leaves hasImages false; text with two image
        // spans gives spans.length 2 and sets it true.
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            DraweeImageSpan[] spans = spanned.getSpans(0, text.length(), DraweeImageSpan.class);
            hasImages = spans.length > 0;
        }

        // New spans are attached here when the view is already in a window, otherwise on the
        // next attach or finished temporary detach.
        super.setText(text, type);
        if (getWindowToken() != null) {
            startImageAnimations();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startImageAnimations();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopImageAnimations();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        stopImageAnimations();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        startImageAnimations();
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // The default implementation only redraws for drawables that verifyDrawable accepts, so
        // span drawables instead trigger a full invalidate whenever images are present.
        if (hasImages) {
            invalidate();
            Log.e("TAG", "invalidateDrawable");
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    public final void startImageAnimations() {
        for (DraweeImageSpan span : getImages())
            span.attachToView(this);
    }

    private DraweeImageSpan[] getImages() {
        DraweeImageSpan[] staticImageSpans;
        // Both the flag and non-empty current text are required; otherwise an empty array is
        // returned, never null.
        if (hasImages && (length() > 0))
            staticImageSpans = getText().getSpans(0, length(), DraweeImageSpan.class);
        else
            staticImageSpans = new DraweeImageSpan[0];
        return staticImageSpans;
    }

    public final void stopImageAnimations() {
        DraweeImageSpan[] staticImageSpans = getImages();
        // Each span drawable is unscheduled before detaching, which removes pending animation
        // callbacks posted against this view.
        for (DraweeImageSpan span : staticImageSpans) {
            Drawable drawable = span.getDrawable();
            if (drawable != null) {
                unscheduleDrawable(drawable);
            }

            span.detach();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
