/*
 * Focusable popup with one report row whose icon, label and clickability show whether the item is
 * already reported. create builds it, sets a width from a dimension resource and applies the
 * state; tapping the row notifies an OnReportClickListener, and a tap handled by the click
 * listener or the back key closes the popup.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;

public class ReportPopupWindow extends PopupWindow implements View.OnKeyListener {
    /**
     * Clickable report row; its id is what the click listener checks before notifying.
     */
    private View topLayout;
    private TextView reportText;
    private Context context;
    private OnReportClickListener listener;

    public Context getContext() {
        return context;
    }

    public void setListener(OnReportClickListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the views from initView, which the constructor builds. Disabling is one-way: a later
     * call with false swaps the icon and text back but leaves the row disabled and the grey text
     * color in place.
     */
    public void updateReportState(boolean isReported) {
        int iconId;
        int textId;
        if (isReported) {
            iconId = R.drawable.ltj_grzx_yijubao;
            textId = R.string.myinfocenter_pop_reported;
        } else {
            iconId = R.drawable.ltj_grzx_jubao;
            textId = R.string.myinfocenter_pop_report;
        }
        if (isReported) {
            topLayout.setEnabled(false);
            topLayout.setClickable(false);
            reportText.setTextColor(ActivityUtils.getColor(getContext(), R.color.msg_text_light));
        }
        applyReportStyle(reportText, iconId, textId);
    }

    /**
     * Throws IllegalArgumentException on a null context. If the drawable is null the text is left
     * unchanged as well.
     */
    private void applyReportStyle(TextView textView, int imgId, int strId) {
        Context context = getContext();
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        Drawable reportDrawable = context.getResources().getDrawable(imgId);
        if (reportDrawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first.
            reportDrawable.setBounds(0, 0, reportDrawable.getMinimumWidth(), reportDrawable
                    .getMinimumHeight());
            textView.setCompoundDrawables(reportDrawable, null, null, null);
            textView.setText(ActivityUtils.getString(context, strId));
        }
    }

    public ReportPopupWindow(Context context) {
        super(context);
        this.context = context;
        this.initView(context);
    }

    private void initView(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.game_more_popwindow, null);
        setContentView(layout);
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        layout.setOnKeyListener(this);
        topLayout = layout.findViewById(R.id.myinfocenter_pop_top_layout);
        reportText = (TextView) layout.findViewById(R.id.myinfocenter_pop_report);
        topLayout.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the report row notifies; the popup is dismissed for any view using this
            // listener.
            if (v.getId() == R.id.myinfocenter_pop_top_layout) {
                if (listener != null) {
                    listener.onTopLayoutClick(v);
                }
            }
            dismiss();
        }
    };

    /**
     * Width comes from a dimension resource and height wraps content; the state is applied last,
     * once the views exist.
     */
    public static ReportPopupWindow create(@NonNull Context context, boolean isReported) {
        ReportPopupWindow report = new ReportPopupWindow(context);
        report.setWidth(ActivityUtils.getDimensionPixelSize(context, R.dimen.myinfocenter_appbar_pop_width));
        report.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        report.updateReportState(isReported);
        return report;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    dismiss();
                    break;
            }
        }
        // Returns false so the back key event still propagates after dismissing.
        return false;
    }

    public interface OnReportClickListener {
        void onTopLayoutClick(View view);
    }
}
