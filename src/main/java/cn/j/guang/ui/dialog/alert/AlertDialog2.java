/*
 * Shows a centered, title-less dialog built from whatever layout is passed in, and sends taps on
 * its optional sure_view and cancel_view children to an AlertDialogListener. The content view is
 * inflated in onCreate, so findView and the click wiring work only once the dialog has been shown.
 */
package cn.j.guang.ui.dialog.alert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import cn.j.guang.R;

/**
 * 各路alert对话框
 */
public class AlertDialog2 extends Dialog implements View.OnClickListener {

    private final int layoutResId;

    private View contentView;
    private AlertDialogListener listener;

    public AlertDialog2(Context context, @LayoutRes int layoutResId) {
        super(context);
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        contentView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        setContentView(contentView);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Neither outside taps nor back close it, and onClick never dismisses, so the listener has
        // to call dismiss itself.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // Both buttons are optional; a layout without one of them simply gets no handler for it.
        if (contentView.findViewById(R.id.sure_view) != null) {
            contentView.findViewById(R.id.sure_view).setOnClickListener(this);
        }
        if (contentView.findViewById(R.id.cancel_view) != null) {
            contentView.findViewById(R.id.cancel_view).setOnClickListener(this);
        }
    }

    public View findView(@IdRes int id) {
        return contentView.findViewById(id);
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps on either button do nothing and the dialog stays open.
        if (listener == null) return;
        if (v.getId() == R.id.sure_view) {
            listener.onSure();
        } else if (v.getId() == R.id.cancel_view) {
            listener.onCancel();
        }
    }

    public interface AlertDialogListener {
        void onSure();

        void onCancel();
    }
}
