/*
 * Two-sided percentage bar for ratings and votes: a left and a right ProgressBar, each with a
 * label, show how two counts split 100. startProgressAnimation grows both bars together over about
 * 500 ms. It does this with a java.util.Timer whose ticks are posted to the main thread through
 * handler. setProgressImmediately sets the final values at once. Both methods stop any running
 * animation first, and both hide the bar when the inputs sum to zero.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @aciton 公用评分 及投票 bar view
 */
public class AwesomeBar extends RelativeLayout {
	private TextView leftLabel, rightLabel;
	private ProgressBar leftProgress, rightProgress;

	private float leftPercent;
	private float rightPercent;
	private float leftStepSize;
	private float rightStepSize;

	private int durationMs = 500;
	private int percentIncreateStepMs = 20;

	private int stepCount, currentStep;

	private Timer timer;

	private Handler handler = new Handler(Looper.getMainLooper());

	public AwesomeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public AwesomeBar(Context context) {
		super(context);
		initViews();
	}

	public AwesomeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public void initViews() {
		addView(LayoutInflater.from(getContext()).inflate(R.layout.awesome_bar,
				null));
		leftProgress = (ProgressBar) findViewById(R.id.progress_left);
		leftLabel = (TextView) findViewById(R.id.left_tv);
		rightLabel = (TextView) findViewById(R.id.right_tv);
		rightProgress = (ProgressBar) findViewById(R.id.progress_right);
	}

	public void startProgressAnimation(float leftPercent, float rightPercent) {

		if (rightPercent + leftPercent == 0) {
			// if both are 0, hide the bar
			setVisibility(View.GONE);
			return;
		}

		stopAnimation();

		setVisibility(View.VISIBLE);

		leftProgress.setProgress(0);
		rightProgress.setProgress(0);

		// Example: inputs 3 and 1 give 75 and 25. With 500 ms and 20 ms steps, stepCount is 25,
		// leftStepSize is 3 and rightStepSize is 1, so step 25 reaches exactly 75 and 25.
		this.leftPercent = (leftPercent / (rightPercent + leftPercent)) * 100;
		this.rightPercent = 100 - this.leftPercent;

		this.leftStepSize = (this.leftPercent / (float) durationMs)
				* percentIncreateStepMs;
		this.rightStepSize = (this.rightPercent / (float) durationMs)
				* percentIncreateStepMs;

		stepCount = durationMs / percentIncreateStepMs;

		timer = new Timer();
		timer.schedule(new ProgressTimerTask(), 0, percentIncreateStepMs);

		// The left share is truncated and the right label takes the remainder, so the labels
		// always add to 100: inputs 1 and 2 give 33% and 67%.
		int left = (int) this.leftPercent;
		leftLabel.setText(left + "%");
		rightLabel.setText((100 - left) + "%");
	}

	/**
	 * set the percent to progress bar without animation.
	 */
	public void setProgressImmediately(float leftPercent, float rightPercent) {

		if (rightPercent + leftPercent == 0) {
			// if both are 0, hide the bar
			setVisibility(View.GONE);
			return;
		}

		stopAnimation();

		setVisibility(View.VISIBLE);

		leftProgress.setProgress(0);
		rightProgress.setProgress(0);

		this.leftPercent = (leftPercent / (rightPercent + leftPercent)) * 100;
		this.rightPercent = 100 - this.leftPercent;

		int left = (int) this.leftPercent;

		leftLabel.setText(left + "%");
		rightLabel.setText((100 - left) + "%");

		leftProgress.setProgress((int) this.leftPercent);
		// The right bar takes the remainder of the left bar's truncated value, so the two bars
		// also sum to 100.
		rightProgress.setProgress(100 - leftProgress.getProgress());
	}

	/**
	 * Cancels the timer and resets the step counter. When no timer is running, it does nothing.
	 */
	public void stopAnimation() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			currentStep = 0;
		}
	}

	class ProgressTimerTask extends TimerTask {

		/**
		 * Captured when the task is built, right after timer is assigned. Ticks already posted by
		 * a cancelled timer then see a different timer and are dropped.
		 */
		private final Timer owner = timer;

		@Override
		public void run() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (timer != owner) {
						return;
					}
					currentStep++;
					Log.e("tag", currentStep + "   " + (int) (currentStep * leftStepSize));
					leftProgress.setProgress((int) (currentStep * leftStepSize));
					rightProgress.setProgress((int) (currentStep * rightStepSize));

					// The last step snaps to the exact final values, because float step multiples
					// cut to int can fall short of them.
					if (currentStep >= stepCount) {
						leftProgress.setProgress((int) leftPercent);
						rightProgress.setProgress(100 - leftProgress.getProgress());
						stopAnimation();
					}
				}
			});

		}

	}
}
