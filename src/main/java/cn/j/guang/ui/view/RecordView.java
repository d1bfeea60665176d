/*
 * Round record button. A long press, on API 18 and up with the microphone free, sets recording,
 * notifies the listener, enlarges the view and starts a ten-second linear animator whose value
 * fills a red arc over a white ring. Recording ends either when the touch lifts or is cancelled,
 * or when the animator runs out. The recording flag is cleared before each onRecordEnd call, so
 * the listener gets one end per start. draw picks the recording or the idle icon from the same
 * flag.
 */
package cn.j.guang.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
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

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import com.media.capture.CameraSupport;

/**
 * 录制按钮
 */
public class RecordView extends View implements View.OnLongClickListener {

    private int ringColor = Color.WHITE;
    private int progressColor = Color.RED;
    /**
     * Stroke width for the ring and the arc. Both are inset by half of it so the stroke stays
     * inside the view bounds.
     */
    private int strokeWidth = ScreenUtils.dpToPx(4.0F);

    private Paint ringPaint;
    private Paint progressPaint;
    private int progressAngle;
    private ValueAnimator progressAnimator;
    private boolean recording = false;

    private OnRecordListener recordListener;

    private Bitmap recordingIcon;
    private Bitmap idleIcon;

    public RecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public RecordView(Context context) {
        super(context);
        this.initView();
    }

    private void initView() {
        ringPaint = new Paint();
        ringPaint.reset();
        ringPaint.setColor(ringColor);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint();
        progressPaint.reset();
        // The resource colour replaces the Color.RED default set on the field.
        progressColor = this.getContext().getResources().getColor(R.color.common_font_red);
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);

        initProgressAnimator();

        recordingIcon = BitmapFactory.decodeResource(JcnApplication.getAppContext().getResources(), R.drawable.ltj_arpaishe_luzhi);
        idleIcon = BitmapFactory.decodeResource(JcnApplication.getAppContext().getResources(), R.drawable.ltj_arpaishe_paishe);

        this.setOnLongClickListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int halfStrokeWidth = strokeWidth / 2;
        RectF targetBitmapRectF = new RectF(0, 0, this.getWidth(), this.getHeight());
        if (recording) {
            // 270 degrees is the top of the circle, because Android measures angles clockwise from
            // three o'clock, so progress grows clockwise from twelve o'clock.
            RectF arcRectF = new RectF(halfStrokeWidth + 0, halfStrokeWidth + 0, this.getWidth() - halfStrokeWidth, this.getHeight() - halfStrokeWidth);
            canvas.drawBitmap(recordingIcon, null, targetBitmapRectF, null);
            canvas.drawArc(arcRectF, 0, 360, false, ringPaint);
            canvas.drawArc(arcRectF, 270, progressAngle, false, progressPaint);
        } else {
            canvas.drawBitmap(idleIcon, null, targetBitmapRectF, null);
        }
    }

    public void setProgress(float progress) {
        // Maps progress 0..1 to whole degrees, rounded: 0.25 gives 90 and 0.5 gives 180.
        progressAngle = (int) (progress * 360 + 0.5);
        invalidate();
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.recordListener = listener;
    }

    private void initProgressAnimator() {
        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setInterpolator(new LinearInterpolator());
        // Ten seconds is the longest a recording runs before onAnimationEnd ends it.
        progressAnimator.setDuration(10000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                setProgress(progress);
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires when stopRecording cancels the animator. By then
                // onTouchEvent has already cleared recording, so this check prevents a second
                // onRecordEnd.
                if (recordListener != null && recording) {
                    recording = false;
                    recordListener.onRecordEnd();
                }
            }
        });
    }

    public void setPressScale(float scale) {
        this.setScaleY(scale);
        this.setScaleX(scale);
    }

    public void startRecording() {
        // Grows the button to 120% while recording; stopRecording restores it to full size.
        setPressScale(1.2f);
        progressAnimator.start();
    }

    public void stopRecording() {
        setPressScale(1.0f);
        progressAnimator.cancel();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true even on refusal consumes the long press.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // 4.3以上才支持我们的录制功能
            ToastUtils.showToast(this.getContext(), this.getContext().getString(R.string.android_not_support));
            return true;
        }
        if (!CameraSupport.isMicAvailable()) { // 麦克风被占用
            ToastUtils.showToast(this.getContext(), this.getContext().getString(R.string.mic_unuse));
            return true;
        }
        // Without a listener nothing starts, and the recording flag ignores a second long press
        // while one is running.
        if (recordListener != null && !recording) {
            recording = true;
            recordListener.onRecordStart();
            startRecording();
        }
        return true;
    }

    /*
     * 在结束拍摄时，使用系统Touch事件进行接收
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an UP or CANCEL while recording ends it here. Every other event goes to the default
        // handling, which also drives long-click detection.
        if (recording && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
            if (recordListener != null) {
                // recording is cleared before stopRecording cancels the animator, and the check in
                // onAnimationEnd relies on that order.
                recording = false;
                recordListener.onRecordEnd();
                stopRecording();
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
