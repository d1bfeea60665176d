/*
 * Builds its spinner and label in code and switches them through PtrFrameLayout's UI callbacks.
 * Reset, prepare and complete show the pull label with the spinner hidden, and refresh begin shows
 * the spinner with the refreshing label. While the finger drags in the prepare state, position
 * changes flip the label between pull and release.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.j.guang.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * The app's pull-to-refresh header for PtrFrameLayout: a spinner and a line telling whether to
 * pull, to release or that the refresh runs.
 */
public class JcnPtrHeader extends LinearLayout implements PtrUIHandler {

    private ProgressBar progressBar;
    private TextView titleText;

    public JcnPtrHeader(Context context) {
        this(context, null);
    }

    public JcnPtrHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 12 dp of padding, used above, below, and between the spinner and the text.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // INVISIBLE rather than GONE keeps the spinner's space, so the text does not shift when
        // the spinner appears.
        progressBar.setVisibility(INVISIBLE);
        addView(progressBar);
        titleText = new TextView(context);
        titleText.setPadding(padding, 0, 0, 0);
        addView(titleText);
        // Sets the starting state; the frame argument is not read, so null is passed.
        onUIReset(null);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(INVISIBLE);
        titleText.setText(R.string.pull_to_refresh_pull_label_);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(INVISIBLE);
        titleText.setText(R.string.pull_to_refresh_pull_label_);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(VISIBLE);
        titleText.setText(R.string.pull_to_refresh_refreshing_label_);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(INVISIBLE);
        titleText.setText(R.string.pull_to_refresh_pull_label_);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Only a drag that is still under the finger and not yet refreshing can change the label.
        if (!isUnderTouch || status != PtrFrameLayout.PTR_STATUS_PREPARE) {
            return;
        }
        int offset = frame.getOffsetToRefresh();
        int current = indicator.getCurrentPosY();
        // Example: with an offset of 120 and a current Y of 130, the label asks the user to
        // release; at 100 it still asks them to pull.
        titleText.setText(current >= offset ? R.string.pull_to_refresh_release_label_ : R.string.pull_to_refresh_pull_label_);
    }
}
