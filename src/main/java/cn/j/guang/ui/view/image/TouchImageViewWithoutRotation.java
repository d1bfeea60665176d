/*
 * Shows a bitmap through a matrix the user drags with one finger and scales, without rotation,
 * with two, and reports each finished gesture to a TouchCallback. Drags are checked by
 * isOutOfBounds before savedMatrix takes them. Pinch scales are not checked, and changes within 1%
 * of the starting spacing are skipped. onTranslate carries the drag offset when the drag ends or
 * turns into a pinch. onScale carries the final scale and pivot when a finger lifts during a
 * pinch. Drawing, queued transforms and captureBitmap work as in the rotating variant.
 */
package cn.j.guang.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;

public class TouchImageViewWithoutRotation extends ImageView {
	float downX = 0, downY = 0;
	PointF lastTouch = new PointF();
	PointF midPoint = new PointF();
	float initialSpacing = 1f;
	float initialAngle = 0f;
	Matrix savedMatrix = new Matrix();
	Matrix workMatrix = new Matrix();// 进行变化的矩阵
	Matrix startMatrix = new Matrix();
	Bitmap bitmap;
	/** 0 :没有触摸图片, 1:有一个手指触摸图片, 2:有两个手指触摸图片 **/
	int mode = 0;

	boolean outOfBounds = false;

	public interface TouchCallback {
		/** 第一次按下的时候调用 **/
		public void onFirstDown();

		/** 平移 **/
		public void onTranslate(float translateX, float translateY);

		/** 缩放 **/
		public void onScale(float scale, float px, float py);
	}

	public TouchImageViewWithoutRotation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Screen size until setViewSize overrides it; the quarter margins in isOutOfBounds derive from
	 * these values.
	 */
	int viewWidth = (int) ScreenUtils.getScreenWidth();
	int viewHeight = (int) ScreenUtils.getScreenHeight();

	/** 设置view的宽、高 **/
	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/** 设置图片并重置变换矩阵 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		// Identity matrices place a new bitmap at the top-left and drop any earlier gesture.
		// bitmapChanged arms onFirstDown.
		savedMatrix = new Matrix();
		workMatrix = new Matrix();
		startMatrix = new Matrix();
		bitmapChanged = true;
	}

	private boolean bitmapChanged;
	private TouchCallback callback;

	public void setImageWithCallback(Bitmap bm, TouchCallback callback) {
		setImageBitmap(bm);
		this.callback = callback;
	}

	/** 下次绘制时应用的平移和缩放 **/
	float pendingDx;
	float pendingDy;

	float pendingScaleX;
	float pendingScaleY;

	public void setImageWithTransform(Bitmap bm, float pendingDx, float pendingDy, float pendingScaleX, float pendingScaleY, TouchCallback callback) {
		setImageBitmap(bm);
		this.pendingDx = pendingDx;
		this.pendingDy = pendingDy;
		this.pendingScaleX = pendingScaleX;
		this.pendingScaleY = pendingScaleY;
		this.callback = callback;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			if (pendingDx != 0 || pendingDy != 0 || pendingScaleY != 0 || pendingScaleX != 0) {

				workMatrix.set(startMatrix);
				workMatrix.postScale(pendingScaleX, pendingScaleY);
				workMatrix.postTranslate(pendingDx, pendingDy);
				outOfBounds = isOutOfBounds();
				if (!outOfBounds) {
					savedMatrix.set(workMatrix);
					canvas.save();
					canvas.drawBitmap(bitmap, savedMatrix, null);
					canvas.restore();
				}

				// Reset after one use, so the queued transform is never applied twice.
				pendingDx = pendingDy = pendingScaleX = pendingScaleY = 0f;
			} else {
				canvas.save();
				canvas.drawBitmap(bitmap, savedMatrix, null);
				canvas.restore();
			}
		}
	}

	/** 本次单指拖动的平移量 **/
	private float accumulatedDx = 0f;
	/**
	 * Reset on every ACTION_DOWN. They change only when a drag step is accepted, so the reported
	 * offset matches what is drawn.
	 */
	private float accumulatedDy = 0f;

	/**
	 * 缩放值
	 */

	private float pendingScale = 0f;

	/**
	 * 缩放基准点
	 */
	private float pivotX = 0f;

	/**
	 * Together with pendingScale, holds the pinch result passed to onScale when a finger lifts.
	 */
	private float pivotY = 0f;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (bitmapChanged) {
				bitmapChanged = false;
				Logger.log("onTouchEvent", "应该统计这次ACTION_DOWN " + (callback == null));
				if (callback != null) {
					callback.onFirstDown();
				}
			}
			mode = 1;
			downX = event.getX();
			downY = event.getY();
			startMatrix.set(savedMatrix);
			accumulatedDx = 0;
			accumulatedDy = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger during a drag first reports the drag so far, so the drag is not lost
			// when the mode switches.
			if (mode == 1) {
				if (callback != null) {
					callback.onTranslate(accumulatedDx, accumulatedDy);
				}
			}
			mode = 2;
			initialSpacing = getSpacing(event);
			startMatrix.set(savedMatrix);
			calculateMidPoint(midPoint, event);
			// Starts at 1, so a pinch that never passes the threshold reports scale 1 at the first
			// midpoint.
			pendingScale = 1;
			pivotX = midPoint.x;
			pivotY = midPoint.y;
			break;
		case MotionEvent.ACTION_POINTER_UP:// 多点触摸松开
			if (mode == 2) {
				if (callback != null) {
					callback.onScale(pendingScale, pivotX, pivotY);
				}
			}
			// After this, mode is no longer 1, so the final ACTION_UP of a pinch does not also
			// report a translate.
			mode = 0;
			break;
		case MotionEvent.ACTION_UP:
			// mode is left as is here, and the next ACTION_DOWN sets it again.
			if (mode == 1) {
				if (callback != null) {
					callback.onTranslate(accumulatedDx, accumulatedDy);
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 2) {
				// Scale is taken against the spacing at pinch start, not the last frame. Example:
				// 200 to 201 gives 1.005 and is skipped, and 200 to 260 gives 1.3.
				float scale = getSpacing(event) / initialSpacing;
				double temp = scale;
				// 缩放变化太小时忽略
				if (temp > 0.99 && temp < 1.01) {
					break;
				}
				workMatrix.set(startMatrix);
				workMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

				// The total scale of this pinch relative to startMatrix, not a per-frame step.
				pendingScale = scale;
				pivotX = midPoint.x;
				pivotY = midPoint.y;
				savedMatrix.set(workMatrix);
				invalidate();

			} else if (mode == 1) {
				workMatrix.set(startMatrix);
				workMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
				outOfBounds = isOutOfBounds();
				if (!outOfBounds) {
					// Offset from the down point, not from the previous move.
					accumulatedDx = event.getX() - downX;
					accumulatedDy = event.getY() - downY;
					savedMatrix.set(workMatrix);
					invalidate();
				}
			}
			break;
		}
		return true;
	}

	/** 图片的四个角全部落在view的同一侧边缘区域时视为越界 **/
	private boolean isOutOfBounds() {
		if (bitmap == null) {
			return true;
		}
		float[] values = new float[9];
		workMatrix.getValues(values);
		// Zero terms are dropped; corner (x,y) maps to (v0*x+v1*y+v2, v3*x+v4*y+v5).
		float topLeftXX = values[2];
		float topLeftYX = values[5];
		float topRightXX = values[0] * bitmap.getWidth() + values[2];
		float topRightYX = values[3] * bitmap.getWidth() + values[5];
		float bottomLeftXX = values[1] * bitmap.getHeight() + values[2];
		float bottomLeftYX = values[4] * bitmap.getHeight() + values[5];
		float bottomRightXX = values[0] * bitmap.getWidth() + values[1] * bitmap.getHeight() + values[2];
		float bottomRightYX = values[3] * bitmap.getWidth() + values[4] * bitmap.getHeight() + values[5];

		// 最小可见距离
		int minVisibleLength = viewWidth / 4;
		int minVisibleHeight = viewHeight / 4;
		// Rejects only when all four corners lie in the same quarter-wide edge band. Example:
		// viewWidth 1080 gives 270 and 810, so every corner right of 810 counts as out.
		if ((topLeftXX < minVisibleLength) && (topRightXX < minVisibleLength) && (bottomLeftXX < minVisibleLength) && (bottomRightXX < minVisibleLength)) {
			return true;
		} else if ((topLeftXX > (viewWidth - minVisibleLength)) && (topRightXX > (viewWidth - minVisibleLength))
				&& (bottomLeftXX > (viewWidth - minVisibleLength)) && (bottomRightXX > (viewWidth - minVisibleLength))) {
			return true;
		} else if ((topLeftYX < minVisibleHeight) && (topRightYX < minVisibleHeight) && (bottomLeftYX < minVisibleHeight) && (bottomRightYX < minVisibleHeight)) {
			return true;
		} else if ((topLeftYX > (viewHeight - minVisibleHeight)) && (topRightYX > (viewHeight - minVisibleHeight))
				&& (bottomLeftYX > (viewHeight - minVisibleHeight)) && (bottomRightYX > (viewHeight - minVisibleHeight))) {
			return true;
		} else {
			return false;
		}
	}

	private float getSpacing(MotionEvent event) {
		// Only pointer indices 0 and 1 are measured.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void calculateMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public Bitmap captureBitmap() {
		if (bitmap != null) {
			// The result has the view's size, so anything past the view's edges is cropped and
			// uncovered pixels stay transparent. It returns null when no bitmap is set.
			Bitmap outBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outBitmap);
			canvas.drawBitmap(bitmap, savedMatrix, null);
			canvas.save();
			canvas.restore();
			return outBitmap;
		}
		return null;
	}
}
