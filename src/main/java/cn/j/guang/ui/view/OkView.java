package cn.j.guang.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Reveals a bitmap from left to right. An animator runs from 0 to 1 over 900 ms, and each frame
 * sets drawWidth to that fraction of the bitmap's width and redraws. onDraw then copies only the
 * leftmost drawWidth columns to the same place. setBitmap must be called before the animation runs
 * or the view draws. The end listener fires when the reveal finishes.
 */
public class OkView extends View {

	private ValueAnimator animator;
	private Bitmap bitmap;
	private int drawWidth;
	private OnAnimEndListener animEndListener;
	public OkView(Context context) {
		super(context);
		animator = ValueAnimator.ofFloat(0f, 1f);
		initAnimator();
	}

	public OkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		animator = ValueAnimator.ofFloat(0f, 1f);
		initAnimator();
	}

	public OkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		animator = ValueAnimator.ofFloat(0f, 1f);
		initAnimator();
	}
	
	public void setOkViewAnimEndListener(OnAnimEndListener listener) {
		this.animEndListener = listener;
	}
	public void initAnimator() {
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				// For a 120-pixel-wide bitmap, a value of 0.5 gives a drawWidth of 60, so the left
				// half is drawn.
				float width = value * (float)bitmap.getWidth();
				drawWidth = (int) width;
				
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(animEndListener != null){
					animEndListener.onAnimEnd();
				}
			}
		});
		animator.setDuration(900);
	}
	
	public void setBitmap(Bitmap bm) {
		this.bitmap = bm;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect src = new Rect(0, 0, drawWidth, bitmap.getHeight());
		Rect dst = new Rect(0, 0, drawWidth, bitmap.getHeight());
		canvas.drawBitmap(bitmap, src, dst, null);
	}

	/**
	 * The reveal starts whenever this is called while the view is not currently visible. The check
	 * reads the old visibility before super applies the new value.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(getVisibility() != View.VISIBLE){
			animator.start();
		}
		super.setVisibility(visibility);
	}
	
	public interface OnAnimEndListener{
		public void onAnimEnd();
	}
}
