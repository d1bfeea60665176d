/*
 * Extends AutoDismissDialog with its own layout. onViewCreated keeps the text view that setMessage
 * fills, and content click listeners are also attached to the outer layout view.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;

public class AddToFavToast extends AutoDismissDialog {

	private TextView titleView;

	public AddToFavToast(Context context) {
		super(context);
	}

	@Override
	protected void onViewCreated(View contentView) {
		titleView = (TextView) contentView.findViewById(R.id.text0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.postedit_toast_addtofav;
	}

	@Override
	protected int getClickViewId() {
		return 0;
	}

	@Override
	public void setMessage(String message) {
		titleView.setText(message);
	}

	@Override
	public void setContentClickListener(View.OnClickListener listener) {
		super.setContentClickListener(listener);
		contentView.findViewById(R.id.layoutall).setOnClickListener(listener);
	}
}
