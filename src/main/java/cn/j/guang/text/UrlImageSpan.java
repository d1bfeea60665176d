/*
 * Offers two ways to build a DraweeImageSpan. One takes a TextView with no placeholder and starts
 * loading at once by attaching to it. The other takes a placeholder and the application context,
 * and is left detached.
 */
package cn.j.guang.text;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.j.guang.JcnApplication;

/**
 * An image span for a URL: either shown at once in the given TextView, or drawn with a placeholder
 * until a DraweeTextView attaches it.
 */
public class UrlImageSpan extends DraweeImageSpan {

    public UrlImageSpan(String url, TextView textView) {
        super(textView.getContext(), url, null);
        attachToView(textView);
    }

    public UrlImageSpan(String url, Drawable placeholder) {
        super(JcnApplication.getAppContext(), url, placeholder);
    }
}
