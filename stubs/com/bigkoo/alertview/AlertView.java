// Stand-in for the bigkoo AlertView library: a dialog with a title, a message and buttons, over android.app.AlertDialog.
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {
    public enum Style { ActionSheet, Alert }

    private final AlertDialog.Builder builder;
    private final List<String> buttons = new ArrayList<>();

    /**
     * Buttons are numbered from 0: the destructive ones first, then the others; the cancel button gives -1.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener listener) {
        if (destructive != null) buttons.addAll(Arrays.asList(destructive));
        if (others != null) buttons.addAll(Arrays.asList(others));
        builder = new AlertDialog.Builder(context).setTitle(title);
        if (style == Style.Alert && buttons.size() <= 2) {
            builder.setMessage(msg);
            if (buttons.size() > 0) {
                builder.setNegativeButton(buttons.get(0), (d, w) -> click(listener, 0));
            }
            if (buttons.size() > 1) {
                builder.setPositiveButton(buttons.get(1), (d, w) -> click(listener, 1));
            }
        } else {
            builder.setItems(buttons.toArray(new String[0]), (d, which) -> click(listener, which));
        }
        if (cancel != null) {
            builder.setNeutralButton(cancel, (d, w) -> click(listener, -1));
        }
    }

    private void click(OnItemClickListener listener, int position) {
        if (listener != null) {
            listener.onItemClick(this, position);
        }
    }

    public void show() {
        builder.show();
    }
}
