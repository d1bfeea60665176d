// Stand-in for the bigkoo AlertView library: the same dialog as com.a.a.b_2, under the library's long names.
package com.bigkoo.alertview;

import android.content.Context;

import com.a.a.b_2;

public class AlertView extends b_2 {
    public enum Style { ActionSheet, Alert }

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener listener) {
        super(title, msg, cancel, destructive, others, context, style == Style.Alert ? b_3.Alert : b_3.ActionSheet,
                listener == null ? null : listener::onItemClick);
    }

    public void show() {
        e();
    }
}
