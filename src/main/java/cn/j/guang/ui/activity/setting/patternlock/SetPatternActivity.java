/*
 * Runs the two-step pattern setup on the pattern view provided by BasePatternActivity. The first
 * drawing must have at least MIN_PATTERN_SIZE cells and is kept in firstPattern. The second
 * drawing is compared with it. A match goes to onPatternSet; a mismatch clears firstPattern and
 * starts over. After each step the drawing is cleared after a delay, and a new touch cancels that
 * pending clear.
 */
package cn.j.guang.ui.activity.setting.patternlock;

import android.os.Bundle;

import cn.j.guang.R;
import cn.j.guang.library.widget.patternlock.PatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Default set-pattern flow: the pattern (at least four cells) is drawn, then drawn again to
 * confirm; a match is handed to onPatternSet, a mismatch starts over. Subclasses supply the views.
 */
public abstract class SetPatternActivity extends BasePatternActivity implements PatternView.OnPatternListener {

    private static final int MIN_PATTERN_SIZE = 4;

    /** The first drawing, while it waits for its confirmation; null before. */
    private List<PatternView.Cell> firstPattern;

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);
        messageText.setText(R.string.pl_draw_pattern);
        patternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternStart() {
        // Cancels a pending delayed clear, so it cannot wipe the drawing that has just begun.
        removeClearCallback();
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (firstPattern == null) {
            // A short drawing is rejected without being stored. For example, 3 cells leaves the
            // flow at the first step.
            if (pattern.size() < MIN_PATTERN_SIZE) {
                rejectPattern(R.string.pl_pattern_too_short);
                return;
            }
            // A copy is kept, separate from the list the view hands over.
            firstPattern = new ArrayList<>(pattern);
            messageText.setText(R.string.pl_redraw_pattern_to_confirm);
            postClearDelayed();
        } else if (firstPattern.equals(pattern)) {
            onPatternSet(pattern);
        } else {
            // After a mismatch the next drawing counts as a new first drawing again.
            firstPattern = null;
            rejectPattern(R.string.pl_patterns_do_not_match);
        }
    }

    private void rejectPattern(int messageId) {
        messageText.setText(messageId);
        patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
        showPatternError();
        postClearDelayed();
    }

    @Override
    public void onPatternCleared() {
        removeClearCallback();
    }

    /** The pattern is set (drawn twice alike); the screen closes with RESULT_OK. */
    protected void onPatternSet(List<PatternView.Cell> pattern) {
        setResult(RESULT_OK);
        finish();
    }

    /** A drawing was rejected. */
    protected void showPatternError() {
    }
}
