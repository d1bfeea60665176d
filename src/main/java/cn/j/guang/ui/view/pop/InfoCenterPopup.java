/*
 * A dropdown menu with three rows (report, hide/show status and ban) whose icons and labels come
 * from the booleans passed to the static create factory. create builds the window and sets its
 * width from a dimension resource. It then calls setReportStatus, setHideStatus and setBanStatus
 * in turn, and each of these goes through setIconAndText, which resolves resources from the stored
 * context. A click on any of the three row layouts is forwarded to the matching MenuListener
 * method, if one is set, and the popup then dismisses itself; a Back key press on the content view
 * also dismisses it.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;

public class InfoCenterPopup extends PopupWindow implements View.OnKeyListener {

    /**
     * Receiver of row clicks; it may stay null, in which case a click only dismisses the popup.
     */
    private MenuListener menuListener;

    /** 举报按钮 */
    private TextView reportText;

    /**
     * Label of the ban row; setBanStatus switches its text between two strings while its icon
     * stays the same.
     */
    private TextView bansUserText;

    /** 隐藏动态 */
    private TextView disableNewsText;
    /**
     * Stored by the constructor and returned by getContext for the drawable, string and color
     * lookups below.
     */
    private Context context;

    /**
     * Row containers that receive clicks; topLayout is also disabled once the report state is set
     * to reported.
     */
    private View topLayout;
    private View bottomLayout;
    private View bansLayout;

    /**
     * Shared handler that dispatches by view id, so these ids must match the views given this
     * listener in initView. dismiss runs after every click, including unmatched ids, whether or
     * not a listener is set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.myinfocenter_pop_top_layout:
                if (menuListener != null) {
                    menuListener.onTopItemClick(v);
                }
                break;
            case R.id.myinfocenter_pop_bttom_layout:
                if (menuListener != null) {
                    menuListener.onBottomItemClick(v);
                }
                break;
            case R.id.mynews_pop_bans_layout:
                if (menuListener != null) {
                    menuListener.onBansItemClick(v);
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

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * isHidden true picks the showstatus string with its drawable; false picks the hidestatus
     * string with another drawable.
     */
    public void setHideStatus(boolean isHidden) {
        int resId = R.drawable.ltj_grzx_qxyincangda;
        int textId = R.string.myinfocenter_pop_showstatus;
        if (!isHidden) {
            resId = R.drawable.ltj_grzx_yincangda;
            textId = R.string.myinfocenter_pop_hidestatus;
        }
        setIconAndText(disableNewsText, resId, textId);
    }

    /**
     * 设置禁言状态
     * 
     * @param isBans
     *            true:禁言 false:解除禁言
     */
    private void setBanStatus(boolean isBans) {
        // Both states use the same icon; only the label changes, to cancel_bansuser when isBans is
        // true.
        int textId = R.string.myinfocenter_pop_bansuser;
        if (isBans) {
            textId = R.string.myinfocenter_pop_cancel_bansuser;
        }
        setIconAndText(bansUserText, R.drawable.ltj_grzx_gd_jb, textId);
    }

    /**
     * 设置举报状态
     * @param isReported
     *            true:已举报 false:未举报
     */
    public void setReportStatus(boolean isReported) {
        // textId starts at the report string and is replaced only in the reported case; resId is
        // assigned on both branches.
        int resId, textId = R.string.myinfocenter_pop_report;
        if (isReported) {
            resId = R.drawable.ltj_grzx_yijubao;
            textId = R.string.myinfocenter_pop_reported;
        } else {
            resId = R.drawable.ltj_grzx_jubao;
        }
        // Only the reported case touches clickability and color, and nothing here re-enables them,
        // so a later call with false changes the icon and text but leaves the row disabled and
        // greyed.
        if (isReported) {
            topLayout.setEnabled(false);
            topLayout.setClickable(false);
            reportText.setTextColor(ActivityUtils.getColor(getContext(), R.color.msg_text_light));
        }
        setIconAndText(reportText, resId, textId);
    }

    /**
     * 为按钮填充图标及文字
     */
    private void setIconAndText(TextView text, int resId, int msgId) {
        // Throws IllegalArgumentException when getContext returns null, before any view is
        // touched.
        Context context = getContext();
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(resId);
        // setCompoundDrawables draws the drawable at its bounds, so the bounds are set to its
        // minimum size first; if the drawable is null, neither icon nor text is updated.
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            text.setCompoundDrawables(drawable, null, null, null);
            text.setText(ActivityUtils.getString(context, msgId));
        }
    }

    /**
     * The context is stored before initView so that every later lookup can reach it.
     */
    public InfoCenterPopup(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.myinfocenter_popwindow, null);
        setContentView(view);
        // A non-null but empty background, together with setOutsideTouchable, lets a touch outside
        // the window close the popup.
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        setOutsideTouchable(true);
        setTouchable(true);
        // Focusable so the content view can receive key events, which the OnKeyListener registered
        // next needs for Back handling.
        setFocusable(true);
        view.setOnKeyListener(this);
        topLayout = view.findViewById(R.id.myinfocenter_pop_top_layout);
        bottomLayout = view.findViewById(R.id.myinfocenter_pop_bttom_layout);
        bansLayout = view.findViewById(R.id.mynews_pop_bans_layout);
        reportText = (TextView) view.findViewById(R.id.myinfocenter_pop_report);
        disableNewsText = (TextView) view.findViewById(R.id.myinfocenter_pop_disablenews);
        bansUserText = (TextView) view.findViewById(R.id.mynews_pop_bansuser);

        // All three rows share clickListener, which tells them apart by id.
        topLayout.setOnClickListener(clickListener);
        bottomLayout.setOnClickListener(clickListener);
        bansLayout.setOnClickListener(clickListener);
    }

    /**
     * The state setters need the views that the constructor inflated, so they run only after
     * construction; the width comes from a dimension resource and the height wraps the content.
     */
    public static InfoCenterPopup create(@NonNull Context context, boolean isReported, boolean isHidden,
            boolean isBans) {
        InfoCenterPopup popup = new InfoCenterPopup(context);
        int width = ActivityUtils.getDimension(context, R.dimen.myinfocenter_appbar_pop_width);
        popup.setWidth(width);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setReportStatus(isReported);
        popup.setHideStatus(isHidden);
        popup.setBanStatus(isBans);
        return popup;
    }

    /**
     * Each callback receives the clicked row view and runs before the popup dismisses.
     */
    public interface MenuListener {
        /**
         * 点击举报
         */
        public void onTopItemClick(View view);

        /**
         * 点击隐藏/显示动态
         */
        public void onBottomItemClick(View view);

        /**
         * 点击禁言事件回调
         */
        public void onBansItemClick(View view);
    }

    /**
     * Reacts only to the key-down of Back and returns false, so the event is not consumed.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return false;
    }
}
