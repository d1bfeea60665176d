/*
 * Builds a DraweeImageSpan for the URL with no placeholder, using the view only for its context;
 * nothing is attached here.
 */
package cn.j.guang.text;

import android.view.View;

/**
 * An image span for a URL shown in the given view (attached by DraweeTextView while it is on
 * screen).
 */
public class UrlDraweeSpan extends DraweeImageSpan {

    public UrlDraweeSpan(String url, View view) {
        super(view.getContext(), url, null);
    }
}
