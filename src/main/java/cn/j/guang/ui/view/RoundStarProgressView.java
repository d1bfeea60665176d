/*
 * A round record button: a long press, once the API level and microphone checks pass and a
 * listener is set, sets recording, calls onRecordStart and runs a 10-second linear animation that
 * sweeps a progress arc clockwise from the top with a thumb bitmap at its tip. Lifting or
 * cancelling the touch, or the animation reaching its end, clears recording and calls onRecordEnd.
 * The recording flag is shared by the touch handlers, the animator listener and draw, which uses
 * it to choose between the progress ring and the idle ring around starBitmap.
 */
package cn.j.guang.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ToastUtils;

public class RoundStarProgressView extends View implements View.OnLongClickListener {

	private Paint trackPaint, progressPaint;
	private int strokeWidth;
	private int trackColor, progressColor;

	private Bitmap starBitmap, dimBitmap, thumbBitmap;

	private int progressAngle;

	private ValueAnimator progressAnimator;

	private boolean recording = false;
	private OnRecordListener recordListener;

	public RoundStarProgressView(Context context) {
		super(context);

		initViews();
	}

	public RoundStarProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public RoundStarProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	private void initViews() {
		strokeWidth = ScreenUtils.dpToPx(4.0F);
		trackColor = Color.parseColor("#7FFFFFFF");
		progressColor = Color.parseColor("#fd589f");

		trackPaint = new Paint();
		trackPaint.reset();
		trackPaint.setColor(trackColor);
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeWidth(strokeWidth);
		trackPaint.setStyle(Paint.Style.STROKE);

		progressPaint = new Paint();
		progressPaint.reset();
		progressPaint.setColor(progressColor);
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStyle(Paint.Style.STROKE);

		setupAnimator();

		Resources res = getContext().getResources();
		dimBitmap = BitmapFactory.decodeResource(res, R.drawable.ltj_mj_sy_cs_dj);
		starBitmap = BitmapFactory.decodeResource(res, R.drawable.ltj_mj_sy_cs);
		thumbBitmap = BitmapFactory.decodeResource(res, R.drawable.ltj_mj_sy_csbk_gx);

		setOnLongClickListener(this);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// draw progress
		int offset = 0 + strokeWidth + strokeWidth / 2;
		// The oval is inset 1.5 stroke widths from each edge, e.g. a 12 px stroke gives an 18 px
		// inset, leaving one stroke width of space outside the ring.
		RectF oval = new RectF(offset, offset, getWidth() - offset, getHeight() - offset);
		if (recording) {
			// Both the horizontal and the vertical offset come from the width, so the bitmap is
			// centred only when the view is as tall as it is wide.
			int starOffset = (getWidth() - dimBitmap.getWidth()) / 2;
			canvas.drawArc(oval, 0, 360, false, trackPaint);
			// The sweep starts at 270°, the top of the oval, and positive sweep angles run
			// clockwise on screen.
			canvas.drawArc(oval, 270, progressAngle, false, progressPaint);
			canvas.drawBitmap(dimBitmap, starOffset, starOffset, null);

			// place the thumb at the end of the progress arc
			double radians;
			double radius, w;
			int diff, posX, posY;
			// cos(-radians) and sin(-radians) are the cosine and sine of (progressAngle - 90)°: at
			// 0 the thumb sits at the top (centre minus radius in y), at 90 at the right, matching
			// the arc that starts at 270°. radius repeats the oval's 1.5-stroke inset, so the
			// thumb is centred on the stroke.
			radians = -(progressAngle - 90) / 180.0 * Math.PI;
			diff = getWidth() / 2;
			radius = diff - strokeWidth - strokeWidth / 2;
			w = diff + Math.cos(-radians) * radius;
			posX = (int) (w - thumbBitmap.getWidth() / 2);
			w = diff + Math.sin(-radians) * radius;
			posY = (int) (w - thumbBitmap.getHeight() / 2);
			canvas.drawBitmap(thumbBitmap, posX, posY, null);
		} else {
			int starOffset = (getWidth() - starBitmap.getWidth()) / 2;
			canvas.drawBitmap(starBitmap, starOffset, starOffset, null);
			// The ring is grown 0.75 stroke widths past the bitmap on each side: with a 12 px
			// stroke its left/top edge is starOffset - 9 and its right/bottom edge starOffset + 9
			// + bitmap size.
			starOffset = starOffset - strokeWidth + strokeWidth / 4;
			offset = starOffset + 2 * (strokeWidth - strokeWidth / 4);
			oval = new RectF(starOffset, starOffset, offset + starBitmap.getWidth(), offset + starBitmap.getHeight());
			canvas.drawArc(oval, 0, 360, false, trackPaint);
		}
	}

	private void setProgress(float animatedValue) {
		// Maps the animation fraction 0..1 to whole degrees, rounding half up, e.g. 0.5 gives
		// 180.5 and then 180; invalidate redraws the arc.
		progressAngle = (int) (animatedValue * 360 + 0.5);
		invalidate();
	}

	public void setOnRecordListener(OnRecordListener onRecordListener) {
		recordListener = onRecordListener;
	}

	private void setupAnimator() {
		progressAnimator = ValueAnimator.ofFloat(0, 1);
		progressAnimator.setInterpolator(new LinearInterpolator());
		// 10 000 ms, so with the linear interpolator the arc grows 36° per second.
		progressAnimator.setDuration(1 * 10000);
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				setProgress(value);
			}
		});
		progressAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The recording check keeps an end already reported by onTouchEvent from being
				// reported again, since cancelling the animator in stopProgress also delivers
				// onAnimationEnd.
				if (recordListener != null
						&& recording) {
					recording = false;
					recordListener.onRecordEnd();
				}
			}
		});
	}

	public void startProgress() {
		progressAnimator.start();
	}

	public void stopProgress() {
		progressAnimator.cancel();
	}

	@Override
	public boolean onLongClick(View v) {
		// Every path returns true, so the long press is consumed even when recording does not
		// start.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// 安卓4.3以上才支持
			ToastUtils.showToast(getContext(), getContext().getString(R.string.android_not_support));
			return true;
		}
		if (!com.media.recorder.CameraSupport.isMicAvailable()) {
			ToastUtils.showToast(getContext(), getContext().getString(R.string.mic_unuse));
			return true;
		}
		if (recordListener != null
				&& !recording) {
			recording = true;
			recordListener.onRecordStart();
			startProgress();
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (recording) {
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_UP)
				if (recordListener != null) {
					// recording is cleared before stopProgress so the cancelled animator's end
					// callback skips its own onRecordEnd; invalidate then redraws the idle state.
					// With no listener, the event falls through to the default handling.
					recording = false;
					recordListener.onRecordEnd();
					stopProgress();
					invalidate();

					return true;
				}
		}
		return super.onTouchEvent(event);
	}

	public interface OnRecordListener {
		void onRecordStart();

		void onRecordEnd();
	}
}
