/*
 * Inherits all drawing and animation from BishiAnimationButton and changes only where a tap is
 * reported, through the notifyClick hook.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The like button beside BishiAnimationButton: same halo and thumb animation, and a tap reports
 * onLike to the shared listener.
 */
public class DingAnimationButton extends BishiAnimationButton {

	public DingAnimationButton(Context context) {
		super(context);
	}

	public DingAnimationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void notifyClick() {
		// With no listener set, the tap is dropped.
		if (likeListener != null) {
			likeListener.onLike();
		}
	}
}
