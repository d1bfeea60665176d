/*
 * Wraps a TextView the caller already owns and toggles its visibility, starting a 300 ms alpha
 * animation at each change. isShowing reads that visibility directly.
 */
package cn.j.guang.ui.view.pop;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * Shows a tip line in a TextView of the screen, fading it in on show and out on hide.
 */
public class TipsPopup {

    private final TextView textView;

    public TipsPopup(TextView textView) {
        this.textView = textView;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public boolean isShowing() {
        return textView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Not guarded by isShowing, so every call restarts the fade-in.
        textView.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        textView.startAnimation(fadeIn);
    }

    public void hide() {
        // A hidden tip is left alone, so repeated hides start no animation.
        if (!isShowing()) {
            return;
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(300);
        textView.startAnimation(fadeOut);
        textView.setVisibility(View.GONE);
    }
}
