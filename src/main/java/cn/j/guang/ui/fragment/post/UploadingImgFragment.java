/*
 * Shows image-upload progress with a tip line and a cancel button. A host sets a CancelCallback,
 * pushes text through setTip and fractional progress through setProgress. A cancel tap notifies
 * the callback, then hides this view and also hides the parent when that parent is an
 * UploadingFragment.
 */
package cn.j.guang.ui.fragment.post;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.view.progress.NumberProgressBar;

public class UploadingImgFragment extends BaseFragment implements
		View.OnClickListener {
	private NumberProgressBar progressBar;
	private TextView tipView;
	private Button cancelButton;
	private CancelCallback callback;

	@Override
	protected void initView(View view) {
		progressBar = (NumberProgressBar) view.findViewById(R.id.uploadbar);
		tipView = (TextView) view.findViewById(R.id.uploadtip);
		cancelButton = (Button) view.findViewById(R.id.cancel_upload_btn);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_upload_btn:
			// Hiding happens only when a callback is set; with no callback the cancel tap does
			// nothing.
			if (callback != null) {
				callback.onCancel();
				setRootVisibility(View.GONE);
				if (getParentFragment() != null
						&& getParentFragment() instanceof UploadingFragment) {
					UploadingFragment fragment2 = (UploadingFragment) getParentFragment();
					fragment2.setRootVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
	}

	public void setCallback(CancelCallback callback) {
		this.callback = callback;
	}

	public void setTip(String tip) {
		this.tipView.setText(tip);
	}

	public void setProgress(float progress) {
		// Expects a fraction: 0.42 becomes 42, and the int cast truncates, so 0.999 shows 99.
		this.progressBar.setProgress((int) (progress * 100));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.uploadingimgfragment;
	}

	public static interface CancelCallback {
		void onCancel();
	}
}
