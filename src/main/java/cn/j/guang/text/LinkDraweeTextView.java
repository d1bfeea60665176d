/*
 * A text view with images whose onTouchEvent reports a touch as consumed only when it landed on a
 * clickable span, so other touches are left for parent views. The nested LinkMovement, a lazily
 * created shared instance, looks up the span under each ACTION_DOWN or ACTION_UP. It records
 * whether one was found in the view's linkClicked field, which onTouchEvent returns after the
 * super call. linkClicked changes only when LinkMovement handles this view's touches.
 */
package cn.j.guang.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkDraweeTextView extends DraweeTextView {
    public LinkDraweeTextView(Context context) {
        super(context);
    }

    public LinkDraweeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkDraweeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call runs the movement method, which updates linkClicked for this event before
        // it is returned.
        super.onTouchEvent(event);
        return linkClicked;
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }

    /**
     * Result of the last DOWN or UP handled by LinkMovement; other actions leave the previous
     * value.
     */
    private boolean linkClicked;

    public static class LinkMovement extends LinkMovementMethod {

        private static LinkMovement instance;

        /**
         * Creates the shared instance on the first call and returns that same object afterwards.
         */
        public static LinkMovement getInstance() {
            if (instance == null) {
                instance = new LinkMovement();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts the touch point to layout coordinates by removing padding and adding
                // scroll. For example, a tap at x 50 with 10 px left padding and scrollX 0 lands
                // at layout x 40.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Querying the empty range off..off returns spans that contain or touch that
                // character offset.
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                if (links.length != 0) {
                    if (widget instanceof LinkDraweeTextView) {
                        ((LinkDraweeTextView) widget).linkClicked = true;
                    }
                    // DOWN only selects the link text; UP fires onClick on the first span found.
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    return true;
                } else {
                    if (widget instanceof LinkDraweeTextView) {
                        ((LinkDraweeTextView) widget).linkClicked = false;
                    }
                    // A touch off any link clears the selection and still lets Touch scroll, but
                    // returns false so the event is not consumed here.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
            // Other actions, such as MOVE, go straight to Touch and leave linkClicked unchanged.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
