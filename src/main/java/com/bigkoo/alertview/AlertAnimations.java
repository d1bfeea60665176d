/*
 * Maps an alert's gravity and direction to an animation resource: fades for CENTER, slides for
 * BOTTOM.
 */
package com.bigkoo.alertview;

import cn.j.guang.R;
import android.view.Gravity;

/**
 * 提供不同显示位置的动画
 */
public class AlertAnimations {

	/**
	 * 这里只处理提供的两种主要显示风格的动画
	 * 
	 * @param style
	 *            显示位置 (Gravity)
	 * @param enter
	 *            入场动画
	 * @return 动画资源id
	 */
	static int getAnimationRes(int style, boolean enter) {
		switch (style) {
			case Gravity.CENTER :
				return enter ? R.anim.alertview_fade_in_center : R.anim.alertview_fade_out_center;
			case Gravity.BOTTOM :
				return enter ? R.anim.alertview_slide_in_bottom : R.anim.alertview_slide_out_bottom;
		}

		// -1 marks "no animation". Combined gravities such as BOTTOM|CENTER_HORIZONTAL also land
		// here, because the switch compares exact values.
		return -1;
	}
}
