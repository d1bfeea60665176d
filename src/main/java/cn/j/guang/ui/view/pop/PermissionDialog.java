/*
 * A ConfirmDialog subclass that supplies its own layout and the ids of its title, content, confirm
 * and cancel views. createPermissionDialog fills these views with fixed string resources and the
 * caller's two listeners.
 */
package cn.j.guang.ui.view.pop;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.R;

public class PermissionDialog extends ConfirmDialog {
    public PermissionDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Loads four strings from the dialog's context and passes them, with the two listeners, to
     * setData, returning whatever setData returns.
     */
    public ConfirmDialog createPermissionDialog(View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        return setData(getContext().getString(R.string.notify_tip_title), getContext().getString(R.string.notify_tip_content),
                getContext().getString(R.string.common_permit), confirmListener, getContext().getString(R.string.common_cancel),
                cancelListener);
    }

    @Override
    protected TextView findTitle(View contentView) {
        return contentView.findViewById(R.id.dialog_title);
    }

    @Override
    protected TextView findContent(View contentView) {
        return contentView.findViewById(R.id.dialog_content);
    }

    @Override
    protected TextView findConfirm(View contentView) {
        return contentView.findViewById(R.id.dialog_confirm);
    }

    @Override
    protected TextView findCancel(View contentView) {
        return contentView.findViewById(R.id.dialog_cancel);
    }

    /**
     * The inflated layout must contain the four ids looked up by the find methods above.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.notify_alert_view;
    }
}
