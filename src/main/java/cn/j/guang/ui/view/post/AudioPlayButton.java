/*
 * Image button with three states. A click moves idle (0) to playing (1) and calls onPlay, moves
 * playing to idle and calls onPause, and moves buffering (2) to idle and calls onStop. The
 * listener is optional; without one, clicks still switch the icon.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.j.guang.R;

public class AudioPlayButton extends ImageView {
	private int state;
	private AudioActionListener listener;
	private OnClickListener clickListener = new OnClickListener() {

		@Override public void onClick(View v) {
			switch(state) {
				// idle.
				case 0:
					setState(1);
					if(listener != null) {
						listener.onPlay();
					}
					break;
				// playing.
				case 1:
					setState(0);
					if(listener != null) {
						listener.onPause();
					}
					break;
				// buffering.
				case 2:
					setState(0);
					if(listener != null) {
						listener.onStop();
					}
					break;
			}

		}
	};

	public AudioPlayButton(Context context) {
		super(context);
		init();
	}

	public AudioPlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setState(0);
		setOnClickListener(clickListener);
	}

	/**
	 * Clicks never produce state 2, so buffering is entered only through this method. States 1 and
	 * 2 share the stop icon. Any other value keeps the current icon and makes clicks do nothing.
	 */
	public void setState(int state) {
		this.state = state;
		switch(this.state) {
			case 0:
				setImageResource(R.drawable.ltj_ypxq_broadcast2);
				break;
			case 1:
				setImageResource(R.drawable.ltj_ypxq_shiting_stop2);
				break;
			case 2:
				setImageResource(R.drawable.ltj_ypxq_shiting_stop2);
				break;
		}
	}

	public void setOnAudioActionListener(AudioActionListener listener) {
		this.listener = listener;
	}

	public interface AudioActionListener {
		void onPlay();

		void onPause();

		void onStop();
	}
}
