/*
 * A wrap-content popup with two rows whose icon and label are set by setTopState and setHideState;
 * each setter also stores its flag and re-measures the content view. Clicking either row dismisses
 * the popup first and then passes the stored flag to the PopupListener. showAsDropDown and dismiss
 * are overridden to emit onShown and onDismissed, so dismissals through dismiss(), including Back
 * and row clicks, notify the listener.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;

/**
 * 个人信息中心PopupWindow
 */
public class PopupMenu extends PopupWindow implements View.OnKeyListener {

    /**
     * Kept as a field so the state setters can re-measure it after its text changes.
     */
    private View contentView;

    /**
     * 置顶布局
     */
    private View topLayout;
    /**
     * 隐藏布局
     */
    private View hideLayout;
    /**
     * 布局里面的按钮
     */
    private TextView topText, hideText;

    /**
     * Divider that hideOptionRows hides together with the top row.
     */
    private View topDivider;

    /**
     * 是否已置顶
     */
    private boolean isTop;
    /**
     * 是否已隐藏
     */
    private boolean isHidden;

    /**
     * 监听器
     */
    private PopupListener settingListener;

    /**
     * Source of the resources and strings used by the state setters.
     */
    private Context context;

    /**
     * @param listener
     *            the settingListener to set
     */
    public void setSettingListener(PopupListener listener) {
        this.settingListener = listener;
    }

    public PopupMenu(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    /**
     * 设置隐藏状态
     * @param isHidden
     *            true:已隐藏 false:未隐藏
     */
    public void setHideState(boolean isHidden) {
        // Stored for hideClickListener, which passes this value to the listener on click.
        this.isHidden = isHidden;
        Resources resources = context.getResources();
        Drawable drawable;
        //隐藏文字
        int textId = R.string.news_feed_hide;
        //已隐藏，显示
        if (isHidden) {
            drawable = resources.getDrawable(R.drawable.ltj_grzx_qxyincang);
            textId = R.string.news_feed_cancel_hide;
        } else {
            drawable = resources.getDrawable(R.drawable.ltj_grzx_yincang);
        }
        // setCompoundDrawables draws only within explicit bounds. There is no null check here, so
        // the drawable resource must resolve.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        hideText.setCompoundDrawables(drawable, null, null, null);

        hideText.setText(ActivityUtils.getString(context, textId));

        // measure(0, 0) passes UNSPECIFIED specs, so the measured size reflects the new label.
        // contentView is assigned in initView, so it is set once the constructor returns.
        if (contentView != null) {
            contentView.measure(0, 0);
        }
    }

    /**
     * 隐藏置顶选项及其分隔线
     */
    public void hideOptionRows() {
        // Sets the top row and its divider to GONE, then re-measures; nothing in this class makes
        // them visible again.
        topLayout.setVisibility(View.GONE);
        topDivider.setVisibility(View.GONE);
        if (contentView != null) {
            contentView.measure(0, 0);
        }
    }

    /**
     * 设置置顶状态
     * @param isTop
     *            true:置顶 false:没置顶
     */
    public void setTopState(boolean isTop) {
        // Stored for topClickListener, which passes this value to the listener on click.
        this.isTop = isTop;
        Resources resources = context.getResources();
        Drawable drawable;
        int textId = R.string.news_feed_top;
        if (isTop) {
            drawable = resources.getDrawable(R.drawable.ltj_grzx_qxzhiding);
            textId = R.string.news_feed_cancel_top;
        } else {
            drawable = resources.getDrawable(R.drawable.ltj_grzx_zhiding);
        }

        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

        topText.setCompoundDrawables(drawable, null, null, null);
        topText.setText(ActivityUtils.getString(context, textId));
        if (contentView != null) {
            contentView.measure(0, 0);
        }
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.myinfocenter_pop_setting, null);

        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        // Measured before it becomes the content view so its size is known early; the window
        // itself wraps content in both directions.
        contentView.measure(0, 0);
        setContentView(contentView);

        // The empty background plus setOutsideTouchable lets an outside touch close the popup;
        // focusable is needed for the Back key listener.
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        contentView.setOnKeyListener(this);

        topLayout = contentView.findViewById(R.id.myinfocenter_pop_setting_top);
        topText = (TextView) contentView.findViewById(R.id.myinfocenter_pop_top_txt);
        hideLayout = contentView.findViewById(R.id.myinfocenter_pop_setting_hide);
        hideText = (TextView) contentView.findViewById(R.id.myinfocenter_pop_hide_txt);
        topDivider = contentView.findViewById(R.id.myinfocenter_pop_top_line);

        // The hide row gets hideClickListener and the top row gets topClickListener.
        hideLayout.setOnClickListener(hideClickListener);
        topLayout.setOnClickListener(topClickListener);

    }

    /**
     * 置顶按钮点击事件
     */
    private View.OnClickListener topClickListener = new View.OnClickListener() {
        // dismiss runs first, so onDismissed reaches the listener before this callback. The top
        // row passes the stored isTop to onHideChanged.
        @Override
        public void onClick(View view) {
            dismiss();
            if (settingListener != null) {
                settingListener.onHideChanged(PopupMenu.this.isTop);
            }
        }
    };

    /**
     * 隐藏按钮点击事件
     */
    private View.OnClickListener hideClickListener = new View.OnClickListener() {
        // The hide row passes the stored isHidden to onTopChanged, also after dismissing.
        @Override
        public void onClick(View v) {
            dismiss();
            if (settingListener != null) {
                settingListener.onTopChanged(PopupMenu.this.isHidden);
            }
        }
    };

    /**
     * 根据Back键事件消除弹窗
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key-down of Back dismisses; returning false leaves the event unconsumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return false;
    }

    /**
     * onShown fires after the superclass has shown the window; showAtLocation is not overridden,
     * so showing the popup that way emits no onShown.
     */
    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff) {
        super.showAsDropDown(anchor, xOff, yOff);
        if (settingListener != null)
            settingListener.onShown();
    }

    /**
     * onDismissed is sent on every call, whether or not the window was showing, because the
     * superclass result is not checked.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (settingListener != null)
            settingListener.onDismissed();
    }

    /**
     * 定义弹出框接口
     */
    public interface PopupListener {
        /**
         * 置顶按钮点击时回调
         * @param value
         *            当前是否已置顶
         */
        public void onHideChanged(boolean value);

        /**
         * 隐藏按钮点击时回调
         * @param value
         *            当前是否已隐藏
         */
        public void onTopChanged(boolean value);

        /**
         * 弹出框显示时回调
         */
        public void onShown();

        /**
         * 弹出框消失时回调
         */
        public void onDismissed();
    }

}
