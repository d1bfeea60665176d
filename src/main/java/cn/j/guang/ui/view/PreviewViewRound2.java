/*
 * Draws a floating magnifier preview above a point for one facial feature. setPreviewData picks
 * the feature's icon and frame bitmaps by type, sizes the preview window from the frame, and works
 * out which region of the source photo to show at the given scale, caching the results as rects.
 * onDraw reads only those cached rects and bitmaps. The window is centered horizontally on the
 * point, with its bottom edge bottomMargin above it, and a small text label sits on top of the
 * window. Nothing is drawn until setPreviewData has been called with a non-null bitmap.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;

/**
 * 整个五官页面上方悬浮预览生成图片
 */
public class PreviewViewRound2 extends View {
    private int type;

    private float centerX;
    private float centerY;
    private int faceWidth = 0;
    private int faceHeight = 0;
    private String featureLabel = "";
    private int labelWidth = 50;
    private int labelHeight = 24;

    private Rect srcRect;
    private Rect backgroundSrcRect;
    private Rect overlaySrcRect;
    private Rect sourceDstRect;
    private Rect overlayDstRect;

    private Bitmap sourceBitmap;
    private Bitmap featureBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;

    /**
     * Gap in pixels between the given point and the bottom of the preview window, so the window
     * sits above the point rather than over it.
     */
    private int bottomMargin = ScreenUtils.dpToPx(30.0F);

    /**
     * Inset on each side of the frame bitmap. The window size is the frame size minus twice this,
     * and overlaySrcRect crops the frame by the same amount.
     */
    private int padding = ScreenUtils.dpToPx(4.0F);

    /**
     * Corner radius of the rounded-rectangle clip used for the mouth (type 2); the other types
     * clip to a circle instead.
     */
    private int cornerRadius = ScreenUtils.dpToPx(74.0F);

    public PreviewViewRound2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Loaded once here; backgroundSrcRect later takes a window-sized piece of it.
        backgroundBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.bg_takephotochangeface_default))
                .getBitmap();
    }

    /**
     * x and y are the view point the preview floats above, scale is view pixels per source pixel,
     * and faceCenterX/faceCenterY are the feature centre in source-bitmap pixels. The fields are
     * stored before the null check, so a null bitmap still updates the point and type but leaves
     * the rects from the previous call.
     */
    public void setPreviewData(float x, float y, Bitmap bitmap, int type, float scale, float faceCenterX,
            float faceCenterY) {
        try {
            centerX = x;
            centerY = y;
            sourceBitmap = bitmap;
            this.type = type;
            if (sourceBitmap == null) {
                return;
            }
            // Types 0 and 1 share the same frame bitmap and get a square window, while type 2
            // takes width and height separately from its frame. Any other type keeps the bitmaps,
            // size and label from the previous call, or zero and empty on the first call.
            switch (type) {
            case 0:
                featureBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_lefteye)).getBitmap();
                overlayBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_lefteye_xuanfu))
                        .getBitmap();
                faceWidth = overlayBitmap.getWidth() - padding * 2;
                faceHeight = faceWidth;
                featureLabel = "左眼";
                overlaySrcRect = new Rect(padding, padding, padding + faceWidth, padding + faceHeight);
                break;

            case 1:
                featureBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_righteye))
                        .getBitmap();
                overlayBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_lefteye_xuanfu))
                        .getBitmap();
                faceWidth = overlayBitmap.getWidth() - padding * 2;
                faceHeight = faceWidth;
                featureLabel = "右眼";
                overlaySrcRect = new Rect(padding, padding, padding + faceWidth, padding + faceHeight);
                break;

            case 2:
                featureBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_mouth)).getBitmap();
                overlayBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_xuanfu_mouth_xuanfu))
                        .getBitmap();
                faceWidth = overlayBitmap.getWidth() - padding * 2;
                faceHeight = overlayBitmap.getHeight() - padding * 2;
                overlaySrcRect = new Rect(padding, padding, padding + faceWidth, padding + faceHeight);
                featureLabel = "嘴";
                break;

            default:
                break;
            }

            // The source half-size is the window half-size divided by scale. A 200 px window at
            // scale 2 shows a 100 px square of the photo, so faceCenterX 300 gives left 250 and
            // right 350. Adding 0.5 before the int cast rounds to nearest for non-negative values.
            double halfWidth = faceWidth / 2.0;
            double halfHeight = faceHeight / 2.0;
            double srcHalfWidth = halfWidth / scale;
            double srcHalfHeight = halfHeight / scale;
            int left = (int) (faceCenterX - srcHalfWidth + 0.5);
            int top = (int) (faceCenterY - srcHalfHeight + 0.5);
            int right = (int) (faceCenterX + srcHalfWidth + 0.5);
            int bottom1 = (int) (faceCenterY + srcHalfHeight + 0.5);

            // The background crop starts at (100,100) of the background bitmap and has the same
            // size as the window.
            backgroundSrcRect = new Rect(100, 100, 100 + faceWidth, 100 + faceHeight);
            // Window rect: centered on centerX and spanning faceHeight upward from bottomMargin
            // above centerY. The background and the frame are both drawn into it.
            overlayDstRect = new Rect((int) (centerX - halfWidth + 0.5), (int) (centerY - faceHeight - bottomMargin
                    + 0.5), (int) (centerX + halfWidth + 0.5), (int) (centerY - bottomMargin + 0.5));
            srcRect = new Rect(left, top, right, bottom1);

            float topOffset1 = 0;
            float leftOffset = 0;
            float bottomOffset = 0;
            float rightOffset = 0;

            // When the source region runs past an edge of the photo, the matching edge of the
            // destination moves inward by the overflow times scale. For example, left = -10 at
            // scale 2 moves the left edge 20 px to the right. The right and bottom offsets come
            // out negative, which pulls those edges in.
            if (left < 0) {
                leftOffset = (0 - left) * scale;
            }

            if (top < 0) {
                topOffset1 = (0 - top) * scale;
            }

            if (right > sourceBitmap.getWidth()) {
                rightOffset = (sourceBitmap.getWidth() - right) * scale;
            }

            if (bottom1 > sourceBitmap.getHeight()) {
                bottomOffset = (sourceBitmap.getHeight() - bottom1) * scale;
            }

            sourceDstRect = new Rect((int) (centerX - halfWidth + leftOffset + 0.5), (int) (centerY - faceHeight
                    - bottomMargin + topOffset1 + 0.5), (int) (centerX + halfWidth + rightOffset + 0.5),
                    (int) (centerY - bottomMargin + bottomOffset + 0.5));
            // An exception anywhere above is printed and swallowed, so invalidate is skipped and
            // the earlier rects stay in place.
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap == null) {
            return;
        }
        double halfWidth = faceWidth / 2.0;
        double halfHeight = faceHeight / 2.0;
        Paint paint = new Paint();
        canvas.save();
        Path path;

        // The clip starts as the window shape: a rounded rectangle for the mouth, otherwise a
        // circle of radius halfWidth at the window centre. The circle fills the window only when
        // the window is square, as setPreviewData makes it for types 0 and 1.
        path = new Path();
        if (type == 2) {
            RectF pathRectF = new RectF(new Rect((int) (centerX - halfWidth + 0.5), (int) (centerY - faceHeight
                    - bottomMargin + 0.5), (int) (centerX + halfWidth + 0.5), (int) (centerY - bottomMargin + 0.5)));
            path.addRoundRect(pathRectF, cornerRadius, cornerRadius, Path.Direction.CW);
        } else {
            path.addCircle(centerX, (float) (centerY - bottomMargin - halfHeight), (float) halfWidth, Path.Direction.CW);
        }

        // The label is 50×24 dp, centered on centerX, with its bottom edge on the window's top
        // edge.
        labelWidth = ScreenUtils.dpToPx(50.0F);
        labelHeight = ScreenUtils.dpToPx(24.0F);

        Paint labelP = new Paint();
        RectF labelRectF = new RectF(new Rect((int) (centerX - labelWidth / 2.0 + 0.5), (int) (centerY - faceHeight
                - bottomMargin - labelHeight + 0.5), (int) (centerX + labelWidth / 2.0 + 0.5), (int) (centerY
                - bottomMargin - faceHeight + 0.5)));
        labelP.setColor(getResources().getColor(R.color.black_darker));
        // The label background is drawn before the clip is applied, so the window shape does not
        // cut it.
        canvas.drawRoundRect(labelRectF, 16, 16, labelP);

        paint.setTextSize(getResources().getDimension(R.dimen.textsize_tiny));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontHeight = fm.bottom - fm.top;
        // Baseline for vertical centering: label centre y plus half the font height minus
        // fm.bottom. For example, top -20 and bottom 5 give a height of 25, so the baseline is
        // centre + 12.5 - 5 = centre + 7.5.
        float fontTotalHeight = (float) (centerY - faceHeight - bottomMargin - labelHeight / 2.0 + (fontHeight / 2.0 - fm.bottom));
        canvas.drawText(featureLabel, centerX, fontTotalHeight, paint);

        // Adding the label rect to the path keeps the label area inside the clip for the drawing
        // below.
        path.addRoundRect(labelRectF, 16, 16, Path.Direction.CW);

        try {
            canvas.clipPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Draw order sets the layering: background first, then the cropped photo, then the feature
        // icon, and the frame on top.
        canvas.drawBitmap(backgroundBitmap, backgroundSrcRect, overlayDstRect, null);
        canvas.drawBitmap(sourceBitmap, srcRect, sourceDstRect, null);
        // The left reduces to centerX minus half the icon width and the top to the window centre
        // minus half the icon height, so the icon is centered in the window. It is drawn with the
        // text paint, which carries the SRC_ATOP mode.
        canvas.drawBitmap(
                featureBitmap,
                (int) (centerX - halfWidth + (halfWidth - featureBitmap.getWidth() / 2.0) + 0.5),
                (int) (centerY - faceHeight - bottomMargin + (halfHeight - featureBitmap.getHeight() / 2.0) + 0.5),
                paint);
        canvas.drawBitmap(overlayBitmap, overlaySrcRect, overlayDstRect, null);

        canvas.restore();
    }
}
