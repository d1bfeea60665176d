/*
 * Confirm dialog with a title, an optional message and confirm and cancel buttons. Callers store
 * text and callbacks with setData before the first show; onCreate then inflates the layout, finds
 * the four TextViews through overridable find methods and copies the stored values in. Button taps
 * dismiss first and then call the matching listener, and cancelling by back key or outside touch
 * reports to the cancel listener with the cancel view as its argument.
 */
package cn.j.guang.ui.view.pop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.j.guang.R;

/**
 * 类描述：一个提示确认弹窗。
 */

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView contentView;

    private TextView cancelView;
    private TextView confirmView;

    private String title;
    private String content;

    private String confirmText;
    private String cancelText;

    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public ConfirmDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Only stores values; they reach the views in onCreate, which runs on the first show, so later
     * calls do not update a dialog that is already created. Returns this for chaining.
     */
    public ConfirmDialog setData(@NonNull String title,
                                 @NonNull String content,
                                 @Nullable String confirmText,
                                 @Nullable View.OnClickListener confirmListener,
                                 @Nullable String cancelText,
                                 @Nullable View.OnClickListener cancelListener) {
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        setContentView(view);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams
                    .WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleView = findTitle(view);
        contentView = findContent(view);
        cancelView = findCancel(view);
        confirmView = findConfirm(view);

        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        titleView.setText(title);
        // A null or empty message hides the message view instead of leaving a blank line.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        } else {
            contentView.setVisibility(View.GONE);
        }

        // Null or empty button labels keep whatever text the layout defines.
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        // Runs only on cancel, such as the back key or an outside touch; a button tap calls
        // dismiss rather than cancel, so the cancel listener is not called twice.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onClick(cancelView);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatch uses fixed ids, so a layout returned by an overridden getLayoutId must keep
        // dialog_confirm and dialog_cancel on its buttons or taps on them do nothing.
        switch (v.getId()) {
            case R.id.dialog_confirm:
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                break;
            case R.id.dialog_cancel:
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                break;
        }
    }


    /**
     * Lookups are overridable so a subclass with another layout can point at its own views; each
     * must return a non-null view because onCreate uses all four.
     */
    protected TextView findTitle(View v) {
        return (TextView) v.findViewById(R.id.dialog_title);
    }

    protected TextView findContent(View v) {
        return (TextView) v.findViewById(R.id.dialog_content);
    }

    protected TextView findConfirm(View v) {
        return (TextView) v.findViewById(R.id.dialog_confirm);
    }

    protected TextView findCancel(View v) {
        return (TextView) v.findViewById(R.id.dialog_cancel);
    }

    protected int getLayoutId() {
        return R.layout.alert_dialog_view;
    }
}
