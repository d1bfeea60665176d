/*
 * A report-only popup shown over a full-screen, dimmed Dialog. The dialog holds a one-pixel view
 * pinned to its right edge, and once the dialog is shown the popup drops down from that view.
 * create sets the width, the wrapped height and the initial reported state. A click on the report
 * row goes to PopupItemClickListener and then dismisses; dismiss closes both the dialog and the
 * popup, so they disappear together.
 */
package cn.j.guang.ui.view.pop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;

public class PopupMenu2 extends PopupWindow implements View.OnKeyListener {
    /**
     * Dimmed backdrop window, created in the constructor before the popup views.
     */
    private Dialog dialog;
    /**
     * The 1x1 child of the dialog layout; showAtAnchor drops the popup from this view.
     */
    private View anchorView;
    /** 举报布局 */
    private View reportLayout;
    /** 举报按钮 */
    private TextView reportText;

    /**
     * Optional receiver for report-row clicks; it is null-checked before use.
     */
    private PopupItemClickListener listener;

    private Context context;

    /**
     * Only the report row id reaches the listener, but dismiss runs after any click.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.popwind_report_layout:
                if (listener != null) {
                    listener.onItemClick(v);
                }
                break;
            default:

                break;
            }
            dismiss();
        }
    };

    public Context getContext() {
        return context;
    }

    public void setListener(PopupItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 设置举报状态
     * @param isReported
     *            true:已举报 false:未举报
     */
    public void setReported(boolean isReported) {
        // textId defaults to the report string and resId is set on both branches, so both are
        // assigned before setIconAndText.
        int resId, textId = R.string.myinfocenter_pop_report;
        if (isReported) {
            resId = R.drawable.ltj_grzx_yijubao;
            textId = R.string.myinfocenter_pop_reported;
        } else {
            resId = R.drawable.ltj_grzx_jubao;
        }
        // Only the reported case disables the row and greys its text; nothing here reverses it.
        if (isReported) {
            reportLayout.setEnabled(false);
            reportLayout.setClickable(false);
            reportText.setTextColor(ActivityUtils.getColor(getContext(), R.color.msg_text_light));
        }
        setIconAndText(reportText, resId, textId);
    }

    /**
     * 为按钮填充图标及文字
     */
    private void setIconAndText(TextView text, int resId, int msgId) {
        // Throws IllegalArgumentException when there is no stored context.
        Context context = getContext();
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(resId);
        // If the drawable is null, both the icon and the text are left unchanged.
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            text.setCompoundDrawables(drawable, null, null, null);
            text.setText(ActivityUtils.getString(context, msgId));
        }
    }

    /**
     * The dialog is built first so anchorView exists before any show call; initView then inflates
     * the popup content.
     */
    public PopupMenu2(Context context) {
        super(context);
        this.context = context;
        initDialog(context);
        initView(context);
    }

    private ViewGroup createDialogLayout(Context context) {
        // Full-size root for the dialog's content view.
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        View view = new View(context);
        // A 1x1 view aligned to the parent's right edge and, by default, its top, so a drop-down
        // from it opens just below the top-right corner.
        params = new RelativeLayout.LayoutParams(1, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_RIGHT);
        view.setLayoutParams(params);
        layout.addView(view);
        return layout;
    }

    private void initDialog(Context context) {
        dialog = new Dialog(context, R.style.FillscreenPopupDialog);
        dialog.setCanceledOnTouchOutside(true);
        ViewGroup group = createDialogLayout(context);
        // Index 0 is the single child that createDialogLayout adds.
        anchorView = group.getChildAt(0);
        dialog.setContentView(group);

        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The dialog window is anchored to the top, spans the full width and takes the display
        // height in pixels.
        window.setGravity(Gravity.TOP);

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        int screenHeight = display.getHeight();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, screenHeight);
        WindowManager.LayoutParams params = window.getAttributes();
        // alpha 0.4 makes the dialog window itself 40% opaque, and dimAmount 0.4 dims whatever
        // lies behind it.
        params.alpha = 0.4f;
        params.dimAmount = 0.4f;
        window.setAttributes(params);
    }

    /**
     * Returns without showing anything unless the dialog and its anchor exist. The popup is
     * anchored to anchorView inside the dialog, offset horizontally by xOffset with no vertical
     * offset.
     */
    public void showAtAnchor(View anchor, final int xOffset) {
        if (dialog == null || anchorView == null) {
            return;
        }
        // anchorView needs an attached window before the popup can drop from it, so the popup is
        // shown from OnShowListener rather than right after dialog.show(). Each call replaces the
        // previous show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (getContentView() != null)
                    showAsDropDown(anchorView, xOffset, 0);
            }
        });
        dialog.show();
    }

    @Override
    public void dismiss() {
        // The dialog is closed first, then the popup; the null check guards only the dialog.
        if (dialog != null)
            dialog.dismiss();
        super.dismiss();
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popwindow_report, null);
        setContentView(view);
        // The empty background plus setOutsideTouchable lets an outside touch close the popup;
        // focusable lets the Back listener receive key events.
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        view.setOnKeyListener(this);
        reportLayout = view.findViewById(R.id.popwind_report_layout);
        reportText = (TextView) view.findViewById(R.id.popwind_report_txt);

        reportLayout.setOnClickListener(clickListener);

    }

    /**
     * The width comes from a dimension resource and the height wraps the content; setReported
     * needs the views that the constructor inflated.
     */
    public static PopupMenu2 create(@NonNull Context context, boolean isReported) {
        PopupMenu2 popup = new PopupMenu2(context);
        int width = ActivityUtils.getDimension(context, R.dimen.myinfocenter_appbar_pop_width);
        popup.setWidth(width);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setReported(isReported);
        return popup;
    }

    public interface PopupItemClickListener {
        /**
         * 菜单点击
         */
        public void onItemClick(View view);
    }

    /**
     * Back key-down dismisses both windows through the overridden dismiss; returning false leaves
     * the event unconsumed.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return false;
    }
}
