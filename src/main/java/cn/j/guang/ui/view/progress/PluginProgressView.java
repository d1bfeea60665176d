/*
 * Draws a progress bar: a background drawable over the whole view, with a foreground drawable
 * whose right edge animates toward view width times progress. setProgress cancels the shared
 * 0-to-1 animator, makes the old target the base, computes a new target and restarts it; each
 * frame sets currentWidth and invalidates, and onDraw paints the foreground to lastWidth plus
 * currentWidth.
 */
package cn.j.guang.ui.view.progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.Logger;

public class PluginProgressView extends View {

	/**
	 * Both drawables load from the application context during field initialisation, before any
	 * constructor body runs.
	 */
	private Drawable backDrawable = JcnApplication.getAppContext().getResources().getDrawable(R.drawable.plugin_progress_n);
	private Drawable progressDrawable = JcnApplication.getAppContext().getResources().getDrawable(R.drawable.plugin_progress_f);
	private float progress;
	private float lastWidth;
	private float targetWidth;
	private float distance;
	private float currentWidth;
	private ValueAnimator animator = ValueAnimator.ofFloat(0, 1);


	public PluginProgressView(Context context) {
		super(context);
		initAnimator(context, null);
	}

	public PluginProgressView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAnimator(context, attributeSet);
	}

	public PluginProgressView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initAnimator(context, attributeSet);
	}


	/**
	 * Every constructor calls this, so the view redraws during the animation.
	 */
	public void initAnimator(Context context, AttributeSet attributeSet) {
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				Logger.log("progress", "currentWidth" + currentWidth + "___targetWidth" + targetWidth + "___distance" + distance + "____value" + value);
				// Example: lastWidth 100, targetWidth 300, so distance 200; at fraction 0.5 the
				// bar reaches 200, and at 1 it reaches 300.
				currentWidth = distance * value;
				invalidate();
			}
		});
		animator.setDuration(300);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The setters accept null, and then neither drawable is drawn.
		if (backDrawable != null && progressDrawable != null) {

			backDrawable.setBounds(0, 0, getWidth(), getHeight());
			backDrawable.draw(canvas);
			progressDrawable.setBounds(0, 0, (int) (lastWidth + currentWidth), getHeight());
			progressDrawable.draw(canvas);
		}

	}
	

	public Drawable getDrawableProgress() {
		return progressDrawable;
	}


	public void setDrawableProgress(Drawable drawableProgress) {
		this.progressDrawable = drawableProgress;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// After a cancel, the next frame starts at fraction 0, so an interrupted bar redraws from
		// the old target rather than from where it stopped.
		animator.cancel();
		this.progress = progress;
		// animate from the previous target width to the new one
		lastWidth = targetWidth;
		// Uses the width at call time, which is 0 before layout. Example: width 400 and progress
		// 0.5 give a target of 200.
		targetWidth = getWidth() * progress;
		distance = targetWidth - lastWidth;
		animator.start();
	}

	public Drawable getDrawableBack() {
		return backDrawable;
	}

	public void setDrawableBack(Drawable drawableBack) {
		this.backDrawable = drawableBack;
	}
	
}
