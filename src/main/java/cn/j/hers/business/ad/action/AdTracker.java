package cn.j.hers.business.ad.action;

import android.view.View;

/**
 * Receives an ad's click and show events. In this package, onShow implementations return false.
 */
public interface AdTracker {

    void onClick(View view);

    int getType();

    boolean onShow(View view);
}
