/*
 * Extends LinkDraweeTextView only to give it this package's name and the two standard view
 * constructors. Its movement method is inherited unchanged through LocalLinkMovementMethod.
 */
package cn.j.guang.ui.view.text;

import android.content.Context;
import android.util.AttributeSet;

import cn.j.guang.text.LinkDraweeTextView;

/**
 * A LinkDraweeTextView: it takes only the touches that land on a clickable span, so the rest
 * reach the list row or view below it.
 */
public class LinkTextView extends LinkDraweeTextView {

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** LinkDraweeTextView's movement method, which marks the touches that land on a span. */
    public static class LocalLinkMovementMethod extends LinkDraweeTextView.LinkMovement {
    }
}
