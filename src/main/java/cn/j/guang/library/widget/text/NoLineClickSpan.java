/*
 * A ClickableSpan that passes its stored string to a listener when tapped. It paints its text
 * without an underline, in a fixed colour or in the text's link colour.
 */
package cn.j.guang.library.widget.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span without underline that carries a piece of data (a user or group id, a name)
 * and hands it to its listener when tapped. Drawn in its own colour when one is given.
 */
public class NoLineClickSpan extends ClickableSpan {

    public interface SpanClickListener {
        void onSpanClick(View view, String data);
    }

    private final String data;
    /**
     * Null when no colour was given, which makes updateDrawState fall back to the paint's link
     * colour.
     */
    private final Integer color;
    private final SpanClickListener listener;

    public NoLineClickSpan(String data, SpanClickListener listener) {
        this.data = data;
        this.color = null;
        this.listener = listener;
    }

    public NoLineClickSpan(String data, int color, SpanClickListener listener) {
        this.data = data;
        this.color = color;
        this.listener = listener;
    }

    /**
     * Returns the stored data, which need not be a URL.
     */
    public String getURL() {
        return data;
    }

    @Override
    public void onClick(View widget) {
        // With no listener, a tap does nothing.
        if (listener != null) {
            listener.onSpanClick(widget, data);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color != null ? color : ds.linkColor);
        ds.setUnderlineText(false);
    }
}
