/*
 * Shows one line of timed text at a time, following a playback clock. setLyricList parses lines
 * that carry a bracketed mm:ss.xx start time, plus optional offset, title, artist and album tags,
 * into LyricData. setCurrentTimeMillis then picks the line whose span holds the given time. When
 * the line changes, the text slides in from the left and then fades from transparent to opaque.
 * When no line covers the time, it fades out, slides back left and the container is hidden. The
 * two animators chain each other through their end listeners.
 */
package cn.j.guang.ui.view.pop;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;

import java.util.ArrayList;
import java.util.List;

public class TipsView extends RelativeLayout {
	private RelativeLayout container ;
	private TextView textView;
	/**
	 * -1 means nothing shown yet and -2 means no line covers the time; keeping them distinct makes
	 * the first update always act. With no list set, lyricCount is 0, so the index becomes -2 and
	 * a fade-out runs.
	 */
	private int currentLineIndex = -1;
	/**
	 * Both colours share the same RGB and differ only in alpha, so a fade between them changes
	 * opacity alone.
	 */
	private int hiddenTextColor = 0x00111111; 
	private int shownTextColor = 0xff111111; 

	private LyricData lyrics;
	private int lyricCount;

	public TipsView(Context context) {
		super(context);
		//init views
		initViews(context);
	}
	public TipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init views
		initViews(context);
	}
	public TipsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init views
		initViews(context);
	}

	private void initViews(Context context){
		container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_tips_view, null);

		// add container 
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textView = (TextView)container.findViewById(R.id.tips_tv);
		addView(container, lp);
	}
	public void setCurrentTimeMillis(long currentTimeMillis){
		updateCurrentLine(currentTimeMillis);
	}
	public void setLyricList(List<String> lines){
		setupLyricList(lines);
	}
	// show the line covering the given time, or fade out when no line covers it
	private void  updateCurrentLine(long timeStamp) {
		// Linear scan where the first matching line wins. Spans share their boundary, so for lines
		// starting at 0 and 5000, time 5000 still picks index 0.
		final int size = lyricCount;
		int i = 0;
		for (i = 0; i < size; i++) {
			LyricLine line = lyrics.lines.get(i);
			if (line != null && timeStamp >= line.startTime && timeStamp <= line.endTime) {
				break;
			}
		}
		// no line covers this time
		if (i >= size) {
			i = -2;
		}
		// Only a change of line starts animations, so calling this every frame with the same line
		// does nothing.
		if (currentLineIndex != i) {

			currentLineIndex = i;
			if (currentLineIndex == -2) {
				//just dismis the flyitem
				fadeTextColor(shownTextColor, hiddenTextColor);
				return;

			}

			//if still have lines to show
			if (currentLineIndex >= 0) {
				if (lyrics.lines.get(currentLineIndex) != null && !TextUtils.isEmpty(lyrics.lines.get(currentLineIndex).text)) {
					textView.setText(lyrics.lines.get(currentLineIndex).text);
					// Starts one view width to the left of the resting place and slides to 0.
					slideText(-getMeasuredWidth(), 0);
					container.setVisibility(View.VISIBLE);
				}else {
					fadeTextColor(shownTextColor, hiddenTextColor);
				}
			} else {
				fadeTextColor(shownTextColor, hiddenTextColor);
			}
		}
	}
	/**
	 * @desc represent the flying text
	 * @param from
	 * @param to
	 *
	 */
	private void slideText(float from, final float to) {
		ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		//animation update
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float translateX = (Float) animation.getAnimatedValue();
				setTranslationX(translateX);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// when slide to center , we fade color to dark
				// when slide to left, we done it
				if (from == 0) {
					container.setVisibility(View.INVISIBLE);
					return;
				} 
				fadeTextColor(hiddenTextColor, shownTextColor);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		animator.setDuration(50);
		animator.start();
	}
	/**
	 * @desc animate the fly text color when to center, 
	 * @param from
	 * @param to
	 *
	 */
	private void fadeTextColor(final int from, final int to) {
		// ArgbEvaluator blends the two colours channel by channel over 200 ms.
		ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int currentColor = (Integer) animation.getAnimatedValue();
				textView.setTextColor(currentColor);
			}
		});

		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Only a fade to the hidden colour chains on to the slide-out; a fade-in ends the
				// sequence.
				if (to == hiddenTextColor) {
					slideText(0, -getMeasuredWidth());
				}

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		animator.setDuration(200);
		animator.start();
	}
	private class LyricLine {
		long startTime;//In milliseconds.
		long endTime;
		String text;

	}

	private class LyricData {
		List<LyricLine> lines;
		String title;
		String artist;
		String album;
		long offset;
	}

	private void setupLyricList(List<String> tipsList) {
		if (tipsList != null) {
			try {
				LyricData lyricBeans = new LyricData();
				lyricBeans.lines = new ArrayList<TipsView.LyricLine>();
				for (int m = 0; m < tipsList.size(); m++) {
					parseLyricLine(lyricBeans, tipsList.get(m), m);
				}
				// Parsed data replaces the old list only after every line parses; a parse
				// exception is caught below and leaves the previous list and count in place.
				lyrics = lyricBeans;
				lyricCount = lyrics.lines.size();
				//此时应该设置每句歌词的结束时间 其中最后一句歌词的结束时间为一分钟
				for (int m = 0; m < lyricCount; m++) {
					if (m == lyricCount - 1) {
						setLineEndTime(lyrics.lines.get(m) , 60 * 1000 );
					}else {
						// Every other line ends exactly where the next one starts, so the spans
						// leave no gaps.
						setLineEndTime(lyrics.lines.get(m), lyrics.lines.get(m + 1).startTime);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
	private void setLineEndTime(final LyricLine lyricLine, final long endTime) {
		lyricLine.endTime = endTime;
	}
	private void parseLyricLine(LyricData lyricBeans,
			final String val, int position) {
		// Position of the last ']', which marks the end of the time tag on timed lines.
		int startIndex = val.lastIndexOf("]");
		if (val.startsWith("[offset:")) {
			// A non-numeric offset throws NumberFormatException, which drops the whole
			// setLyricList update.
			lyricBeans.offset = Long.parseLong(val.substring( 8, val.lastIndexOf("]")).trim());
			return;
		}
		if (val.startsWith("[ti:")) {
			lyricBeans.title = val.substring( 4, val.lastIndexOf("]")).trim();
			return;
		}
		if (val.startsWith("[ar:")) {
			lyricBeans.artist = val.substring( 4, val.lastIndexOf("]")).trim();
			return;
		}
		if (val.startsWith("[al:")) {
			lyricBeans.album =  val.substring( 4, val.lastIndexOf("]")).trim();
			return;
		}
		if (val.startsWith("[by:")) {
			return;
		}
		// A timed tag needs its ']' at index 9 or later, as in "[01:02.03]Hi", where it sits at 9.
		if (startIndex < 9) {
			return;
		}
		// Lines whose trimmed length stops before the ']' are skipped. "[01:02.03]" alone passes
		// and gives empty text, which makes the view fade out when that line is current.
		if (val.trim().length() < startIndex + 1) {
			return;
		}
		LyricLine tmp = new LyricLine();
		// Text is taken from fixed index 10, so it assumes a ten-character tag; for "[01:02.03]Hi"
		// the text is "Hi".
		tmp.text = val.substring( 10, val.length());
		tmp.startTime = parseTimestamp(val.substring(0,  startIndex));

		lyricBeans.lines.add(tmp);
	}
	private long parseTimestamp(final String timestamp) {
		// Reads fixed character positions of "[mm:ss.xx". For "[01:02.03", that is 3 + 2*1000 +
		// 1*60000 = 62003 ms.
		long minute = Long.parseLong(timestamp.substring(1, 3));

		long second = Long.parseLong(timestamp.substring(4, 6));

		long micSecond = Long.parseLong(timestamp.substring(7, 9));
		return micSecond + second * 1000 + minute * 60 * 1000;
	}
}
