/*
 * Picks one transition from the view's current visibility. animate true on a GONE or INVISIBLE
 * view plays the enter animation and shows it at once. animate false on a VISIBLE view plays the
 * exit animation and sets GONE only when it ends. Any other combination does nothing, so repeated
 * calls don't replay.
 */
package cn.jalrevik.guang.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.j.guang.JcnApplication;

/**
 * Shows or hides a view with the given enter or exit animation.
 */
public class ViewAnimHelper {

	public static void animateVisibility(final View view, int inAnim, int exitAnim, boolean animate) {
		Animation in = AnimationUtils.loadAnimation(JcnApplication.getContext(), inAnim);
		if (animate && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
			view.startAnimation(in);
			view.setVisibility(View.VISIBLE);
		} else if (!animate && view.getVisibility() == View.VISIBLE) {
			Animation out = AnimationUtils.loadAnimation(JcnApplication.getContext(), exitAnim);
			out.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			view.startAnimation(out);
		}
	}

}
