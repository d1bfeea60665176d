/*
 * Base for the pattern lock screens. onCreate calls setupViews, which takes the message and
 * pattern views from the subclass getters, so overrides must set their content view before calling
 * super. It also offers a delayed clear of the drawn pattern, posted on the pattern view so it
 * runs on the UI thread.
 */
package cn.j.guang.ui.activity.setting.patternlock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.j.guang.library.widget.patternlock.PatternView;

/**
 * 图案锁相关基类
 */
public abstract class BasePatternActivity extends Activity {
    protected TextView messageText;
    protected PatternView patternView;

    /**
     * Clears the drawing when posted; it needs patternView to be non-null when it runs.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    protected void setupViews(Bundle savedInstanceState) {
        messageText = getMessageView();
        patternView = getPatternView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews(savedInstanceState);
    }

    protected void removeClearCallback() {
        patternView.removeCallbacks(clearRunnable);
    }

    /**
     * Removing the pending callback first keeps at most one clear queued, so a second call within
     * the second restarts the 1000 ms wait instead of clearing twice.
     */
    protected void postClearDelayed() {
        // Clears the pattern after one second.
        removeClearCallback();
        patternView.postDelayed(clearRunnable, 1000L);
    }

    protected abstract TextView getMessageView();

    public abstract PatternView getPatternView();
}
