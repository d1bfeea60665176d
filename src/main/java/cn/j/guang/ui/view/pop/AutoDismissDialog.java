/*
 * Base dialog that shows a subclass-supplied layout centered on a transparent window and closes
 * itself 2.5 seconds after each show. Subclasses provide the layout id, bind their views in
 * onViewCreated and set text through setMessage; the content view and those bindings exist only
 * after onCreate, which runs on the first show. One Handler carries the delayed dismiss, and once
 * a layout is set up a dismiss listener clears it so a timer from an earlier showing cannot close
 * a later one.
 */
package cn.j.guang.ui.view.pop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.j.guang.R;

public abstract class AutoDismissDialog
        extends Dialog {

    /**
     * Null until setupView inflates the layout, and stays null when getLayoutId returns 0.
     */
    public View contentView;

    private Handler handler = new Handler();

    public AutoDismissDialog(Context context) {
        this(context, R.style.NodarkDialog);
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; the owner activity is
     * checked later before the timed dismiss runs.
     */
    public AutoDismissDialog(Context context, int themeResId) {
        super(context, themeResId);
        setOwnerActivity((Activity) context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    private void setupView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A zero layout id skips inflation, the cancel settings, the window styling and the
        // dismiss listener.
        if (getLayoutId() == 0) {
            return;
        }
        contentView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        setContentView(contentView);
        onViewCreated(contentView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Drops the pending auto-dismiss Runnable, so a timer left from an earlier show
                // cannot close the dialog after it is shown again.
                handler.removeCallbacksAndMessages(null);
            }
        });

    }

    protected abstract int getLayoutId();

    /**
     * 用于子类去控制View;
     *
     * @param view view.
     */
    protected abstract void onViewCreated(View view);

    /**
     * 这是用来设置content的。
     */
    public abstract void setMessage(String content);

    /**
     * 接收点击回调的view的Id，不大于0时由整个内容view接收
     *
     * @return viewId
     */
    protected abstract int getClickViewId();

    /**
     * Needs contentView, so call it after show. With a positive id the listener goes on that child
     * and a tap anywhere else on the content dismisses; otherwise the whole content view gets the
     * listener.
     */
    public void setContentClickListener(final View.OnClickListener listener) {
        int clickViewId = getClickViewId();
        if (clickViewId > 0) {
            contentView.findViewById(clickViewId).setOnClickListener(listener);
            this.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            this.contentView.setOnClickListener(listener);
        }
    }


    @Override
    public void show() {
        super.show();
        // Each show queues one more delayed dismiss; it is skipped when the owner activity is gone
        // or finishing, so dismiss is not run against a finishing activity's window.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity ownerActivity = getOwnerActivity();
                if (ownerActivity != null && !ownerActivity.isFinishing()) {
                    dismiss();
                }
            }
        }, 2500);
    }
}
