/*
 * Draws a scrolling waveform: each added sample becomes a vertical line centered on a horizontal
 * middle line, spaced lineSpacing pixels apart from the left. Samples are stored in a list sized
 * on each size change, so addSample must come after the first layout, and the oldest sample is
 * dropped once the lines would reach the view's width.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {

	private int viewWidth;

	private int viewHeight;

	/**
	 * 直线间距
	 */
	private int lineSpacing = 2;
	private int amplitudeScale = 35;
	private List<Float> samples;

	private Paint wavePaint = new Paint();

	private Paint centerPaint;

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wavePaint.setColor(getResources().getColor(R.color.record_wave_line));
		lineSpacing = ScreenUtils.dpToPx(1.5f);
		wavePaint.setStrokeWidth(lineSpacing);

		centerPaint = new Paint();
		centerPaint.setColor(getResources().getColor(R.color.record_line));
		wavePaint.setStrokeWidth(ScreenUtils.dpToPx(2.0f));
		// A sample of 32768 gives power 32768 × 2 / amplitudeScale, roughly twice 76dp in pixels,
		// so its line reaches about 76dp above and below the center.
		amplitudeScale = (int) (32768.0f / ScreenUtils.dpToPx(76.0f));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		samples = new ArrayList<Float>(viewWidth / lineSpacing);
	}

	public void addSample(float power) {
		samples.add(power);
		// 当总共显示的直线长度超出屏幕宽度，将第一个点从list中移除，取最新的点在尾部追加
		if (samples.size() * lineSpacing >= viewWidth) {
			// With a width of 300 and spacing of 3, adding the hundredth sample gives 300 ≥ 300,
			// so the list stays at 99 lines.
			samples.remove(0);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		float ox = 0.0f;
		float oy = viewHeight / 2;

		canvas.drawLine(0, oy, viewWidth, oy, centerPaint);

		for (Float sample : samples) {
			float power = sample;
			power = power * 2 / amplitudeScale;
			// x starts at one spacing, not zero, and advances once per sample, so the newest
			// sample is drawn farthest right.
			ox += lineSpacing;
			Logger.logVerbose("power ", ox + "---" + sample + "--" + power);
			// Zero samples leave a gap rather than a dot.
			if (sample != 0) {
				canvas.drawLine(ox, oy + (power / 2), ox, oy - (power / 2), wavePaint);
			}
		}
	}
}
