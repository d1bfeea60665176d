/*
 * Tracker whose macro step fills the device model and app-name placeholders in a report url, with
 * a finishing step that passes the url through unchanged.
 */
package cn.j.hers.business.ad.tracker.macro;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.ad.action.BaseAdTracker;
import cn.j.hers.business.ad.model.BaseAdModel;

import java.net.URLEncoder;

/**
 * 终端相关
 *
 */

public class DeviceMacroTracker extends BaseAdTracker {

    private enum DeviceMacroType {
        TERM("__TERM__"),
        ANAME("__ANAME__");

        private String macro;

        DeviceMacroType(String macro) {
            this.macro = macro;
        }
    }

    public DeviceMacroTracker(BaseAdModel model, int flag, String url, String triggerType) {
        super(model, flag, url, triggerType);
    }

    @Override
    protected String finishUrl(String url) {
        return url;
    }

    @Override
    protected String replaceMacros(String url) {
        // Runs once per enum constant, TERM before ANAME, and each step replaces every occurrence
        // of its placeholder. A url without any placeholder comes back unchanged.
        for (DeviceMacroType type: DeviceMacroType.values()) {
            switch (type) {
                case TERM:
                    url = url.replace(type.macro,
                            URLEncoder.encode(android.os.Build.MODEL));
                    break;

                case ANAME:
                    url = url.replace(type.macro, URLEncoder.encode(
                            ScreenUtils.getAppName(JcnBizApplication.getContext())));
                    break;

                default:
                    break;
            }
        }

        return url;
    }
}
