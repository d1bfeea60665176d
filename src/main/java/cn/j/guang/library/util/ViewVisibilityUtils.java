/*
 * Animates views in and out. slideIn and slideOut shift a view by 20% of its own height over 100
 * ms while switching it between VISIBLE and GONE. createEnterAnimation and createExitAnimation
 * build pixel-based slide sets for the caller to start, and rotateRefresh plays the refresh_rotate
 * animation resource.
 */
package cn.j.guang.library.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import cn.j.guang.library.R;

/**
 * 视图控件显示/隐藏动画
 */
public class ViewVisibilityUtils {
	public static void slideIn(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			return;
		}
		// The view is made visible before the animation starts so the slide is drawn; a view that
		// is already VISIBLE is left untouched, with no animation.
		view.setVisibility(View.VISIBLE);
		AnimationSet set = new AnimationSet(true);

		// Starts 20% of the view's own height below its place (fromY 0.2) and ends at its layout
		// position.
		TranslateAnimation animation =
				new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.2f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		set.setFillEnabled(true);
		// Fill-before keeps the starting offset applied before the first animated frame.
		set.setFillBefore(true);
		view.startAnimation(set);
	}

	public static void slideOut(final View view) {
		if (view.getVisibility() == View.GONE) {
			return;
		}
		// Views that are already GONE are skipped. Otherwise the slide is started on the view, and
		// the view is hidden once the slide ends.
		
		AnimationSet set = new AnimationSet(true);

		// Moves from its place down by 20% of its height; no fill-after is set, and the listener
		// below hides the view when the slide ends.
		TranslateAnimation animation =
				new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0.2f);
		animation.setDuration(100);
		set.addAnimation(animation);
		set.setFillEnabled(true);
		set.setFillBefore(true);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}
		});
		view.startAnimation(set);
	}

	public static Animation createEnterAnimation(Context context, int height) {
		AnimationSet set = new AnimationSet(context, null);
		set.setFillAfter(true);

		Animation a;
		// Rises from height pixels below to its place in 300 ms, then, after a 300 ms start
		// offset, moves 10 px further up in 100 ms; fill-after leaves the view 10 px above its
		// layout position.
		a = new TranslateAnimation(0, 0, height, 0);
		a.setDuration(300);
		set.addAnimation(a);

		a = new TranslateAnimation(0, 0, 0, -10);
		a.setStartOffset(300);
		a.setDuration(100);
		set.addAnimation(a);

		return set;
	}

	public static Animation createExitAnimation(Context context, int height) {
		AnimationSet set = new AnimationSet(context, null);
		set.setFillAfter(true);

		// Slides down by height pixels in 300 ms and, with fill-after, stays there; the view's
		// visibility is not changed.
		Animation a = new TranslateAnimation(0, 0, 0, height);
		a.setDuration(300);
		set.addAnimation(a);

		return set;
	}

	public static void rotateRefresh(View view) {
		// Loads R.anim.refresh_rotate with the view's own context and starts it at once, replacing
		// any animation already set on the view.
		Animation rotateAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.refresh_rotate);
		view.startAnimation(rotateAnimation);
	}
}
