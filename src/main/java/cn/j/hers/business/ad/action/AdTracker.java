package cn.j.hers.business.ad.action;

import android.view.View;

/**
 * Receives an ad's click and show events. In this package, onShow implementations return false;
 * onClick returns true only when the tracker took over the click itself.
 */
public interface AdTracker {

    boolean onClick(View view);

    int getType();

    boolean onShow(View view);
}
