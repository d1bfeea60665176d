/*
 * Draws a bitmap warped over a 40×40 PathMesh and animates it along two curves. Callers first call
 * setBitmap, which also sets the mesh anchor, then updatePath, which builds the curves from that
 * anchor, and then animateFlip. Each integer step of a 700 ms ProgressAnimation refills the mesh
 * vertices and invalidates, so onDraw always paints the latest vertices. When the animation ends,
 * the view hides itself and notifies the end listener.
 */
package cn.j.guang.ui.view.laddin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

public class MainView extends View {

    public interface OnAnimationEndListener {
        public void onAnimationFinished(Animation animation);
    }

    private Bitmap meshBitmap;

    /**
     * 40 columns by 40 rows gives 41*41 vertices, which drawBitmapMesh reads as 3362 floats.
     */
    private PathMesh mesh = new PathMesh(40, 40);

    private OnAnimationEndListener endListener;

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updatePath(float cellWidth, float cellHeigght) {
        mesh.buildPaths(cellWidth, cellHeigght);

    }

    /**
     * Always returns true. The flip starts only if no earlier animation is still running.
     */
    public boolean animateFlip(boolean isReverse) {
        invalidate();
        runFlipAnimation(isReverse);
        return true;
    }

    private void runFlipAnimation(boolean isReverse) {
        Animation animation = getAnimation();
        // A running animation is left alone, so repeated taps do not restart the flip. An ended or
        // absent one is replaced.
        if (animation != null && !animation.hasEnded()) {
            return;
        }
        ProgressAnimation anim;
        // Values run from 0 to 41, or from 41 to 0 when reversed. Each distinct integer moves the
        // mesh one row-step further along both paths.
        anim = new ProgressAnimation(0, 41, isReverse, new ProgressAnimation.ProgressListener() {

            @Override
            public void onValueChanged(int value) {
                mesh.fillVertices(value);
                invalidate();
            }
        });
        setAnimationTimeAndListener(anim);
        startAnimation(anim);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setBitmap has supplied a bitmap.
        if (meshBitmap != null) {
            canvas.drawBitmapMesh(meshBitmap, mesh.getCols(), mesh.getRows(), mesh.getVertices(), 0, null, 0, null);
        }
    }

    /**
     * A null bitmap is ignored, and the anchor is then left unchanged as well.
     */
    public void setBitmap(Bitmap bitmap, int anchorX, int anchorY) {
        if (bitmap != null) {
            this.meshBitmap = bitmap;
            mesh.setAnchor(anchorX, anchorY);
        }
    }

    private void setAnimationTimeAndListener(ProgressAnimation anim) {
        anim.setDuration(700);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden before the listener runs, so the listener sees it already
                // gone.
                setVisibility(View.GONE);
                if (endListener != null) {
                    endListener.onAnimationFinished(animation);
                }
            }
        });
    }

    public OnAnimationEndListener getOnAnimationEnd() {
        return endListener;
    }

    public void setOnAnimationEnd(OnAnimationEndListener endListener) {
        this.endListener = endListener;
    }
}
