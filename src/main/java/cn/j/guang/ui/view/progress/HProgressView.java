/*
 * Draws a horizontal bar as a full-size background drawable with a progress drawable clipped in
 * width above it. setProgress takes a fraction of the view width, for example 0.5 for half. It
 * then animates from the previous target width to the new one over 300 ms. The shared
 * ValueAnimator's update listener scales the remaining distance and redraws, while onDraw adds
 * that amount to lastWidth.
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

/**
 * 水平进度条，进度变化时以动画过渡
 */

public class HProgressView extends View {

    /**
     * A fraction of the width, not a percentage: 1 fills the bar.
     */
    private float progress;
    private float currentWidth;//动画进行过程中的进度条宽度
    private float targetWidth;//当期啊进度对应进度条的总宽度
    /**
     * A signed gap between the old and new targets, so lowering the progress shrinks the bar.
     */
    private float distance;
    /**
     * The width already covered before the current animation started.
     */
    private float lastWidth;
    private ValueAnimator animator;
    private Drawable drawableBack;
    private Drawable drawableProgress;

    public HProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public HProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    {
        // The instance initialiser runs before any constructor body, so the animator exists when
        // init adds its listener.
        drawableBack = JcnApplication.getAppContext().getResources().getDrawable(R.drawable.ltj_bbb_jgy_jdt_hui);
        drawableProgress = JcnApplication.getAppContext().getResources().getDrawable(R.drawable.ltj_bbb_jgy_jdt);
        animator = ValueAnimator.ofFloat(0, 1);
    }

    public void init(Context context, AttributeSet attrs) {

        // Each constructor calls init once, so exactly one update listener is registered.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                Logger.logVerbose("progress", "currentWidth" + currentWidth + "___targetWidth" + targetWidth + "___distance" + distance + "____value" + v);
                // With width 400, going from 0.25 to 0.5 gives lastWidth 100 and distance 100. At
                // v 0.5 the bar is 150 wide.
                currentWidth = distance * v;
                invalidate();
            }
        });
        animator.setDuration(300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawableBack == null || drawableProgress == null) {
            return;
        }

        drawableBack.setBounds(0, 0, getWidth(), getHeight());
        drawableBack.draw(canvas);
        drawableProgress.setBounds(0, 0, (int) (lastWidth + currentWidth), getHeight());
        drawableProgress.draw(canvas);

    }

    public Drawable getDrawableProgress() {
        return drawableProgress;
    }

    public void setDrawableProgress(Drawable drawableProgress) {
        this.drawableProgress = drawableProgress;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Cancelling first means lastWidth jumps to the previous target even if the earlier
        // animation had not reached it.
        animator.cancel();
        this.progress = progress;
        lastWidth = targetWidth;
        // getWidth() is 0 before layout, so progress set before then yields a target of 0.
        targetWidth = this.progress * getWidth();
        distance = targetWidth - lastWidth;
        animator.start();
    }

    public Drawable getDrawableBack() {
        return drawableBack;
    }

    public void setDrawableBack(Drawable drawableBack) {
        this.drawableBack = drawableBack;
    }
}
