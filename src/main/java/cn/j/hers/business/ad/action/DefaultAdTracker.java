/*
 * Chooses a concrete tracker from the type and forwards click, show and type queries to it. An
 * unknown type leaves no delegate, so each call falls back to a neutral answer.
 */
package cn.j.hers.business.ad.action;

import android.view.View;

import cn.j.hers.business.ad.tracker.macro.AppNameMacroTracker;
import cn.j.hers.business.ad.tracker.macro.DeviceMacroTracker;
import cn.j.hers.business.ad.tracker.macro.WebViewClickTracker;
import cn.j.hers.business.ad.model.BaseAdModel;

public class DefaultAdTracker implements AdTracker {

    private AdTracker delegate;

    public DefaultAdTracker(BaseAdModel model, int type, String clickUrl, String showUrl) {
        // Types 1, 2 and 3 map to the app-name, device and web-view click trackers; any other
        // value leaves delegate null.
        switch (type) {
            case 1:
                delegate = new AppNameMacroTracker(model, type, clickUrl, showUrl);
                break;
            case 2:
                delegate = new DeviceMacroTracker(model, type, clickUrl, showUrl);
                break;
            case 3:
                delegate = new WebViewClickTracker(model, type, clickUrl, showUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onClick(View view) {
        // With no delegate the click is not taken over, so false is returned and the caller
        // handles the click itself.
        return delegate != null && delegate.onClick(view);
    }

    @Override
    public boolean onShow(View view) {
        if (delegate != null) {
            return delegate.onShow(view);
        } else {
            return false;
        }
    }

    @Override
    public int getType() {
        if (delegate != null) {
            return delegate.getType();
        } else {
            // An unsupported type such as 5 reports 0 here, not the value passed to the
            // constructor.
            return 0;
        }
    }
}
