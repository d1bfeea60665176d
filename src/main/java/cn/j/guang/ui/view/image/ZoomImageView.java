/*
 * Draws one bitmap itself and lets the user pan it with one finger and pinch it between its fit
 * scale and four times that scale. onTouchEvent only records input and sets displayMode, then
 * invalidates. onDraw picks the drawing routine from displayMode, and each routine rebuilds
 * drawMatrix and stores the image's on-screen left, top, width and height. The next step and
 * getBitmapLocation both build on those stored values. A new bitmap clears fitted, which forces a
 * fit draw that resets the scale.
 */
package cn.j.guang.ui.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View {


    private Bitmap sourceBitmap;


    /**
     * Spacing ratio of the last accepted pinch step; drawScaled uses it to move the image edges
     * around the midpoint.
     */
    private float zoomRatio;


    /**
     * Finger movement since the previous move event, added once to the image position by
     * drawDragged.
     */
    private float dragX, dragY;


    /**
     * The pinch code keeps this between fitScale and 4*fitScale.
     */
    private float scale;


    /**
     * Set only in onLayout when the bounds changed, and 0 before the first layout.
     */
    private int viewWidth, viewHeight;


    private float midX, midY;


    /**
     * Set by drawFit: 1 when the bitmap already fits, otherwise the ratio that makes the
     * overflowing side fit.
     */
    private float fitScale;


    /**
     * Size as last drawn; drawScaled decides from it whether to centre or to scale around the
     * midpoint.
     */
    private float imageWidth, imageHeight;


    /**
     * Top-left corner in view pixels as last drawn; the scale and drag steps start from it.
     */
    private float imageLeft, imageTop;

    // 1 适配 2 放大 3 缩小 4 拖动
    private int displayMode;


    /**
     * False until drawFit has run for the current bitmap; while false, onDraw forces fit mode.
     */
    private boolean fitted;


    private Matrix drawMatrix = new Matrix();


    // -1 表示没有记录
    private float lastTouchX = -1, lastTouchY = -1;


    /**
     * Finger distance at the last accepted pinch step, or at the moment the second finger went
     * down.
     */
    private double lastSpacing;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayMode = 1;
        fitted = false;
    }


    public void setImageBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        // The next draw fits the new bitmap and resets scale and position.
        fitted = false;
        invalidate();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 以触摸点的数量 分情况处理
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
                // At POINTER_UP the count still includes the lifting finger, so 2 means one finger
                // remains. Its next move starts a fresh drag instead of jumping by the distance
                // between fingers.
                if (event.getPointerCount() == 2) {
                    lastTouchX = -1;
                    lastTouchY = -1;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Records the starting distance only when exactly two fingers are down.
                if (event.getPointerCount() == 2) {
                    lastSpacing = spacing(event);
                }
                break;
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_UP:
                // -1 means there is no previous point, so the next one-finger move starts from its
                // own position with a delta of zero.
                lastTouchX = -1;
                lastTouchY = -1;
                break;
            case MotionEvent.ACTION_MOVE:


                // 单指拖动
                if (event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    // On the first move of a drag, the last point equals the current one, so the
                    // first delta is zero.
                    if (lastTouchX == -1 && lastTouchY == -1) {
                        lastTouchX = x;
                        lastTouchY = y;
                    }

                    // Drag mode keeps the current scale and changes only the position.
                    displayMode = 4;
                    dragX = x - lastTouchX;
                    dragY = y - lastTouchY;
                    invalidate();
                    lastTouchX = x;
                    lastTouchY = y;


                } // 双指缩放
                else if (event.getPointerCount() == 2) {
                    computeMidPoint(event);

                    double spacing = spacing(event);
                    // Compared with the distance at the last accepted step: growing means zoom in
                    // (2), otherwise zoom out (3).
                    if (spacing > lastSpacing) {
                        //放大
                        displayMode = 2;
                    } else {
                        // 缩小
                        displayMode = 3;
                    }

                    // A step applies only while there is room in its direction; otherwise
                    // lastSpacing is kept, so later ratios measure from the last accepted
                    // distance.
                    if((displayMode == 2 && scale < 4*fitScale)||
                            (displayMode == 3 && scale > fitScale)) {
                        zoomRatio = (float) (spacing / lastSpacing);

                        scale *= zoomRatio;
                        // Example: fitScale 0.5 allows 0.5 to 2.0, so 1.8 times a ratio of 1.25
                        // gives 2.25, which is clamped to 2.0.
                        if (scale > 4*fitScale) {
                            scale = 4*fitScale;
                        } else  if (scale < fitScale) {
                            scale = fitScale;
                        }


                        invalidate();
                        lastSpacing = spacing;
                    }
                }
                break;
        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (sourceBitmap == null) {
            return;
        }
        // Any pending mode is overridden until this bitmap has been fitted once.
        if (fitted == false) {
            displayMode = 1;
        }

        switch (displayMode) {
            case 1:
                drawFit(canvas);
                fitted = true;
                break;
            case 2:
            case 3:
                drawScaled(canvas);
                break;
            case 4:
                drawDragged(canvas);
                break;
            default:
                canvas.drawBitmap(sourceBitmap, drawMatrix, null);
        }
    }


    private void drawScaled(Canvas canvas) {
        drawMatrix.reset();
        // The scale comes from the bitmap's own size each time, not from the previous matrix.
        drawMatrix.postScale(scale, scale);
        float newWidth = sourceBitmap.getWidth() * scale;
        float newHeight = sourceBitmap.getHeight() * scale;
        float currX = 0, currY = 0;

        // Uses the previous frame's width. A narrower image is centred; otherwise the left edge
        // scales around the midpoint, x' = x*r + mid*(1-r). Example: left -100, midpoint 500 and
        // ratio 1.2 give -220. The result is then clamped so no gap shows at either side.
        if (imageWidth < viewWidth) {
            currX = (viewWidth - newWidth) / 2;
        } else {
            currX = imageLeft * zoomRatio + midX * (1 - zoomRatio);
            if (currX > 0) {
                currX = 0;
            } else if (viewWidth - currX > newWidth) {
                currX = viewWidth - newWidth;
            }
        }
        if (imageHeight < viewHeight) {
            currY = (viewHeight - newHeight) / 2;
        } else {
            // Same rule as the horizontal case, applied to the top edge and the vertical midpoint.
            currY = imageTop * zoomRatio + midY * (1 - zoomRatio);
            if (currY > 0) {
                currY = 0;
            } else if (viewHeight - currY > newHeight) {
                currY = viewHeight - newHeight;
            }
        }

        drawMatrix.postTranslate(currX, currY);
        // Stored for the next scale or drag step and for getBitmapLocation.
        imageLeft = currX;
        imageTop = currY;
        imageWidth = newWidth;
        imageHeight = newHeight;

        canvas.drawBitmap(sourceBitmap, drawMatrix, null);
    }


    private void drawDragged(Canvas canvas) {
        drawMatrix.reset();
        float currX, currY;
        // Adds the last finger delta at the current scale, without clamping to the view edges.
        currX = imageLeft + dragX;
        currY = imageTop + dragY;

        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(currX, currY);
        imageLeft = currX;
        imageTop = currY;
        canvas.drawBitmap(sourceBitmap, drawMatrix, null);
    }


    private void drawFit(Canvas canvas) {
        if (sourceBitmap != null) {
            drawMatrix.reset();
        } else {
            return;
        }
        int originWidth = sourceBitmap.getWidth();
        int originHeight = sourceBitmap.getHeight();

        // A bitmap that already fits is drawn at natural size and centred. With fitScale 1,
        // pinching cannot shrink it below that size.
        if (originWidth <= viewWidth && originHeight <= viewHeight) {
            float currX, currY;
            currX = (viewWidth - sourceBitmap.getWidth()) / 2f;
            currY = (viewHeight - sourceBitmap.getHeight()) / 2f;
            drawMatrix.postTranslate(currX, currY);
            imageLeft = currX;
            imageTop = currY;
            fitScale = 1;
            scale = fitScale;
            imageWidth = originWidth;
            imageHeight = originHeight;
        } else {
            // The side that overflows by the larger proportion sets the ratio; for example
            // 2000×1000 in a 1000×1000 view gives 0.5 with the image centred vertically.
            if ((long) originWidth * viewHeight > (long) originHeight * viewWidth) {
                // Dividing by a float avoids integer division.
                float fitRatio = viewWidth / (originWidth * 1f);
                drawMatrix.postScale(fitRatio, fitRatio);
                float currY = (viewHeight - originHeight * fitRatio) / 2f;
                drawMatrix.postTranslate(0f, currY);
                imageLeft = 0f;
                imageTop = currY;
                fitScale = fitRatio;
                scale = fitScale;
            } else {
                float fitRatio = viewHeight / (originHeight * 1f);
                drawMatrix.postScale(fitRatio, fitRatio);
                float currX = (viewWidth - originWidth * fitRatio) / 2f;
                drawMatrix.postTranslate(currX, 0f);
                imageLeft = currX;
                imageTop = 0f;
                fitScale = fitRatio;
                scale = fitScale;
            }

            // The stored size follows the chosen ratio, which decides later whether drawScaled
            // centres or clamps the image.
            imageWidth = originWidth * fitScale;
            imageHeight = originHeight * fitScale;
        }

        canvas.drawBitmap(sourceBitmap, drawMatrix, null);
    }


    private double spacing(MotionEvent event) {
        // Distance between the first two pointers; the ratio of two such distances gives each zoom
        // step.
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    private void computeMidPoint(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        midX = (x0 + x1) / 2;
        midY = (y0 + y1) / 2;
    }

    public Bitmap getSourceBitmap(){
        return sourceBitmap;
    }

    /**
     * Returns left, top, right and bottom of the last drawn image in view pixels, truncated to
     * int; all are 0 before the first draw.
     */
    public int[] getBitmapLocation() {
        int[] location = new int[4];
        location[0] = (int) imageLeft;
        location[1] = (int) imageTop;
        location[2] = (int) (imageLeft + imageWidth);
        location[3] = (int) (imageTop + imageHeight);
        return location;
    }
}
