/*
 * A centered continue/exit prompt that uses the dialog_no_wifi layout. Back, other keys and
 * outside taps are all blocked, so one of the two buttons must be tapped; the tap closes the
 * dialog and then tells an optional WifiAlertListener which one was chosen.
 */
package cn.j.guang.ui.dialog.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.j.guang.R;

/**
 * wifi切换提示框
 */
public class WifiAlertDialog extends Dialog implements View.OnClickListener{

    private View contentView;
    private WifiAlertListener listener;

    public WifiAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, or adding the window feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_no_wifi, null);
        setContentView(contentView);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        setCanceledOnTouchOutside(false);

        contentView.findViewById(R.id.tv_continue).setOnClickListener(this);
        contentView.findViewById(R.id.tv_exit).setOnClickListener(this);

        // Returning true consumes back and every other key, so the dialog cannot be cancelled from
        // the keyboard.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    public void setListener(WifiAlertListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first; with no listener set, the tap only dismisses it.
        dismiss();
        if (listener == null) return;
        if (v.getId() == R.id.tv_continue) {
            listener.onContinue();
        } else if (v.getId() == R.id.tv_exit) {
            listener.onExit();
        }
    }

    public interface WifiAlertListener{
        void onContinue();
        void onExit();
    }
}
