/*
 * A title-less retry/cancel dialog for network failures whose listener is fixed at construction.
 * Back and outside taps cannot cancel it, so only its two buttons close it.
 */
package cn.j.guang.ui.dialog.alert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.j.guang.R;

public class NetworkErrorDialog extends Dialog {
    /**
     * May be null; in that case both buttons only dismiss the dialog.
     */
    DialogActionListener listener;

    public NetworkErrorDialog(Context context, DialogActionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.app_alert_dialog, null);
        setContentView(contentView);
        // Removes the default window frame, so only the inflated layout's own background shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        TextView retry = (TextView) contentView.findViewById(R.id.retry);
        TextView cancel = (TextView) contentView.findViewById(R.id.cancel);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already gone if onRetry shows a new dialog
                // or starts another request.
                dismiss();
                if (listener != null) listener.onRetry();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onCancel();
            }
        });
    }

    public interface DialogActionListener {
        public void onRetry();

        public void onCancel();
    }
}
