/*
 * Toast helpers: plain text toasts, icon toasts built from custom layouts with success or error
 * icons, pull tips whose icon comes from a level and whose length comes from stayTime, and several
 * centered custom-layout toasts. The overloads that take a string resource resolve it through
 * ActivityUtils.getString and then delegate to the String version.
 */
package cn.jalrevik.guang.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.hers.business.model.PullEntity;

public class ToastUtils {

	/**
	 * Only this method checks for a null context; it returns without showing anything.
	 */
	public static void showToast(Context context, String msg) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int msgid) {
		showToast(context, ActivityUtils.getString(context, msgid));
	}

	public static void showSuccessToast(Context context, String msg) {
		// Duration 0 equals Toast.LENGTH_SHORT.
		createIconToast(context, R.drawable.post_success_icon, msg, 0).show();
	}

	public static void showSuccessToast(Context context, int msgid) {
		createIconToast(context, R.drawable.post_success_icon,
				ActivityUtils.getString(context, msgid), 0).show();
	}

	public static void showLongSuccessToast(Context context, String msg) {
		// Uses the longer toast_tip_long layout; duration 1 equals Toast.LENGTH_LONG.
		createLongIconToast(context, R.drawable.post_success_icon, msg, 1).show();
	}

	public static void showErrorToast(Context context, int msgid) {
		showErrorToast(context, ActivityUtils.getString(context, msgid));
	}

	public static void showErrorToast(Context context, String msg) {
		createIconToast(context, R.drawable.detail_cha_icon, msg, 0).show();
	}

	/**
	 * Shows only the level icon, centered. A Toast supports just two durations, so a stayTime
	 * above 2500 ms selects LENGTH_LONG: 3000 is long, while 2500 is short.
	 */
	public static void showPullTip(Context context, PullEntity pullEntity) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_tip_center,
				null);
		ImageView imgLevel = (ImageView) layout.findViewById(R.id.img_level);
		imgLevel.setImageResource(getLevelIcon(pullEntity.showContent.level));
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		if (pullEntity.stayTime > 2500){
			toast.setDuration(Toast.LENGTH_LONG);
		}else{
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.setView(layout);
		toast.show();
	}

	public static void showPullText(Context context, PullEntity pullEntity) {
		Toast toast;
		if (pullEntity.stayTime > 2500){
			// The empty-string concatenation turns the text into a String, and a null text shows
			// as "null". The long/short choice uses the same 2500 ms rule as showPullTip.
			toast = Toast.makeText(context, pullEntity.showContent.text + "", Toast.LENGTH_LONG);
		}else{
			toast = Toast.makeText(context, pullEntity.showContent.text + "", Toast.LENGTH_SHORT);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Returns the toast without showing it, so the caller must call show(). duration is passed
	 * straight to setDuration, with 0 for short and 1 for long.
	 */
	public static Toast createIconToast(Context context, int icon,
			CharSequence text, int duration) {
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.newtoast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.image0);
		TextView title = (TextView) layout.findViewById(R.id.text0);
		image.setImageResource(icon);
		title.setText(text);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		return toast;
	}

	/**
	 * Same as createIconToast but uses the toast_tip_long layout.
	 */
	public static Toast createLongIconToast(Context context, int icon, CharSequence text,
			int duration) {
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_tip_long, null);
		ImageView image = (ImageView) layout.findViewById(R.id.image0);
		TextView title = (TextView) layout.findViewById(R.id.text0);
		image.setImageResource(icon);
		title.setText(text);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		return toast;
	}
	public static void showDakaToast(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_daka_center, null);
		((TextView)layout.findViewById(R.id.tv_toast_content)).setText(msg);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.show();
	}
	public static void showShenyuToast(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_shenyuemoshi, null);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.show();
	}
	public static void showCenterToast(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toast_center, null);
		((TextView)layout.findViewById(R.id.toast_txt)).setText(msg);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.show();
	}

    /**
     * Maps levels 1 to 10 to their icons. Any other value, including negative numbers and values
     * above 10, falls back to level_0.
     */
    public static int getLevelIcon(int level){
		int resid = R.drawable.level_0;
		switch(level){
			case 1: resid = R.drawable.level_1; break;
			case 2: resid = R.drawable.level_2; break;
			case 3: resid = R.drawable.level_3; break;
			case 4: resid = R.drawable.level_4; break;
			case 5: resid = R.drawable.level_5; break;
			case 6: resid = R.drawable.level_6; break;
			case 7: resid = R.drawable.level_7; break;
			case 8: resid = R.drawable.level_8; break;
			case 9: resid = R.drawable.level_9; break;
			case 10: resid = R.drawable.level_10; break;
			case 0:default: resid = R.drawable.level_0; break;
		}
		return resid;
	}
}
