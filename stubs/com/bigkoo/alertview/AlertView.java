// Stand-in for the bigkoo AlertView library: a dialog with a title, a message and buttons, built from plain views.
// Buttons are numbered from 0, the destructive ones first, then the others; cancel gives -1.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {
    /** The style: a centred alert, or a sheet of choices. */
    public enum Style { ActionSheet, Alert }

    private final Dialog dialog;
    /** The dialog's content; its message TextView has the id "tvAlertMsg". */
    private final ViewGroup contentContainer;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener listener) {
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView t = new TextView(context);
            t.setText(title);
            t.setGravity(Gravity.CENTER);
            root.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (msg != null) {
            TextView m = new TextView(context);
            int id = context.getResources().getIdentifier("tvAlertMsg", "id", context.getPackageName());
            m.setId(id != 0 ? id : View.generateViewId());
            m.setText(msg);
            m.setGravity(Gravity.CENTER);
            root.addView(m, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        contentContainer = root;

        List<String> names = new ArrayList<>();
        if (destructive != null) names.addAll(Arrays.asList(destructive));
        if (others != null) names.addAll(Arrays.asList(others));
        LinearLayout buttons = new LinearLayout(context);
        boolean row = style == Style.Alert && names.size() <= 2;
        buttons.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A Dialog stands in for the library's own view, which it lays over the activity's
        // content; ActionSheet is shown here as the same centred dialog, not as a sheet at the
        // bottom of the screen.
        dialog = new Dialog(context);
        dialog.setContentView(root);
        for (int n = 0; n < names.size(); n++) {
            addButton(buttons, names.get(n), n, listener, row);
        }
        if (cancel != null) {
            addButton(buttons, cancel, -1, listener, row);
        }
    }

    private void addButton(LinearLayout parent, String text, final int position, final OnItemClickListener listener, boolean row) {
        Button b = new Button(parent.getContext());
        b.setText(text);
        b.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onItemClick(this, position);
        });
        parent.addView(b, row
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Whether touching outside closes it. */
    public AlertView setCancelable(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
