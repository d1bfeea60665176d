/*
 * Shows a bitmap through a matrix the user drags with one finger and scales and rotates with two,
 * drawing with savedMatrix rather than the ImageView's own image matrix. Each gesture starts from
 * startMatrix, which is copied from savedMatrix when a finger goes down. Each move builds a
 * candidate in workMatrix, and savedMatrix takes it only when isOutOfBounds accepts it.
 * setImageWithTransform queues a one-shot scale and translate that onDraw applies once and then
 * clears. captureBitmap renders the current savedMatrix into a view-sized bitmap.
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

public class TouchImageView extends ImageView {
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
		/**第一次按下的时候调用**/
		public void onFirstDown();
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Start at screen size until setViewSize overrides them; isOutOfBounds and captureBitmap
	 * measure against these values.
	 */
	int viewWidth = (int) ScreenUtils.getScreenWidth();
	int viewHeight = (int) ScreenUtils.getScreenHeight();
	/**设置view的宽、高**/
	public void setViewSize(int width ,int height) {
		viewWidth= width;
		viewHeight= height;
	}

	/**设置图片并重置变换矩阵*/
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		// Fresh identity matrices put a new bitmap at the view's top-left, unscaled, and drop any
		// earlier gesture. bitmapChanged arms onFirstDown for the next touch.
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
			// A queued transform is applied to startMatrix in one step. Example: scale 2,2 and dx
			// 100 doubles the bitmap about the origin and then shifts it 100 right.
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

				// Cleared whether or not the result was accepted, so the queued transform runs
				// only once. A rejected one leaves this frame with nothing drawn.
				pendingDx = pendingDy = pendingScaleX = pendingScaleY = 0f;
			}else {
				canvas.save();
				canvas.drawBitmap(bitmap, savedMatrix, null);
				canvas.restore();
			}
		} 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so a second finger matches ACTION_POINTER_DOWN
		// whichever index it has.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			Logger.log("onTouchEvent", "-----------------------" + bitmapChanged);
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
			// Moves are measured from this snapshot and the down point, not added frame by frame.
			// Example: down at (100,100) and move to (130,90) gives a translate of (30,-10) from
			// startMatrix.
			startMatrix.set(savedMatrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = 2;
			// Spacing and angle at the moment the second finger lands are the reference for the
			// whole pinch. The midpoint is fixed here and is not updated during the move.
			initialSpacing = getSpacing(event);
			initialAngle = getRotationAngle(event);
			startMatrix.set(savedMatrix);
			calculateMidPoint(midPoint, event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture. The remaining finger moves nothing until a new
			// ACTION_DOWN.
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 2) {
				workMatrix.set(startMatrix);
				// Example: the spacing goes from 200 to 300 and the angle from 30 to 45 degrees.
				// The image then scales by 1.5 and rotates 15 degrees about the midpoint.
				float scale = getSpacing(event) / initialSpacing;
				float angle = getRotationAngle(event) - initialAngle;
				workMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				workMatrix.postRotate(angle, midPoint.x, midPoint.y);
				outOfBounds = isOutOfBounds();
				if (!outOfBounds) {
					savedMatrix.set(workMatrix);
					invalidate();
				}
			} else if (mode == 1) {
				workMatrix.set(startMatrix);
				workMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
				outOfBounds = isOutOfBounds();
				if (!outOfBounds) {
					savedMatrix.set(workMatrix);
					invalidate();
				}
			}
			break;
		}
		// Returning true consumes every event, so the later MOVE and UP events of the gesture keep
		// arriving here.
		return true;
	}

	/** 图片的四个角全部落在view的同一侧边缘区域时视为越界 **/
	private boolean isOutOfBounds() {
		if (bitmap == null) {
			return true;
		}
		// values[0..5] are the affine part of the matrix. A bitmap corner (x,y) maps to
		// (v0*x+v1*y+v2, v3*x+v4*y+v5).
		float[] values = new float[9];
		workMatrix.getValues(values);
		float topLeftXX = values[0] * 0 + values[1] * 0 + values[2];
		float topLeftYX = values[3] * 0 + values[4] * 0 + values[5];
		float topRightXX = values[0] * bitmap.getWidth() + values[1] * 0 + values[2];
		float topRightYX = values[3] * bitmap.getWidth() + values[4] * 0 + values[5];
		float bottomLeftXX = values[0] * 0 + values[1] * bitmap.getHeight() + values[2];
		float bottomLeftYX = values[3] * 0 + values[4] * bitmap.getHeight() + values[5];
		float bottomRightXX = values[0] * bitmap.getWidth() + values[1] * bitmap.getHeight() + values[2];
		float bottomRightYX = values[3] * bitmap.getWidth() + values[4] * bitmap.getHeight() + values[5];

		float topX = topRightXX - topLeftXX;
		float topY = topRightYX - topLeftYX;
		double sqrt = Math.sqrt(topX * topX + topY * topY);

		// Rejects a matrix only when all four corners sit in the same outer third. Example:
		// viewWidth 1080 gives limits 360 and 720 (integer division), so every corner left of 360
		// counts as out.
		if ((topLeftXX < viewWidth / 3) && (topRightXX < viewWidth / 3) && (bottomLeftXX < viewWidth / 3) && (bottomRightXX < viewWidth / 3)) {
			return true;
		} else if ((topLeftXX > (2 * viewWidth / 3)) && (topRightXX > (2 * viewWidth / 3)) && (bottomLeftXX > (2 * viewWidth / 3))
				&& (bottomRightXX > (2 * viewWidth / 3))) {
			return true;
		} else if ((topLeftYX < viewHeight / 3) && (topRightYX < viewHeight / 3) && (bottomLeftYX < viewHeight / 3) && (bottomRightYX < viewHeight / 3)) {
			return true;
		} else if ((topLeftYX > (2 * viewHeight / 3)) && (topRightYX > (2 * viewHeight / 3)) && (bottomLeftYX > (2 * viewHeight / 3))
				&& (bottomRightYX > (2 * viewHeight / 3))) {
			return true;
		} else {
			return false;
		}
	}

	private float getSpacing(MotionEvent event) {
		// Uses pointer indices 0 and 1. Any further fingers are ignored.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void calculateMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float getRotationAngle(MotionEvent event) {
		double deltaX = event.getX(0) - event.getX(1);
		double deltaY = event.getY(0) - event.getY(1);
		// atan2 gives -180 to 180 degrees. The difference from initialAngle is the rotation.
		double radian = Math.atan2(deltaY, deltaX);
		return (float) Math.toDegrees(radian);
	}
	
	public Bitmap captureBitmap(){
	    if (bitmap != null) {
        // The output has the view's size, so the result is cropped to it: anything the matrix
        // places beyond the view's edges is lost, and uncovered pixels stay transparent.
        Bitmap outBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        if (outBitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(bitmap, savedMatrix, null);
        canvas.save();
        canvas.restore();
        return outBitmap;
	    }
	    return null;
	}
}
