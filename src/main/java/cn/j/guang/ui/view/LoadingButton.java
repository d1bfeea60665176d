/*
 * A loading button built from inflated XML children: a rotating layer, a text label and an OkView.
 * startLoading spins the rotating layer and cycles the label through one to three dots.
 * showSuccess stops both animations, hides the label and shows the OkView, which starts its own
 * reveal animation.
 */
package cn.j.guang.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;

public class LoadingButton extends RelativeLayout {

	public OkView okView;
	private ValueAnimator dotsAnimator;
	private TextView textView;
	private View rotateView;
	private RotateAnimation rotateAnimation;
	private ObjectAnimator scaleAnimator;

	public LoadingButton(Context context) {
		super(context);
	}

	public LoadingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * All child lookups and animator setup happen here. The button therefore has to be inflated
	 * from XML holding these ids before startLoading, showSuccess or the rotate methods are
	 * called.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textView = (TextView) findViewById(R.id.layer_text);
		okView = (OkView) findViewById(R.id.layer_success);
		rotateView = findViewById(R.id.layer_rotate);
		okView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ltj_bs_duihao));
		// Spins from 0 to 359 degrees about the view's centre every 2 seconds at constant speed,
		// repeating forever. setAnimation only attaches it; startLoading starts it.
		rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(2000);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateView.setAnimation(rotateAnimation);

		okView.setPivotX(0f);
		okView.setPivotY(0f);
		scaleAnimator = ObjectAnimator.ofFloat(okView, "scaleX", new float[] { 0f, 1 });
		scaleAnimator.setDuration(1000);
		scaleAnimator.setRepeatCount(1);
		scaleAnimator.setRepeatMode(ValueAnimator.RESTART);

		// Counts 0 to 3 every second, repeating. A value of 0 leaves the text unchanged, so the
		// label steps through one, two and three dots.
		dotsAnimator = ValueAnimator.ofInt(0, 3);
		dotsAnimator.setDuration(1000);
		dotsAnimator.setRepeatCount(ValueAnimator.INFINITE);
		dotsAnimator.setRepeatMode(ValueAnimator.RESTART);
		dotsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				if (value == 1) {
					textView.setText("检测中.  ");
				} else if (value == 2) {
					textView.setText("检测中.. ");
				} else if (value == 3) {
					textView.setText("检测中...");
				}
			}
		});
	}

	public void setOkViewAnimEndListener(OkView.OnAnimEndListener listener) {
		if (okView != null) {
			okView.setOkViewAnimEndListener(listener);
		}
	}

	public void startLoading() {
		rotateAnimation.start();
		dotsAnimator.start();
		textView.setVisibility(View.VISIBLE);
		okView.setVisibility(View.GONE);
	}
	
	/**
	 * Same as startLoading except that the OkView's visibility is left unchanged.
	 */
	public void restartLoading(){
		rotateAnimation.start();
		dotsAnimator.start();
		textView.setVisibility(View.VISIBLE);
	}

	public void showSuccess() {
		rotateAnimation.cancel();
		dotsAnimator.cancel();
		textView.setVisibility(View.GONE);
		okView.setVisibility(View.VISIBLE);
	}

	public void startRotate() {
		rotateAnimation.start();
	}

	public void stopRotate() {
		rotateAnimation.cancel();
	}
}
