/*
 * Lets the user drag and pinch a bitmap with matrices built by hand, and reports each gesture's
 * result to a GestureListener. onTouchEvent moves a mode between 0 (none), 1 (one finger) and 2
 * (two fingers). Each gesture copies savedMatrix into startMatrix, rebuilds workMatrix from that
 * copy on every move, and commits the result back to savedMatrix before invalidating. onDraw
 * paints the bitmap with savedMatrix itself. A drag step is dropped when isOutOfBounds finds the
 * whole image beyond a quarter-screen margin.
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

/**
 * @description: 这是一个 在没有可以真实缩放的控件的情况下模拟 实现图片点击缩放效果的View
 */
public class TouchImageViewWithoutScalesmall extends ImageView {
    Bitmap bitmap;

    float transX;

    float transY;

    float scaleX;

    float scaleY;

    /**
     * Finger position at ACTION_DOWN; each drag offset is measured from here rather than from the
     * previous move.
     */
    float startX = 0f;


    float startY = 0f;

    PointF startPoint = new PointF();

    // 两个触摸点的中点
    PointF midPoint = new PointF();

    /**
     * Finger distance at ACTION_POINTER_DOWN; during a pinch the scale is the current distance
     * divided by this one.
     */
    float startSpacing = 1f;

    float baseScale = 0f;

    // 记录图片在矩阵上的各项数值，保存起来，缩放和移动都是基于此进行改变
    Matrix savedMatrix = new Matrix();
    // 记录当前状态的Matrix
    Matrix workMatrix = new Matrix();
    // 起始时记录Matrix

    Matrix startMatrix = new Matrix();

    // 0标记为没有触摸
    int touchMode = 0;

    // 标记是否超出了边界
    boolean outOfBounds = false;

    // 拖动回调参数
    private float dragDeltaX = 0f;
    /**
     * Holds the last in-bounds drag offset, which onDragEnd receives.
     */
    private float dragDeltaY = 0f;

    // 缩放回调参数
    private float scaleFactor = 0f;
    /**
     * Pivot reported with the scale factor; it stays at the midpoint fixed when the second finger
     * went down.
     */
    private float pivotX = 0f;
    private float pivotY = 0f;


    /**
     * Set again by setImageBitmap, so the first ACTION_DOWN on each new bitmap fires onFirstTouch
     * exactly once.
     */
    private boolean firstTouch;

    private GestureListener listener;

    // 屏幕数据
    int screenWidth = (int) ScreenUtils.getScreenWidth();

    /**
     * The bounds test uses the screen size rather than the view size.
     */
    int screenHeight = (int) ScreenUtils.getScreenHeight();

    public TouchImageViewWithoutScalesmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.bitmap = bm;

        // 初始化各个Matix
        savedMatrix = new Matrix();
        // Fresh matrices drop the previous bitmap's pan and zoom, so the new bitmap starts
        // untransformed at the view's top-left.
        workMatrix = new Matrix();
        startMatrix = new Matrix();

        firstTouch = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // super.onDraw is never called, so only this method's own drawBitmap paints anything.
        if(bitmap == null){
            return;
        }

        // 如果没有数据改变

        if (transX == 0 && transY == 0 && scaleY == 0 && scaleX == 0) {
            canvas.save();
            canvas.drawBitmap(bitmap, savedMatrix, null);
            canvas.restore();
        } else {
            // Pending values are applied to startMatrix, scaling about the origin and then
            // translating; the result is kept and drawn only when in bounds.
            workMatrix.set(startMatrix);
            workMatrix.postScale(scaleX, scaleY);
            workMatrix.postTranslate(transX, transY);

            outOfBounds = isOutOfBounds();
            if (!outOfBounds) {
                savedMatrix.set(workMatrix);
                canvas.save();
                canvas.drawBitmap(bitmap, savedMatrix, null);
                canvas.restore();
            }

            // The pending values are cleared whether or not the result was accepted, so each is
            // used at most once.
            transY = 0;
            transX = 0;
            scaleY = 0;
            scaleX = 0;

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        // Masking drops the pointer index, so secondary-finger events match POINTER_DOWN and
        // POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                if (firstTouch) {
                    firstTouch = false;
                    Logger.log("onTouchEvent", "应该统计这次ACTION_DOWN " + (listener == null));
                    if (listener != null) {
                        listener.onFirstTouch();
                    }
                }

                touchMode = 1;
                startX = event.getX();
                startY = event.getY();
                // This snapshot is the base for every move in the gesture, so offsets are never
                // added on top of one another.
                startMatrix.set(savedMatrix);

                // 这里初始化一下 增量
                dragDeltaX = 0f;
                // A tap with no accepted move then reports a drag of zero.
                dragDeltaY = 0f;

                break;
            case MotionEvent.ACTION_UP:
                // Only a gesture still in one-finger mode reports a drag end; after a pinch the
                // mode is 0 and nothing is reported.
                if (touchMode == 1) {
                    if (listener != null) {
                        listener.onDragEnd(dragDeltaX, dragDeltaY);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:

                if (touchMode == 2) {
                    if (listener != null) {
                        listener.onScaleEnd(scaleFactor, pivotX, pivotY);
                    }
                }
                // Lifting either finger ends the gesture; the finger left on screen does nothing
                // until a new ACTION_DOWN.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger first ends any drag, reporting its offset, before switching to
                // pinch mode.
                if (touchMode == 1) {
                    if (listener != null) {
                        listener.onDragEnd(dragDeltaX, dragDeltaY);
                    }
                }

                touchMode = 2;
                // spacing and midPoint read pointers 0 and 1; a POINTER_DOWN event always has at
                // least two.
                startSpacing = spacing(event);
                startMatrix.set(savedMatrix);
                midPoint(midPoint, event);

                // 这里初始化 缩放系数为什么值 不要为0 会缩放到没有导致bitmap为空
                scaleFactor = 1f;
                pivotX = midPoint.x;
                pivotY = midPoint.y;

                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 2) {

                    float endSpacing = spacing(event);
                    float scaleX = endSpacing / startSpacing;
                    double ratio = scaleX;
                    // Ratios within 1% of 1 are ignored; for example, fingers going from 200 to
                    // 201 px apart give 1.005 and change nothing.
                    if(ratio > 0.99 && ratio < 1.01){
                        break;
                    }


                    // Scaling starts from startMatrix about the fixed midpoint, so 1.5 means 1.5
                    // times the size at pinch start; no bounds test runs here.
                    workMatrix.set(startMatrix);
                    workMatrix.postScale(scaleX, scaleX, midPoint.x, midPoint.y);

                    // 记录 缩放信息
                    scaleFactor = scaleX;
                    pivotX = midPoint.x;
                    pivotY = midPoint.y;
                    savedMatrix.set(workMatrix);
                    invalidate();
                } else if (touchMode == 1) {
                    // The offset is the total since ACTION_DOWN. A step that would push the image
                    // out is skipped, which leaves the last accepted position and offset.
                    workMatrix.set(startMatrix);
                    workMatrix.postTranslate(event.getX() - startX, event.getY() - startY);

                    outOfBounds = isOutOfBounds();
                    if (!outOfBounds) {
                        // 记录这次拖动的增量
                        dragDeltaX = event.getX() - startX;
                        dragDeltaY = event.getY() - startY;


                        savedMatrix.set(workMatrix);
                        invalidate();
                    }
                }
                break;
        }

        // Consuming every event keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * Maps the bitmap's four corners through workMatrix. Returns true when there is no bitmap, or
     * when all four corners lie past the same edge of a box inset by a quarter of the screen on
     * each side.
     */
    private boolean isOutOfBounds(){
        if(bitmap == null){
            return true;
        }
        // 将matix 分解
        float[] values = new float[9];
        workMatrix.getValues(values);

        //  图片4个点的坐标
        float x0 = values[2];
        float y0 = values[5];
        // Indices 0, 1, 3 and 4 hold scale and skew, and 2 and 5 hold the translation. Each corner
        // is therefore the translation plus the matrix applied to (width, 0), (0, height) or
        // (width, height).
        float x1 = values[2] + values[0] * bitmap.getWidth();
        float y1 = values[5] + values[3] * bitmap.getWidth();
        float x2 = values[2] + values[1] * bitmap.getHeight();
        float y2 = values[5] + values[4] * bitmap.getHeight();
        float x3 = values[2] + values[0] * bitmap.getWidth() + values[1] * bitmap.getHeight();
        float y3 = values[5] + values[3] * bitmap.getWidth() + values[4] * bitmap.getHeight();

        // 这里只做了一个 1/4的范围
        float leftBound = screenWidth / 4;
        // Example: a screen 1080 px wide gives a left bound of 270 and a right bound of 810.
        float rightBound = screenWidth - leftBound;
        float topBound = screenHeight / 4;
        float bottomBound = screenHeight - topBound;
        if (((x0 < leftBound && x1 < leftBound && x2 < leftBound && x3 < leftBound) ||
                (x0 > rightBound && x1 > rightBound && x2 > rightBound && x3 > rightBound))
                ||
                ((y0 < topBound && y1 < topBound && y2 < topBound && y3 < topBound) ||
                        (y0 > bottomBound && y1 > bottomBound && y2 > bottomBound && y3 > bottomBound))
                ) {
            return true;
        } else {
            return false;
        }
    }

    private float spacing(MotionEvent e) {
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        // The straight-line distance between the first two pointers is the pinch size.
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF p, MotionEvent e) {
        float x = e.getX(0) + e.getX(1);
        float y = e.getY(0) + e.getY(1);
        p.set(x / 2, y / 2);
    }

    /**
     * 定义一个接口，用于回调
     *
     */
    public interface GestureListener {

        /**
         * Called on the first ACTION_DOWN after each setImageBitmap.
         */
        void onFirstTouch();


        // 拖动结束 回调
        void onDragEnd(float dragDeltaX, float dragDeltaY);

        // 缩放结束回调
        void onScaleEnd(float scaleFactor, float pivotX, float pivotY);
    }

}
