/*
 * Clickable text span for a mentioned user. It draws its text in the given colour without
 * underline and, on tap, hands the stored user id to an OnAtClickListener. The name is kept for
 * callers through getName.
 */
package cn.zendador.ui.helper;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class AtClickHelper extends ClickableSpan {
	public interface OnAtClickListener {
		void onUserClick(long userId);
	}

	private Context context;
	private long userId;
	private String name;
	private int color;
	private OnAtClickListener listener;

	public AtClickHelper(Context context, long userId, String name, int color, OnAtClickListener listener) {
		this.context = context;
		this.userId = userId;
		this.name = name;
		this.color = color;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
		// With a null listener the span still renders but a tap does nothing.
		if (listener != null) {
			listener.onUserClick(userId);
		}
	}
}
