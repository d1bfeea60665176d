package cn.j.guang.ui.activity.setting.patternlock;

import android.os.Bundle;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.widget.patternlock.PatternView;

import java.util.List;

/**
 * Generic confirm screen that checks each completed pattern with checkPattern. A match finishes
 * with RESULT_OK. A mismatch shows the wrong-pattern message, marks the drawing as Wrong,
 * schedules a clear after one second and counts the failure. failedAttempts survives recreation
 * through the "num_failed_attempts" key in the saved state. Subclasses must supply both views,
 * since the defaults return null and setupViews calls methods on them.
 */
public class ConfirmPatternActivity extends BasePatternActivity implements PatternView.OnPatternListener {

    protected int failedAttempts;

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.pattern_confirm);
        super.setupViews(savedInstanceState);

        messageText.setText(R.string.pl_draw_pattern_to_unlock);
        patternView.setInStealthMode(isStealthMode());
        patternView.setOnPatternListener(this);

        // A fresh start begins at zero; a recreated activity restores the count saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            failedAttempts = 0;
        } else {
            failedAttempts = savedInstanceState.getInt("num_failed_attempts");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_failed_attempts", failedAttempts);
    }

    @Override
    public void onPatternStart() {
        // Cancels any clear still pending from a wrong attempt so it cannot wipe the stroke now
        // being drawn.
        removeClearCallback();

        messageText.setText(R.string.pl_draw_pattern_to_unlock);
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> list) {
        // Do nothing.
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (checkPattern(pattern)) {
            finishWithSuccess();
        } else {
            messageText.setText(R.string.pl_wrong_pattern);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            // The clear is scheduled before the counter is raised, so overrides of
            // incrementFailedAttempts run with the Wrong display already set.
            postClearDelayed();
            incrementFailedAttempts();
        }
    }

    @Override
    public void onPatternCleared() {
        // The drawing is already gone, so a pending clear would have nothing to do.
        removeClearCallback();
    }

    @Override
    protected TextView getMessageView() {
        // Override to provide the message view.
        return null;
    }

    @Override
    public PatternView getPatternView() {
        // Override to provide the pattern view.
        return null;
    }

    /**
     * The default accepts every pattern, so without an override any drawing unlocks.
     */
    protected boolean checkPattern(List<PatternView.Cell> pattern) {
        // Override for custom pattern checking.
        return true;
    }

    protected boolean isStealthMode() {
        // Override for custom input mode.
        return false;
    }

    protected void finishWithSuccess() {
        // RESULT_OK tells the launching activity that the pattern matched.
        setResult(RESULT_OK);
        finish();
    }

    protected void incrementFailedAttempts() {
        // Only counts failures; this class sets no limit and takes no action on the count.
        failedAttempts++;
    }
}
